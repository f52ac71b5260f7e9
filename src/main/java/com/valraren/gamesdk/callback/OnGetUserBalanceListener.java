package com.valraren.gamesdk.callback;

public interface OnGetUserBalanceListener {
    void onSuccess(String result);

    void onError();
}
