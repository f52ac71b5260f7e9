package com.valraren.gamesdk.callback;

import com.valraren.gamesdk.models.ScoinTransResult;

public interface TransactionStatusCallback {
    void onTransactionSuccess(ScoinTransResult result);

    void onTransactionError(String message);
}
