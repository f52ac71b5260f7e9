// Stand-in for AppsFlyer's AppsFlyerLib (its old static API): logs what it is given (android.util.Log).
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static String key;

    public static void setAppsFlyerKey(String appsFlyerKey) {
        key = appsFlyerKey;
        Log.i(TAG, "key set");
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "install tracked for " + context.getPackageName() + (key == null ? " (no key)" : ""));
    }

    public static void setCollectIMEI(boolean collect) {
        Log.i(TAG, "collectIMEI=" + collect);
    }
}
