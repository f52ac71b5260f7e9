// Stand-in for Google Play services' GoogleCloudMessaging: register answers a registration id derived
// from the app's package and the sender ids; no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new instance each call; the library returns one shared instance.
        return new GoogleCloudMessaging(context.getPackageName());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String seed = packageName + ":" + TextUtils.join(",", senderIds);
        return "standin-" + Base64.encodeToString(seed.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
