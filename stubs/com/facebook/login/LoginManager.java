// Stand-in for the Facebook SDK's LoginManager: a login succeeds as the signed-in stand-in user would,
// handing a token to the registered FacebookCallback on the main looper; no network, no login activity.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * callbackManager is ignored; the SDK routes the login result through it from
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        currentToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(callback, permissions);
    }

    // Also used by the stand-in LoginButton, which keeps its own callback.
    public void logIn(final FacebookCallback<LoginResult> target, Collection<String> permissions) {
        Log.i("LoginManager", "logIn " + permissions);
        currentToken = new AccessToken("standin-fb-token-" + GraphRequest.STANDIN_USER_ID, GraphRequest.STANDIN_USER_ID);
        final LoginResult result = new LoginResult(currentToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onSuccess(result);
                }
            }
        });
    }
}
