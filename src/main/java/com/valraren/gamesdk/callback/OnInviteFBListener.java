package com.valraren.gamesdk.callback;

public interface OnInviteFBListener {
    void onSuccess(String requestId, int count);

    void onError(String message);
}
