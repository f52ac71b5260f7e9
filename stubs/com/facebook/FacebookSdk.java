// Stand-in for the Facebook SDK's FacebookSdk: only sdkInitialize, which the project calls before any other Facebook call.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.i("FacebookSdk", "sdkInitialize " + applicationContext.getPackageName());
    }
}
