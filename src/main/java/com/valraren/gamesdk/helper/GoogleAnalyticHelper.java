package com.valraren.gamesdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Helper class for Google Analytics
 */
public class GoogleAnalyticHelper {

    /**
     * Placeholder id used when the manifest has no "gaid" meta-data.
     */
    private static String trackingId = "UA-XXXXXXXX-X";
    private static Tracker tracker = null;
    private static Context appContext = null;

    private static boolean isReady() {
        return (appContext != null && tracker != null);
    }

    /**
     * Track screen events
     *
     * @param screenName New screen name
     */
    public static void trackScreen(String screenName) {
        // Calls made before init, or after a failed init, are dropped without any error.
        if (isReady()) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * track screen base on campaign
     *
     * @param screenName  New screen name
     * @param campaignUrl Campaign url to track
     */
    public static void trackScreenWithCampaign(String screenName, String campaignUrl) {
        if (isReady()) {
            tracker.setScreenName(screenName);
            // The campaign parameters parsed from campaignUrl are attached only to this one hit.
            tracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(campaignUrl).build());
        }
    }

    /**
     * Track event with number value
     *
     * @param category    Event category
     * @param action      Event action
     * @param label       Event label
     * @param value       Number value
     */
    public static void trackEventWithValue(String category, String action, String label, long value) {
        if (isReady()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * Track event with number value default to 0
     *
     * @param category    Event category
     * @param action      Event action
     * @param screenLabel Event label
     */
    public static void trackEvent(String category, String action, String screenLabel) {
        trackEventWithValue(category, action, screenLabel, 0L);
    }

    /**
     * Initialize Google Analytics
     *
     * @param context Context
     */
    public static synchronized void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = info.metaData;
            if (aBundle != null)
                trackingId = aBundle.getString("gaid", trackingId);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GoogleAnalyticHelper", "Cant load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("GoogleAnalyticHelper", "Cant to load meta-data, NullPointer: " + e.getMessage());
        }
        appContext = context;
        // Guarded so repeated init calls reuse one tracker instead of registering a new one each
        // time.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            tracker = analytics.newTracker(trackingId);
            tracker.enableAdvertisingIdCollection(true);
        }
    }
}
