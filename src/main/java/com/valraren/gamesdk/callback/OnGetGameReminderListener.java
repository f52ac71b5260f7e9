package com.valraren.gamesdk.callback;

public interface OnGetGameReminderListener {
    void onSuccess(String result);

    void onError();
}
