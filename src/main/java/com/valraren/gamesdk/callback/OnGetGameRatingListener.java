package com.valraren.gamesdk.callback;

public interface OnGetGameRatingListener {
    void onSuccess(String result);

    void onError();
}
