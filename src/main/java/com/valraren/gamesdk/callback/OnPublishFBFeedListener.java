package com.valraren.gamesdk.callback;

public interface OnPublishFBFeedListener {
    void onSuccess(String result);

    void onError(String message);
}
