package com.valraren.gamesdk.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Game analytics events, sent both to Google Analytics and to Firebase Analytics.
 */
public class AnalyticsHelper {

    /**
     * The tag marks every event logged to Logcat at debug level.
     */
    private static final String TAG = "AnalyticsHelper";

    public static void prepareAnalytics(Context context) {
        GoogleAnalyticHelper.init(context);
        FirebaseHelper.init(context);
    }

    public static void sendScreenView(String screenName, Activity activity) {
        GoogleAnalyticHelper.trackScreen(screenName);
        FirebaseHelper.trackScreen(activity, screenName);
    }

    public static void sendEvent(String category, String action, String label) {
        Log.d(TAG, category + " " + action + " " + label);
        GoogleAnalyticHelper.trackEvent(category, action, label);
        FirebaseHelper.selectContent(category, action, label);
    }

    /**
     * The value is cast to long, which drops the fraction, so an amount of 12.99 is recorded as
     * 12.
     */
    private static void sendEventWithValue(String category, String action, String label, double value) {
        Log.d(TAG, category + " " + action + " " + label + " " + value);
        GoogleAnalyticHelper.trackEventWithValue(category, action, label, (long) value);
        FirebaseHelper.selectContentWithValue(category, action, label, (long) value);
    }

    public static void logPurchaseEvent(String productId, String contentType, double amount) {
        sendEventWithValue("PURCHASE", contentType, productId, amount);
    }

    public static void logInitiatedCheckoutEvent(String productId, String contentType) {
        sendEvent("INITIATED_CHECKOUT", contentType, productId);
    }

    public static void logSpentCreditsEvent(String contentId, String contentType, double amount) {
        sendEventWithValue("SPENT_CREDITS", contentType, contentId, amount);
    }

    public static void logAchievedLevelEvent(String level) {
        sendEvent("ACHIEVED_LEVEL", level, "");
    }

    public static void logStartUpdateResourceEvent(String userId, boolean success) {
        // The label is the user id plus " SUCCESS" or " FAIL". A null userId becomes "null
        // SUCCESS".
        sendEvent("UPDATE_RESOURCE", "START", userId + (success ? " SUCCESS" : " FAIL"));
    }

    public static void logCompletedUpdateResourceEvent(String userId, boolean success) {
        sendEvent("UPDATE_RESOURCE", "COMPLETED", userId + (success ? " SUCCESS" : " FAIL"));
    }

    public static void logStartTutorialEvent(String userId, boolean success) {
        sendEvent("TUTORIAL", "START", userId + (success ? " SUCCESS" : " FAIL"));
    }

    public static void logCompletedTutorialEvent(String userId, boolean success) {
        sendEvent("TUTORIAL", "COMPLETED", userId + (success ? " SUCCESS" : " FAIL"));
    }
}
