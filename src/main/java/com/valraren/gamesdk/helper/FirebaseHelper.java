/*
 * Sends screen views and select-content events to Firebase Analytics through static methods that
 * share two fields set by init. Each tracking call first checks isReady and silently does nothing
 * until both a context and an analytics instance are stored, so calls made before init are lost
 * rather than queued. selectContent is the zero-value form of selectContentWithValue. init stores
 * the context even when FirebaseAnalytics.getInstance throws, so after a first call that fails,
 * isReady stays false.
 */
package com.valraren.gamesdk.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {

    private static Context appContext = null;
    private static FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Both fields are set only by init, so this is the guard against tracking before
     * initialisation.
     */
    private static boolean isReady() {
        return (appContext != null && firebaseAnalytics != null);
    }

    public static void trackScreen(Activity activity, String screenName) {
        if (isReady())
            firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    /**
     * Packs the id, name, type and value into one Bundle under the standard Firebase parameter
     * keys and logs it as a SELECT_CONTENT event.
     */
    public static void selectContentWithValue(String contentType, String contentName, String contentId, long contentValue) {
        if (isReady()) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            params.putLong(FirebaseAnalytics.Param.VALUE, contentValue);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
    }

    public static void selectContent(String contentType, String contentName, String contentId) {
        // Passes a value of 0, so every event carries a value parameter.
        selectContentWithValue(contentType, contentName, contentId, 0L);
    }

    /**
     * Synchronized on the class, so concurrent init calls do not interleave; the tracking methods
     * are not synchronized.
     */
    public static synchronized void init(Context context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            Log.e("FirebaseHelper", "Cant to load meta-data, NullPointer: " + e.getMessage());
        }
        appContext = context;
    }
}
