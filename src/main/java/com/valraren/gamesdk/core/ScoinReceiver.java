package com.valraren.gamesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.ScoinTransResult;

/**
 * Receives the SDK's local broadcasts and hands them to the game: login (with the session),
 * logout and payment (with its result).
 */
public abstract class ScoinReceiver extends BroadcastReceiver {

    public abstract void onLoginSuccess(ScoinSession user);

    public abstract void onLogoutSuccess();

    public abstract void onPaymentSuccess(ScoinTransResult result);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.scoin.login.success".equals(action)) {
            ScoinSession user = intent.getParcelableExtra("com.valraren.gamesdk.user");
            onLoginSuccess(user);
        } else if ("com.scoin.logout.success".equals(action)) {
            onLogoutSuccess();
        } else if ("com.scoin.payment.success".equals(action)) {
            ScoinTransResult result = intent.getParcelableExtra("com.valraren.gamesdk.trans.result");
            onPaymentSuccess(result);
        }
    }
}
