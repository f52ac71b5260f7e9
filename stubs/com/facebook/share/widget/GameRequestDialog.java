// Stand-in for the Facebook SDK's GameRequestDialog: a shown game request reports success (a request id and
// one invited friend) to the registered callback on the main looper; no dialog, no network.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    private static int requestCount;

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public boolean canShow(GameRequestContent content) {
        return content != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    // The callback is read when the posted result runs, so one registered right after show() gets it.
    public void show(GameRequestContent content) {
        Log.i("GameRequestDialog", "request " + content);
        final Result result = new Result("standin_request_" + (++requestCount),
                Collections.singletonList("100000000000002"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
