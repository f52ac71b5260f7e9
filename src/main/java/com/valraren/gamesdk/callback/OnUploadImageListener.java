package com.valraren.gamesdk.callback;

public interface OnUploadImageListener {
    void onSuccess(String result);

    void onError();
}
