// Stand-in for the Facebook SDK's GraphRequest: the /me request answers the signed-in stand-in user
// (id, email, name, gender, token_for_business), on the main looper, without network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static final String STANDIN_USER_ID = "100000000000001";
    public static final String STANDIN_USER_EMAIL = "nguoidung.thu@example.com";
    public static final String STANDIN_USER_NAME = "Nguyễn Văn Thử";
    public static final String STANDIN_USER_GENDER = "male";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = buildMe();
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    // Answers the fields asked for in "fields" (all of them when none are named).
    private JSONObject buildMe() {
        JSONObject all = new JSONObject();
        JSONObject me = new JSONObject();
        try {
            String userId = accessToken != null ? accessToken.getUserId() : STANDIN_USER_ID;
            all.put("id", userId);
            all.put("email", STANDIN_USER_EMAIL);
            all.put("name", STANDIN_USER_NAME);
            all.put("gender", STANDIN_USER_GENDER);
            all.put("token_for_business", "biz_" + userId);
            String fields = parameters != null ? parameters.getString("fields") : null;
            if (TextUtils.isEmpty(fields)) {
                return all;
            }
            // Unknown names are dropped, where the Graph API answers an error; id comes only when
            // named, though the API always returns it.
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (all.has(name)) {
                    me.put(name, all.get(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
