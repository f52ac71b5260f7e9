package com.valraren.gamesdk.callback;

public interface OnGetGameStateListener {
    void onSuccess(String result);

    void onError();
}
