/*
 * Runs a game's client side of an account and payment service. init stores the API keys, builds
 * the loading dialog and, once storage permissions are granted, fetches the remote configuration.
 * The config response, or an encrypted cached copy when the request fails, fills appConfig, shows
 * or removes the floating window button, can start a version check and, when autoLogin is on,
 * starts a device check. That check saves the session and broadcasts login success, or opens
 * AuthenActivity. Most public calls read the access token from SdkPreferences: with no token they
 * open the login screen, otherwise they send a ServerApiClient request with a pair of Volley
 * listeners built for that call. The listeners share the activity, loadingDialog, appConfig,
 * floatButton and windowManager fields, so init must run before any other instance method.
 */
package com.valraren.gamesdk.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.FloatActivity;
import com.valraren.gamesdk.PaymentActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.UpdatePhoneActivity;
import com.valraren.gamesdk.UserInfoActivity;
import com.valraren.gamesdk.util.AccountTypeConstants;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.callback.DownloadListener;
import com.valraren.gamesdk.callback.OnGetGameRatingListener;
import com.valraren.gamesdk.callback.OnGetGameReminderListener;
import com.valraren.gamesdk.callback.OnGetGameStateListener;
import com.valraren.gamesdk.callback.OnGetUserBalanceListener;
import com.valraren.gamesdk.callback.OnInviteFBListener;
import com.valraren.gamesdk.callback.OnPublishFBFeedListener;
import com.valraren.gamesdk.callback.OnUploadImageListener;
import com.valraren.gamesdk.callback.TransactionStatusCallback;
import com.valraren.gamesdk.helper.AnalyticsHelper;
import com.valraren.gamesdk.helper.ConfigurableLogger;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.helper.ServerApiClient;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.NotificationModel;
import com.valraren.gamesdk.models.PurchaseModel;
import com.valraren.gamesdk.models.QuestModel;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.models.UpdateInfo;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.widgets.BadgeView;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.FloatButton;
import com.valraren.gamesdk.widgets.WelcomePopup;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DownloadListener so that update downloads started from showUpdateDialog report back
 * here. Implements FloatButton.ChatheadClickListener so that taps on the floating button reach
 * handleFloatButtonClick; onClick is the only one of those callbacks that does any work.
 */
public class ScoinGameSDK implements
        DownloadListener,
        FloatButton.ChatheadClickListener {

    private static volatile ScoinGameSDK sInstance;
    private final String logTag = getClass().getSimpleName();
    /**
     * Static and created only once, by the first updateBadge call that finds a floating button. It
     * is bound to that button's chathead image view and is handed again through setBadgeView to
     * any button created later.
     */
    private static BadgeView badgeView = null;
    AppEventsLogger eventsLogger = null;
    /**
     * Sender id handed to gcm.register in registerGcmInBackground; the registration id that comes
     * back is tied to it.
     */
    private String senderId = "YOUR_GCM_SENDER_ID";

    /**
     * Read by the config success and error listeners to decide whether to call login() once
     * configuration is known. setAutoLogin changes it and also persists it.
     */
    private boolean autoLogin = true;
    /**
     * Written only by setSdkButtonEnabled, which also adds or removes the overlay to match the new
     * value.
     */
    private volatile boolean sdkButtonEnabled = false;

    private ConfigurableLogger logger;
    private Activity activity;
    private ServerApiClient apiClient;
    private SdkPreferences sessionStore;
    /**
     * Stays null until a config response, or the config error fallback, assigns it. login() does
     * nothing while it is null, and each place that builds AuthenActivity extras checks it for
     * null first.
     */
    private SdkConfig appConfig;
    /**
     * Static and replaced on every publishFacebookFeed call with the four values passed to that
     * call.
     */
    private static QuestModel shareModel;
    private FloatButton floatButton;
    private WindowManager windowManager;
    /**
     * Created in init as a non-cancelable dialog and shown by fetchConfig. Most response listeners
     * dismiss it only while the activity is not finishing and the dialog is showing, and they
     * swallow any exception from dismiss. login() may replace it with a new dialog.
     */
    private ProgressDialog loadingDialog;
    /**
     * Both are persisted to preferences in init and again each time a configuration is loaded,
     * either from the network or from the cache.
     */
    private String apiKey, sandboxApiKey;

    /**
     * Inflated by each fetchConfig call and set as the loading dialog's content.
     */
    private View progressView;

    /**
     * Static and shared by the Facebook login, invite and share flows. InviteFacebook and
     * publishFacebookFeed each replace it, so only callbacks registered on the latest manager get
     * results through handleActivityResult.
     */
    private static CallbackManager callbackManager;
    /**
     * Requested together under request code 1, the same code that onRequestPermissionsResult
     * checks.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Lazily creates the shared instance with double-checked locking on the volatile field.
     */
    public static ScoinGameSDK getInstance() {
        if (sInstance == null) {
            synchronized (ScoinGameSDK.class) {
                if (sInstance == null) {
                    sInstance = new ScoinGameSDK();
                }
            }
        }
        return sInstance;
    }

    /**
     * Handed to fetchConfig from init and from both permission-result paths, so each start of the
     * config request receives the same value.
     */
    private String pendingData;

    /**
     * Must be the first call. The Activity passed here becomes the context for every later dialog,
     * intent, toast and broadcast. Preferences and apiClient are set up before the config request
     * starts because its listeners use them. logger is assigned further down, but the request is
     * asynchronous, so the listeners read it later. The method returns this so calls can be
     * chained.
     */
    public ScoinGameSDK init(Activity context, boolean isUseSDKButton, String apiKey, String sandboxApiKey) {
        this.activity = context;
        // The return value is discarded; the call only gives the Volley singleton this context
        // before ServerApiClient is set up.
        VolleySingleton.getInstance(context);
        this.apiKey = apiKey;
        this.sandboxApiKey = sandboxApiKey;
        sessionStore = SdkPreferences.getInstance().init(context);
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(activity.getString(R.string.loading));
        // Non-cancelable, so the user cannot dismiss it with back while the config request is
        // running.
        loadingDialog.setCancelable(false);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        apiClient = ServerApiClient.getInstance().init(activity, apiKey, sandboxApiKey);

        // Returns true only when both storage permissions are already granted, in which case the
        // config request starts now. Otherwise a permission request has just been issued, and
        // fetchConfig waits for onRequestPermissionsResult.
        if (verifyStoragePermissions(context) && verifyStoragePermissions(context)) {
            fetchConfig(pendingData);
        }

        AnalyticsHelper.prepareAnalytics(context);

        // The Facebook SDK is initialised before AppEventsLogger.newLogger creates a logger from
        // it.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        eventsLogger = AppEventsLogger.newLogger(context);
        // Stores the game's choice about the SDK button. Whether the button actually appears is
        // decided by setSdkButtonEnabled once the configuration arrives.
        sessionStore.setFloatButtonEnabled(isUseSDKButton);
        logger = new ConfigurableLogger(context);

        storeApiKey(this.apiKey);
        storeSandboxApiKey(this.sandboxApiKey);
        GoogleAnalyticHelper.init(context.getApplicationContext());
        return this;
    }

    /**
     * The host activity must forward its permission results here. Only request code 1, the code
     * verifyStoragePermissions uses, is handled, and any other code is ignored. A grant starts the
     * config request. A denial shows a confirm dialog that either asks again or closes the game.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial. Only the first result is checked, which belongs to
                // READ_EXTERNAL_STORAGE, the first entry of storagePermissions.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchConfig(pendingData);
                } else {
                    DialogHelper.showConfirmDialog(activity, "Thông báo", "Xin vui lòng cấp quyền cho ứng dụng",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // If the user has since granted both permissions,
                                            // config loading starts at once. Otherwise
                                            // verifyStoragePermissions issues a new request, and
                                            // its result comes back through this method again.
                                            if (verifyStoragePermissions(activity)) {
                                                fetchConfig(pendingData);
                                            }
                                            break;
                                        // default shares the negative branch, so any button other
                                        // than positive dismisses the dialog and finishes the host
                                        // activity.
                                        default:
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            activity.finish();
                                            break;
                                    }
                                }
                            });
                }
                break;
            }
        }
    }

    /**
     * Checks both storage permissions. When either is missing it fires an asynchronous request
     * with code 1 and returns false, so the caller cannot act on the grant yet and must wait for
     * onRequestPermissionsResult.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            return false;
        }
        return true;
    }

    /**
     * Builds the floating button as a TYPE_APPLICATION window on the host activity.
     * FLAG_NOT_FOCUSABLE keeps key input going to the game, and FLAG_LAYOUT_NO_LIMITS lets the
     * button be placed beyond the screen edges. The method reads activity, so init must have run.
     * setSdkButtonEnabled removes any earlier button before calling this.
     */
    @SuppressLint("NewApi")
    public void addSDKButton() {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // This assignment replaces the one above, so the gravity in effect is top-left. With that
        // gravity, x and y are pixel offsets from the top-left corner: 0 from the left edge and
        // 150 down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Initially view will be added to top-left corner

        params.x = 0;
        params.y = 150;

        // The button receives the same params instance that addView uses, along with the window
        // manager.
        floatButton = new FloatButton(activity, windowManager, params);
        floatButton.setOnChatheadClickListener(this);
        windowManager.addView(floatButton, params);
    }

    public FloatButton getFloatButton() {
        return floatButton;
    }

    /**
     * sessionStore is created in init, so this must come after init. It affects only config
     * responses that arrive after the call, so it has to run before init's config request
     * completes to stop the automatic login.
     */
    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        sessionStore.setAutoLogin(autoLogin);
    }

    private void storeLogEnabled(boolean enabled) {
        sessionStore.setLogEnabled(enabled);
    }

    private void storeApiKey(String apiKey) {
        sessionStore.setApiKey(apiKey);
    }

    private void storeSandboxApiKey(String apiKey) {
        sessionStore.setSbApiKey(apiKey);
    }

    /**
     * Runs the same device check as auto login. login() does nothing until appConfig has been
     * loaded.
     */
    public void manualLogin() {
        login();
    }

    /**
     * Uses the app config endpoint, and the rating is read from the response's data object.
     */
    public void getGameRating(final OnGetGameRatingListener callback) {
        this.apiClient.fetchAppConfig(newRatingListener(callback), newRatingErrorListener(callback));
    }

    private Response.Listener<JSONObject> newRatingListener(final OnGetGameRatingListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Every response rewrites the encrypted config cache that the config error listener
            // falls back to. onSuccess fires only when data.rating exists, so for example
            // {"data":{"rating":"4"}} gives onSuccess("4"). A response without it calls neither
            // callback.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                SdkHelper.writeEncryptedToFolder(response.toString(), activity.getPackageName(), "config.sdk");

                GoogleAnalyticHelper.trackEvent("GET_RATING", "SUCCESS", "");
                FirebaseHelper.selectContent("GET_RATING", "SUCCESS", "");

                if (response.has("data")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("rating")) {
                            listener.onSuccess(data.getString("rating"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
    }

    /**
     * A network failure is reported to both analytics services, with the error message when there
     * is one, and then reported to the caller through onError.
     */
    private Response.ErrorListener newRatingErrorListener(final OnGetGameRatingListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_RATING", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_RATING", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_RATING", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_RATING", "CONNECTION_ERROR", "");
                }
                listener.onError();
            }
        };
    }

    /**
     * Same config endpoint as getGameRating; the value comes from data.reminder.
     */
    public void getReminder(final OnGetGameReminderListener callback) {
        this.apiClient.fetchAppConfig(newReminderListener(callback), newReminderErrorListener(callback));
    }

    private Response.Listener<JSONObject> newReminderListener(final OnGetGameReminderListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Like the rating listener, it rewrites the config cache before looking for
            // data.reminder. When that key is absent, neither listener method is called.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                SdkHelper.writeEncryptedToFolder(response.toString(), activity.getPackageName(), "config.sdk");

                GoogleAnalyticHelper.trackEvent("GET_CONFIG", "SUCCESS", "");
                FirebaseHelper.selectContent("GET_CONFIG", "SUCCESS", "");

                if (response.has("data")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("reminder")) {
                            listener.onSuccess(data.getString("reminder"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Response.ErrorListener newReminderErrorListener(final OnGetGameReminderListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", "");
                }
                listener.onError();
            }
        };
    }

    /**
     * When the configured app status is exactly "InReview", the user sees a toast instead of the
     * account screen. If no configuration has loaded yet, UserInfoActivity opens.
     */
    public void showUserInfo() {
        if (appConfig != null && TextUtils.equals("InReview", appConfig.getAppStatus()) && !activity.isFinishing()) {
            Toast.makeText(activity, "Account successfully verified !", Toast.LENGTH_SHORT).show();
        } else {
            Intent userIntent = new Intent(activity, UserInfoActivity.class);
            activity.startActivity(userIntent);
        }
    }

    /**
     * info is saved to preferences before the token check, so it is stored even when the user is
     * sent to log in first. With a token, PaymentActivity opens with info as an extra. Without
     * one, AuthenActivity opens with the configured login methods and app status.
     */
    public void makePayment(String info) {
        String token = this.sessionStore.getAccessToken();
        this.sessionStore.setPaymentInfo(info);

        if (TextUtils.isEmpty(token)) {
            Intent loginIntent = new Intent(activity, AuthenActivity.class);
            Bundle extras = new Bundle();
            if (appConfig != null && appConfig.getLoginMethods() != null)
                extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) appConfig.getLoginMethods());
            if (appConfig != null && !TextUtils.isEmpty(appConfig.getAppStatus())) {
                extras.putString("com.valraren.gamesdk.app.status", appConfig.getAppStatus());
            }
            loginIntent.putExtras(extras);
            activity.startActivity(loginIntent);
        } else {
            Intent paymentActivity = new Intent(activity, PaymentActivity.class);
            Bundle extras = new Bundle();
            extras.putString("com.valraren.gamesdk.partner.info", info);
            paymentActivity.putExtras(extras);
            activity.startActivity(paymentActivity);
        }
    }

    /**
     * With no token the login screen opens and callback is never called. Otherwise the balance
     * request goes out under logTag.
     */
    public void getUserBalance(final OnGetUserBalanceListener callback) {
        String token = this.sessionStore.getAccessToken();
        if (TextUtils.isEmpty(token)) {
            Intent loginIntent = new Intent(activity, AuthenActivity.class);
            Bundle extras = new Bundle();
            if (appConfig != null)
                extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) appConfig.getLoginMethods());
            if (appConfig != null && !TextUtils.isEmpty(appConfig.getAppStatus())) {
                extras.putString("com.valraren.gamesdk.app.status", appConfig.getAppStatus());
            }
            loginIntent.putExtras(extras);
            activity.startActivity(loginIntent);
        } else {
            this.apiClient.getBalance(logTag, token, newBalanceListener(callback), newBalanceErrorListener(callback));
        }
    }

    private Response.Listener<JSONObject> newBalanceListener(final OnGetUserBalanceListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Success requires status true and error_code 0. If either key is missing,
            // JSONException is caught and no callback fires. On success, onSuccess gets TotalScoin
            // only when data holds it. Otherwise onError fires and the server message, if any, is
            // tracked in Google Analytics only.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_USER_BALANCE", "SUCCESS", "");

                        JSONObject data = response.getJSONObject("data");
                        if (data.has("TotalScoin")) {
                            listener.onSuccess(data.getString("TotalScoin"));
                        }
                    } else {
                        String errorMessage = "";
                        if (response.has("message")) {
                            errorMessage = response.getString("message");
                        }
                        listener.onError();
                        GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "ERROR", "" + errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The caller's onError runs before the failure is tracked.
     */
    private Response.ErrorListener newBalanceErrorListener(final OnGetUserBalanceListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Uses the same token gate as getUserBalance: without a token the login screen opens and
     * callback is not called.
     */
    public void doScoinPayment(String partnerInfo, String amount, final TransactionStatusCallback callback) {
        String token = this.sessionStore.getAccessToken();
        if (TextUtils.isEmpty(token)) {
            Intent loginIntent = new Intent(activity, AuthenActivity.class);
            Bundle extras = new Bundle();
            if (appConfig != null)
                extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) appConfig.getLoginMethods());
            if (appConfig != null && !TextUtils.isEmpty(appConfig.getAppStatus())) {
                extras.putString("com.valraren.gamesdk.app.status", appConfig.getAppStatus());
            }
            loginIntent.putExtras(extras);
            activity.startActivity(loginIntent);
        } else {
            this.apiClient.fromScoin(logTag, token, partnerInfo, amount
                    , newTransactionListener(callback), newTransactionErrorListener(callback));
        }
    }

    private Response.Listener<JSONObject> newTransactionListener(final TransactionStatusCallback listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // On success, the whole response goes to ScoinTransResult.deserialize, and a null
            // result calls no callback. On failure, onTransactionError receives the server
            // message, or an empty string when the response has none.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("PAYMENT_SCOIN", "SUCCESS", "");
                        FirebaseHelper.selectContent("PAYMENT_SCOIN", "SUCCESS", "");

                        ScoinTransResult data = ScoinTransResult.deserialize(response);
                        if (data != null) {
                            listener.onTransactionSuccess(data);
                        }
                    } else {
                        String errorMessage = "";
                        if (response.has("message")) {
                            errorMessage = response.getString("message");
                        }
                        listener.onTransactionError(errorMessage);
                        GoogleAnalyticHelper.trackEvent("PAYMENT_SCOIN", "ERROR", "" + errorMessage);
                        FirebaseHelper.selectContent("PAYMENT_SCOIN", "ERROR", "" + errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener newTransactionErrorListener(final TransactionStatusCallback listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures reach the caller as the fixed text "Network Error", not the
                // Volley message.
                listener.onTransactionError("Network Error");
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * context must be an Activity, because the read-permission login is started from it. Logging
     * out of Facebook first makes the login flow run every time. After a successful login, the
     * server is asked for data on this user and the app's Facebook id, and newInviteListener
     * continues the flow. On cancel or error here, the listener is not told. The host must forward
     * onActivityResult to handleActivityResult.
     */
    public void InviteFacebook(final Context context, final OnInviteFBListener listener) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                apiClient.getOldFacebook(sessionStore.getUserId(), SdkHelper.getFacebookAppId(context),
                        newInviteListener(context, listener),
                        newInviteErrorListener(context));
            }

            @Override
            public void onCancel() {
                Log.e("cancel", "1");
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("eee", "" + exception.toString());
            }
        });
        LoginManager.getInstance()
                .logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email"));
    }

    /**
     * Overwritten by each invite response that carries DataFB.
     */
    private String excludeIds = "";

    private Response.Listener<JSONObject> newInviteListener(final Context context, final OnInviteFBListener onInviteFBListener) {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // optInt gives 0 when Status is missing, so a missing Status is tracked as an error.
            // When Status is positive and DataFB is present, its value goes into the exclude_ids
            // entry of the bundle passed to sendGameRequest. Success is tracked even when DataFB
            // is absent and no request dialog opens.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    int status = response.optInt("Status");
                    if (status > 0) {
                        if (response.has("DataFB")) {
                            excludeIds = "";
                            excludeIds = response.getString("DataFB");
                            logger.info(logTag, excludeIds);
                            Bundle extra = new Bundle();
                            extra.putString("message", "Mời bạn chơi game");
                            extra.putString("exclude_ids", excludeIds);

                            sendGameRequest(context, "apprequests", extra, onInviteFBListener);
                        }
                        GoogleAnalyticHelper.trackEvent("GET_INVITED_FB_LIST", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_INVITED_FB_LIST", "SUCCESS", "");
                    } else {
                        GoogleAnalyticHelper.trackEvent("GET_INVITED_FB_LIST", "ERROR", "" + status);
                        FirebaseHelper.selectContent("GET_INVITED_FB_LIST", "ERROR", "" + status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Besides tracking, it shows a retry toast, and it uses the invite's context because it is not
     * tied to the host activity field.
     */
    private Response.ErrorListener newInviteErrorListener(final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_INVITED_FB_LIST", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_INVITED_FB_LIST", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_INVITED_FB_LIST", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_INVITED_FB_LIST", "CONNECTION_ERROR", "");
                }
                Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Response.Listener<JSONObject> newStoreInviteListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Only for analytics. getInt throws when Status is missing, and the exception is
            // printed, so nothing is tracked.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    int status = response.getInt("Status");
                    if (status > 0) {
                        GoogleAnalyticHelper.trackEvent("STORE_FB_INVITE", "SUCCESS", "");
                        FirebaseHelper.selectContent("STORE_FB_INVITE", "SUCCESS", "");
                    } else {
                        GoogleAnalyticHelper.trackEvent("STORE_FB_INVITE", "ERROR", "" + status);
                        FirebaseHelper.selectContent("STORE_FB_INVITE", "ERROR", "" + status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener newStoreInviteErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("STORE_FB_INVITE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("STORE_FB_INVITE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("STORE_FB_INVITE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("STORE_FB_INVITE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Opens the Facebook game request dialog only when canShow allows it; otherwise it returns
     * without telling the listener. The callback is registered on the static manager that
     * InviteFacebook created, and results arrive through handleActivityResult. Any exception, for
     * example from casting a non-Activity context, is logged.
     */
    private void sendGameRequest(Context context, String data, Bundle extra, final OnInviteFBListener onInviteFBListener) {
        try {


            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage("Mời bạn chơi game")
                    .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                    .build();

            GameRequestDialog requestDialog = new GameRequestDialog((Activity) context);

            if (requestDialog.canShow(content)) {
                requestDialog.show(content);
                requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCancel() {
                        onInviteFBListener.onError("User canceled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        onInviteFBListener.onError("FBException: " + e.getMessage());
                    }

                    public void handleResult(GameRequestDialog.Result result) {
                        // Only a result with at least one recipient is stored on the server and
                        // reported to onSuccess with the request id and recipient count. A result
                        // with no recipients calls no listener method.
                        if (result != null && result.getRequestRecipients().size() > 0) {
                            apiClient.sendInviteResult(result.getRequestId(),
                                    result.getRequestRecipients().toString(),
                                    sessionStore.getUserId(),
                                    SdkHelper.getFacebookAppId(activity),
                                    newStoreInviteListener(),
                                    newStoreInviteErrorListener());
                            onInviteFBListener.onSuccess(result.getRequestId(), result.getRequestRecipients().size());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(logTag, "" + e);
        }
    }

    /**
     * Builds a link share for the Facebook share dialog. context must be an Activity. Cancel and
     * error reach listener only when it is non-null. Nothing is shown, and the listener is not
     * told, when the share dialog cannot show link content. Any exception, for example from a null
     * thumbnailLink, is logged.
     */
    public void publishFacebookFeed(final String name, final String description, final String thumbnailLink, final String contentLink, final Context ctx, final OnPublishFBFeedListener listener) {
        shareModel = new QuestModel();
        shareModel.name = name;
        shareModel.description = description;
        shareModel.thumb = thumbnailLink;
        shareModel.urlContent = contentLink;
        try {
            callbackManager = CallbackManager.Factory.create();
            ShareDialog shareDialog = new ShareDialog((Activity) ctx);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    handleResult(result);
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        listener.onError("User canceled");
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    if (listener != null) {
                        listener.onError("FBException" + error.getMessage());
                    }
                }

                public void handleResult(Sharer.Result result) {
                    if (result != null) {
                        listener.onSuccess("Success");
                    }
                }
            });
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                if ((thumbnailLink.contains("http") || thumbnailLink.contains("https")) && (contentLink.contains("http") || contentLink.contains("https"))) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle(name)

                            .setImageUrl(Uri.parse(thumbnailLink))
                            .setContentDescription(description)
                            .setContentUrl(Uri.parse(contentLink))
                            .build();

                    shareDialog.show(linkContent);
                } else if (thumbnailLink.contains("http") && thumbnailLink.contains("https")) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle(name)

                            .setImageUrl(Uri.parse(thumbnailLink))
                            .setContentDescription(description)
                            .build();

                    shareDialog.show(linkContent);
                } else {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle(name)
                            .setContentDescription(description)
                            .setContentUrl(Uri.parse(contentLink))
                            .build();

                    shareDialog.show(linkContent);
                }
            }

        } catch (Exception e) {
            Log.e(logTag, "" + e);
        }
    }

    /**
     * Static, so the host activity can call it from onActivityResult without the instance. It
     * forwards to the latest CallbackManager. Before any Facebook flow has run, the manager is
     * null and the exception is swallowed.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the loading dialog with the inflated progress layout as its content, then requests the
     * app config. Any exception is printed. If it is thrown before the request line, no request is
     * sent and the dialog may stay up.
     */
    private void fetchConfig(String partnerInfo) {
        try {
            if (!activity.isFinishing() && loadingDialog != null) {
                loadingDialog.show();
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                progressView = inflater.inflate(R.layout.progress_dialog_with_bg, null);
                ((TextView) progressView.findViewById(R.id.progress_dialog_msg)).setText(activity.getString(R.string.loading));
                loadingDialog.setContentView(progressView);
            }
            this.apiClient.fetchAppConfig(newConfigListener(), newConfigErrorListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> newConfigListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // The steps run in a set order. appConfig is assigned first because the button toggle,
            // log flag, version check and login() all read it; login() in particular does nothing
            // while appConfig is null. The referrer is then sent at most once per stored referrer.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(response.toString())) {
                    // The encrypted copy is what the error listener reads when a later config
                    // request fails.
                    SdkHelper.writeEncryptedToFolder(response.toString(), activity.getPackageName(), "config.sdk");

                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "SUCCESS", "");
                    FirebaseHelper.selectContent("GET_CONFIG", "SUCCESS", "");

                    appConfig = SdkConfig.fromJson(response);
                    storeApiKey(apiKey);
                    storeSandboxApiKey(sandboxApiKey);
                    // When apiKey is exactly "YOUR_API_KEY", the button is forced off whatever the
                    // configuration says.
                    if (!TextUtils.equals("YOUR_API_KEY", apiKey)) {
                        setSdkButtonEnabled(appConfig.isSdkButtonEnabled());
                    } else {
                        setSdkButtonEnabled(false);
                    }

                    storeLogEnabled(appConfig.isLogEnabled());

                    if (appConfig.shouldCheckVersion()) {
                        apiClient.checkVersion(newUpdateCheckListener(), newUpdateCheckErrorListener());
                    }

                    if (ScoinGameSDK.this.autoLogin) {
                        login();
                    }

                    //sendRef
                    if (sessionStore != null) {
                        // Runs only when no referrer has been marked as sent and a referrer string
                        // is stored. The string is split on "&" and then "=", so
                        // "utm_source=a&utm_campaign=Scoin" yields utm_campaign "Scoin" and the
                        // full string is sent. A part without "=" throws
                        // ArrayIndexOutOfBoundsException, which is swallowed, so nothing is sent.
                        // For "a=b=c", only "b" is kept.
                        if (!sessionStore.isReferrerSent() && !TextUtils.isEmpty(sessionStore.getReferrer())) {
                            logger.info("Referrer", "" + sessionStore.getReferrer());
                            try {
                                String[] parsedData = sessionStore.getReferrer().split("&");
                                Map<String, String> values = new HashMap<>();

                                for (String s : parsedData) {
                                    String[] pair = s.split("=");
                                    values.put(pair[0], pair[1]);
                                }
                                String utmCampaign = values.get("utm_campaign");
                                if (TextUtils.equals(utmCampaign, "Scoin")) {
                                    apiClient.receiveTaskSetup(sessionStore.getReferrer(),
                                            newReferrerListener(),
                                            newReferrerErrorListener());
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                }
            }
        };
    }

    /**
     * Falls back to the encrypted config cached by earlier responses. With no cache, it builds a
     * minimal config whose only login method is LOGIN_SCOIN. With a cache, it parses it and may
     * run the version check. Unlike the success path, it leaves the SDK button and log flag
     * untouched and does not send the referrer. Any exception, such as unparsable cached JSON, is
     * swallowed, which can leave appConfig null and skip login.
     */
    private Response.ErrorListener newConfigErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", "");
                }
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    String configData = SdkHelper.readEncryptedFromFolder(activity.getPackageName(), "config.sdk");
                    if (TextUtils.isEmpty(configData) || configData == null) {
                        appConfig = new SdkConfig();
                        List<String> loginMethods = new ArrayList<>();
                        loginMethods.add("LOGIN_SCOIN");
                        appConfig.setLoginMethods(loginMethods);
                        storeApiKey(apiKey);
                        storeSandboxApiKey(sandboxApiKey);
                        if (ScoinGameSDK.this.autoLogin) {
                            login();
                        }
                    } else {
                        JSONObject configJSON = new JSONObject(configData);
                        appConfig = SdkConfig.fromJson(configJSON);
                        storeApiKey(apiKey);
                        storeSandboxApiKey(sandboxApiKey);
                        if (appConfig.shouldCheckVersion()) {
                            apiClient.checkVersion(newUpdateCheckListener(), newUpdateCheckErrorListener());
                        }
                        if (ScoinGameSDK.this.autoLogin) {
                            login();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * The logout event is tracked every time. The Facebook logout and the server call happen only
     * when a user id is stored, and newLogoutListener decides whether the login screen opens
     * afterwards.
     */
    public void logout(final boolean isShowLogin) {
        String userId = sessionStore.getUserId();

        GoogleAnalyticHelper.trackEvent("LOGOUT", "", "");
        FirebaseHelper.selectContent("LOGOUT", "", "");

        if (!TextUtils.isEmpty(userId)) {
            LoginManager.getInstance().logOut();
            apiClient.logout(userId, newLogoutListener(isShowLogin, activity), newLogoutErrorListener());
        }
    }

    /**
     * Reads the Facebook app id from the manifest meta-data key com.facebook.sdk.ApplicationId and
     * activates app event tracking with it. If the application has no meta-data bundle, nothing
     * happens.
     */
    public void trackFBInstall(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                String id = bundle.getString("com.facebook.sdk.ApplicationId");
                FacebookSdk.sdkInitialize(context.getApplicationContext());
                AppEventsLogger.activateApp(context, id);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "Cant load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(logTag, "Cant to load meta-data, NullPointer: " + e.getMessage());
        }
    }

    /**
     * Tracking starts only when the manifest meta-data holds a non-empty "appflyer.key". IMEI
     * collection is switched off after sendTracking has been called.
     */
    public void trackAppFlyerInstall(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            if (bundle != null) {
                String key = bundle.getString("appflyer.key");
                if (key != null && !TextUtils.isEmpty(key)) {
                    AppsFlyerLib.setAppsFlyerKey(key);
                    AppsFlyerLib.sendTracking(context.getApplicationContext());
                    AppsFlyerLib.setCollectIMEI(false);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "Cant load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(logTag, "Cant to load meta-data, NullPointer: " + e.getMessage());
        }
    }


    /**
     * Starts the device check only once configuration is loaded. If the first attempt throws, a
     * fresh loading dialog replaces loadingDialog and the check is tried once more. An exception
     * from that second attempt is not caught.
     */
    private void login() {
        try {
            if (appConfig != null) {
                this.apiClient.checkDevice(newCheckDeviceListener(), newCheckDeviceErrorListener());
            }
        } catch (Exception e) {
            if (!activity.isFinishing()) {
                loadingDialog = new ProgressDialog(activity);
                loadingDialog.setMessage(activity.getString(R.string.loading));
                loadingDialog.show();
            }
            this.apiClient.checkDevice(newCheckDeviceListener(), newCheckDeviceErrorListener());
        }
    }

    private Response.Listener<JSONObject> newCheckDeviceListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Success needs status true and error_code 0. The session is saved and the login count
            // incremented before notifications, the latest purchase and GCM registration are
            // requested. Any other result clears the session and opens AuthenActivity. A missing
            // status or error_code throws JSONException, which is printed and does neither.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                try {

                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");


                    if (status && errorCode == 0) {

                        //check device info success
                        //login
                        GoogleAnalyticHelper.trackEvent("CHECK_DEVICE", "SUCCESS", "");
                        FirebaseHelper.selectContent("CHECK_DEVICE", "SUCCESS", "");

                        ScoinSession user = ScoinSession.fromJson(response);

                        // A null session from fromJson saves nothing, broadcasts nothing and opens
                        // no login screen.
                        if (user != null) {
                            sessionStore.saveSession(user);
                            sessionStore.setLoginCount(sessionStore.getLoginCount() + 1);
                            apiClient.listInforEvents(logTag, sessionStore.getUserId(), newNotificationListener(), newNotificationErrorListener());
                            apiClient.getLatestFacebookPurchase(logTag, sessionStore.getAccessToken(), newPurchaseListener(), newPurchaseErrorListener());

                            registerGcmIfNeeded(user.userName, user.userId);

                            // The count is incremented before this check, so with an interval of
                            // 3, say, the 3rd, 6th and 9th logins fetch user info for accounts of
                            // type 0. Every other login broadcasts success at once.
                            if (sessionStore.getLoginCount() % AccountTypeConstants.USER_INFO_CHECK_INTERVAL == 0 && user.accountType == 0) {
                                apiClient.getUserInfo(logTag, sessionStore.getAccessToken(), newUserInfoListener(user), newUserInfoErrorListener(user));
                            } else {
                                // Sent through LocalBroadcastManager, so only receivers in this
                                // process registered with it get the session parcel.
                                Intent intent = new Intent("com.scoin.login.success");
                                Bundle extras = new Bundle();
                                extras.putParcelable("com.valraren.gamesdk.user", user);
                                intent.putExtras(extras);
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }
                        }
                    } else {
                        sessionStore.clearSession();
                        Intent loginIntent = new Intent(activity, AuthenActivity.class);
                        Bundle extras = new Bundle();
                        if (appConfig != null)
                            extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) appConfig.getLoginMethods());
                        if (appConfig != null && !TextUtils.isEmpty(appConfig.getAppStatus())) {
                            extras.putString("com.valraren.gamesdk.app.status", appConfig.getAppStatus());
                        }
                        loginIntent.putExtras(extras);
                        activity.startActivity(loginIntent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A device-check failure is treated as not being logged in: the session is cleared and the
     * login screen opens. It is tracked in Google Analytics only.
     */
    private Response.ErrorListener newCheckDeviceErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("CHECK_DEVICE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("CHECK_DEVICE", "CONNECTION_ERROR", "");
                }
                sessionStore.clearSession();
                Intent loginIntent = new Intent(activity, AuthenActivity.class);
                Bundle extras = new Bundle();
                if (appConfig != null)
                    extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) appConfig.getLoginMethods());
                if (appConfig != null && !TextUtils.isEmpty(appConfig.getAppStatus())) {
                    extras.putString("com.valraren.gamesdk.app.status", appConfig.getAppStatus());
                }
                loginIntent.putExtras(extras);
                activity.startActivity(loginIntent);
            }
        };
    }

    private Response.Listener<JSONObject> newUserInfoListener(final ScoinSession user) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // The success event is tracked before status is read. If status is false or error_code
            // is not 0, nothing is broadcast and no screen opens, so the login is never announced.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                GoogleAnalyticHelper.trackEvent("GET_USERINFO", "SUCCESS", "SDK");
                FirebaseHelper.selectContent("GET_USERINFO", "SUCCESS", "SDK");

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        // A missing mobile number, an empty string, or the literal text "null" all
                        // send the user to the phone update screen, which broadcasts the login
                        // success as it ends.
                        if (!data.has("mobile") || "null".equals(data.getString("mobile")) || TextUtils.isEmpty(data.getString("mobile"))) {
                            openUpdatePhoneActivity(UserInfo.fromJson(response), user);
                        } else {
                            Intent intent = new Intent("com.scoin.login.success");
                            Bundle extras = new Bundle();
                            extras.putParcelable("com.valraren.gamesdk.user", user);
                            intent.putExtras(extras);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A failed profile request still broadcasts login success with the saved session, so the login
     * is not blocked by it.
     */
    private Response.ErrorListener newUserInfoErrorListener(final ScoinSession user) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", "");
                }
                Intent intent = new Intent("com.scoin.login.success");
                Bundle extras = new Bundle();
                extras.putParcelable("com.valraren.gamesdk.user", user);
                intent.putExtras(extras);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        };
    }

    private Response.Listener<JSONObject> newUpdateCheckListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Acts only when status is true and update.version is present. For a newer version,
            // "normal_update" is offered only when shouldShowUpdateDialog allows it,
            // "force_update" is always offered, and any other type is ignored. For example,
            // version "12" against an installed versionCode of 11 is offered.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        GoogleAnalyticHelper.trackEvent("CHECK_UPDATE", "SUCCESS", "");
                        FirebaseHelper.selectContent("CHECK_UPDATE", "SUCCESS", "");
                        if (response.getBoolean("status")) {
                            JSONObject data = response.getJSONObject("update");
                            if (data.has("version")) {
                                int newVer = Integer.parseInt(data.getString("version"));
                                int oldVer = SdkHelper.getVersionCode(activity);
                                // Versions are compared as integers against the installed
                                // versionCode. A "version" value that is not numeric throws
                                // NumberFormatException, which is caught below, so no update is
                                // offered.
                                if (newVer > oldVer) {
                                    final UpdateInfo updateInfo = UpdateInfo.parseUpdateInfo(data);
                                    if (TextUtils.equals(updateInfo.getType(), "normal_update")) {
                                        if (shouldShowUpdateDialog()) {
                                            showUpdateDialog(updateInfo);
                                        }
                                    } else if (TextUtils.equals(updateInfo.getType(), "force_update")) {
                                        showUpdateDialog(updateInfo);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener newUpdateCheckErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("CHECK_UPDATE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("CHECK_UPDATE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("CHECK_UPDATE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("CHECK_UPDATE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Returns false while the never-show preference is set. Otherwise the stored date string,
     * fetched with today's "dd-MM-yyyy" string passed in, is parsed to midnight of that day and
     * compared with now. If now is on or after it and the shown flag is unset, the flag and
     * today's date are stored and true is returned. Once the flag is set, later calls return false
     * until something clears it. Parse errors return false.
     */
    private boolean shouldShowUpdateDialog() {
        boolean show = false;
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String today = formatter.format(now);
        String last = sessionStore.getDate(today);
        boolean shown = sessionStore.isShowUpdate();
        boolean neverShow = sessionStore.isNeverShowUpdate();
        if (!neverShow) {
            try {
                if (now.compareTo(formatter.parse(last)) >= 0 && !shown) {
                    sessionStore.setShowUpdate(true);
                    sessionStore.setDate(today);
                    show = true;
                }
            } catch (Exception ignored) {
            }
        }
        return show;
    }

    /**
     * Play Store links, meaning those starting with "market" or containing play.google.com, open
     * through ACTION_VIEW. If no app can handle them, the error is printed. Any other URL is
     * downloaded by DownloadTask, which reports to onDownloadComplete or onDownloadError here.
     * Every button of the dialog runs the same action.
     */
    private void showUpdateDialog(final UpdateInfo updateInfo) {
        DialogHelper.showMessageDialog(activity, "Thông báo",
                "Có cập nhật phiên bản mới",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = updateInfo.getInstallUrl();
                        if (url.startsWith("market") || url.contains("play.google.com")) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            DownloadTask downloadTask = new DownloadTask(activity);
                            downloadTask.setDownloadListener(ScoinGameSDK.this);
                            downloadTask.execute(url);
                        }
                    }
                });
    }

    private Response.Listener<JSONObject> newLogoutListener(final boolean isShowDialog, final Context context) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Success is the string "1" in _code. It clears the session, opens the login screen
            // only when isShowDialog is set, and always broadcasts logout. Any other code shows
            // the server message as a toast and keeps the session. A missing _code or message
            // throws JSONException, which is printed.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if ("1".equals(response.getString("_code"))) {
                        GoogleAnalyticHelper.trackEvent("LOGOUT", "SUCCESS", "");
                        FirebaseHelper.selectContent("LOGOUT", "SUCCESS", "");

                        Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG).show();
                        sessionStore.clearSession();
                        if (isShowDialog) {
                            Intent loginIntent = new Intent(context, AuthenActivity.class);
                            Bundle extras = new Bundle();
                            if (appConfig != null)
                                extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) appConfig.getLoginMethods());
                            if (appConfig != null && !TextUtils.isEmpty(appConfig.getAppStatus())) {
                                extras.putString("com.valraren.gamesdk.app.status", appConfig.getAppStatus());
                            }
                            loginIntent.putExtras(extras);
                            context.startActivity(loginIntent);

                        }
                        Intent intent = new Intent("com.scoin.logout.success");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A network failure is handled as a local logout. The session is cleared, the login screen
     * always opens whatever isShowLogin asked for, and logout is broadcast.
     */
    private Response.ErrorListener newLogoutErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("LOG_OUT", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("LOG_OUT", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("LOG_OUT", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("LOG_OUT", "CONNECTION_ERROR", "");
                }
                sessionStore.clearSession();
                Intent loginIntent = new Intent(activity, AuthenActivity.class);
                Bundle extras = new Bundle();
                if (appConfig != null)
                    extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) appConfig.getLoginMethods());
                if (appConfig != null && !TextUtils.isEmpty(appConfig.getAppStatus())) {
                    extras.putString("com.valraren.gamesdk.app.status", appConfig.getAppStatus());
                }
                loginIntent.putExtras(extras);
                activity.startActivity(loginIntent);

                Intent intent = new Intent("com.scoin.logout.success");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        };
    }

    @Override
    public void onClick(FloatButton chatHead) {
        handleFloatButtonClick();
    }

    /**
     * With no token, a tap runs the device check, which either logs the user in or opens the login
     * screen. With a token, it opens FloatActivity.
     */
    private void handleFloatButtonClick() {
        String token = sessionStore.getAccessToken();

        GoogleAnalyticHelper.trackEvent("FLOAT_BUTTON", "CLICK", "");

        if (TextUtils.isEmpty(token)) {
            this.apiClient.checkDevice(newCheckDeviceListener(), newCheckDeviceErrorListener());
        } else {
            Intent intent = new Intent(activity, FloatActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Enabling always removes any existing button before adding a new one, so repeated config
     * loads do not stack overlays. Disabling removes the button only when both references exist.
     * Exceptions from removeView, such as for a view that is not attached, are ignored.
     */
    private void setSdkButtonEnabled(boolean sdkButtonEnabled) {
        this.sdkButtonEnabled = sdkButtonEnabled;

        if (this.sdkButtonEnabled) {
            if (floatButton != null && windowManager != null) {
                try {
                    windowManager.removeView(floatButton);
                } catch (Exception ex) {

                }
            }
            floatButton = null;
            windowManager = null;
            addSDKButton();
        } else {
            if (floatButton != null && windowManager != null) {
                try {
                    windowManager.removeView(floatButton);
                } catch (Exception ex) {

                }
                floatButton = null;
                windowManager = null;
            }
        }
    }

    /**
     * Does nothing for a null user. It uses the Activity passed in, not the one from init, and
     * fills welcome_back_msg with the user name.
     */
    public void showWelcomMessage(ScoinSession user, Activity activity) {
        if (user != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loginMsgLayout = inflater.inflate(R.layout.login_msg, null);
            TextView welcomeMsg = ((TextView) loginMsgLayout.findViewById(R.id.message));
            welcomeMsg.setText(String.format(activity.getString(R.string.welcome_back_msg), user.userName));

            WelcomePopup welcomePopup = WelcomePopup.create(activity, loginMsgLayout);
            welcomePopup.show();
        }
    }

    /**
     * Touch, drag and view-destroy events from the button need no handling here.
     */
    @Override
    public void onTouch(FloatButton chatHead) {

    }

    @Override
    public void onDragging(FloatButton chatHead) {

    }

    @Override
    public void onStopDrag(FloatButton chatHead) {

    }

    @Override
    public void onDestoryView(FloatButton chatHead) {

    }

    @Override
    public void onDownloadComplete(String filePath) {
        if (!isSignedLikeInstalledApp(filePath)) {
            onDownloadError();
            return;
        }
        SdkHelper.installApk(activity, filePath);
        if (floatButton != null && windowManager != null) {
            try {
                windowManager.removeView(floatButton);
            } catch (Exception ex) {

            }
            floatButton = null;
            windowManager = null;
        }
        activity.finish();
    }

    @Override
    public void onDownloadError() {
        MessageHelper.showMessage(activity, "Lỗi tải bản cập nhật");
    }

    /**
     * Accepts the archive only when it has the host's package name and at least one signature, and
     * its signature array equals the installed app's. Arrays.equals compares the arrays element by
     * element in order. Any exception returns false.
     */
    private boolean isSignedLikeInstalledApp(String filePath) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !TextUtils.equals(activity.getPackageName(), archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands both the profile and the session to UpdatePhoneActivity, which needs the session to
     * finish the login once the phone number has been updated.
     */
    private void openUpdatePhoneActivity(UserInfo user, ScoinSession session) {
        Intent intent = new Intent(activity, UpdatePhoneActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("com.valraren.gamesdk.user", user);
        extras.putParcelable("com.valraren.gamesdk.session", session);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    /**
     * Removes the floating button from the window and clears both references. A second call does
     * nothing because the fields are then null.
     */
    public void end() {
        if (floatButton != null && windowManager != null) {
            try {
                windowManager.removeView(floatButton);
            } catch (Exception ex) {

            }
            floatButton = null;
            windowManager = null;
        }
    }

    /**
     * GCM registration of the device.
     */
    private GoogleCloudMessaging gcm;
    private String registrationId;

    /**
     * Registration runs only when Play Services is available and no valid registration id is
     * stored, either because none exists or because the app version has changed.
     */
    private void registerGcmIfNeeded(String userName, String userId) {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (SdkHelper.isGooglePlayServicesAvailable(activity)) {
            gcm = GoogleCloudMessaging.getInstance(activity);
            if (TextUtils.isEmpty(getStoredRegistrationId(activity))) {
                registerGcmInBackground(userName, userId);
            }
        } else {
            Log.i(logTag, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Also sets the registrationId field as a side effect. A stored id is returned only when it
     * was saved under the current versionCode; for example, an id saved at version 7 reads as ""
     * once the app is at version 8.
     */
    private String getStoredRegistrationId(Context context) {
        registrationId = sessionStore.getGmcId();
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(logTag, "Registration not found.");
            return "";
        }
        // A registration saved under another app version is treated as missing.
        int currentVersion = SdkHelper.getVersionCode(context);
        int registeredVersion = sessionStore.getGmcAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(logTag, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * gcm.register blocks, so it runs on a background thread. The params array carries userName
     * then userId. The id is sent to the server and then saved whatever the server answers. On
     * IOException nothing is saved, so the next login tries again.
     */
    private void registerGcmInBackground(final String userName, final String userId) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return sendRegistration((String[]) params);
            }

            protected String sendRegistration(String... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity);
                    }
                    registrationId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + registrationId;
                    logger.info(logTag, msg);
                    sendRegistrationId(registrationId, params[0], params[1]);
                    // Persist the regID - no need to register again.
                    saveRegistrationId(activity, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(new String[]{userName, userId});
    }

    /**
     * Sends the registration ID with the user's name and id to the server.
     */
    private void sendRegistrationId(String regId, String userName, String userId) {
        this.apiClient.sendDeviceContent(regId, userName, userId, newGcmRegisterListener(), newGcmRegisterErrorListener());
    }

    private Response.Listener<JSONObject> newGcmRegisterListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // Success here depends only on error_code being 0. The outcome is tracked and nothing
            // else changes.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    int errorCode = response.getInt("error_code");
                    if (errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("REGISTER_GCM", "SUCCESS", "");
                        FirebaseHelper.selectContent("REGISTER_GCM", "SUCCESS", "");
                    } else {
                        GoogleAnalyticHelper.trackEvent("REGISTER_GCM", "ERROR", "");
                        FirebaseHelper.selectContent("REGISTER_GCM", "ERROR", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener newGcmRegisterErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("REGISTER_GCM", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("REGISTER_GCM", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("REGISTER_GCM", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("REGISTER_GCM", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Stores the registration ID and the app versionCode in the SDK preferences.
     */
    private void saveRegistrationId(Context context, String regId) {
        // The versionCode is stored next to the id, so getStoredRegistrationId can throw away the
        // id after an app update.
        int appVersion = SdkHelper.getVersionCode(context);
        Log.i(logTag, "Saving regId on app version " + appVersion);
        sessionStore.setGmcAppVersion(appVersion);
        sessionStore.setGmcId(regId);
    }

    /**
     * Recomputed from scratch on each notification response that has a non-empty list.
     */
    private int unreadNotificationCount = 0;
    /**
     * Does nothing while there is no floating button. The badge text is set 400 ms later. Counts
     * from 1 to 8 show the digit, and 9 or more shows "9+", so 12 becomes "9+". A count of 0
     * neither shows nor hides the badge.
     */
    private void updateBadge(final int count, FloatButton floatButton, Context context) {
        if (floatButton != null) {
            if (badgeView == null) {
                badgeView = new BadgeView(context, floatButton.getChatheadImageView());
                badgeView.setBadgeBackgroundColor(context.getResources().getColor(R.color.red));
                badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            }
            floatButton.setBadgeView(badgeView);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final AlphaAnimation anim = new AlphaAnimation(0.5F, 0.5F);

                anim.setDuration(0);
                anim.setFillAfter(true);

                badgeView.startAnimation(anim);
            } else {
                badgeView.setAlpha(badgeView.getAlpha() / 2);
            }
            badgeView.setBadgeMargin(SdkHelper.dpToPx(context, 5), SdkHelper.dpToPx(context, 1));
            if (count > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (count < 9) {
                            badgeView.setText(String.valueOf(count));
                        } else {
                            badgeView.setText("9+");
                        }
                        badgeView.show();
                    }
                }, 400);
            }
        }
    }

    private Response.Listener<JSONObject> newNotificationListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Only a positive Status and a non-empty list update the badge. An empty list leaves
            // the previous badge as it is.
            public void handleResponse(final JSONObject response) {
                Log.d(logTag, response.toString());
                try {
                    int status = response.getInt("Status");
                    if (status > 0) {
                        GoogleAnalyticHelper.trackEvent("GET_NOTIFICATION", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_NOTIFICATION", "SUCCESS", "");

                        List<NotificationModel> data = NotificationModel.getList(response);
                        if (data != null && data.size() > 0) {
                            unreadNotificationCount = 0;
                            for (NotificationModel model : data) {
                                if (!model.isRead) {
                                    unreadNotificationCount++;
                                }
                            }
                            updateBadge(unreadNotificationCount, floatButton, activity);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener newNotificationErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_NOTIFICATION", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_NOTIFICATION", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_NOTIFICATION", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_NOTIFICATION", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    private Response.Listener<JSONObject> newPurchaseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // optInt gives 0 when status is missing, and 0 counts as success. Each purchase is
            // logged to analytics. Then only the last item's productId is reported back to the
            // server. Any exception is printed and stops the remaining steps.
            public void handleResponse(final JSONObject response) {
                Log.d(logTag, response.toString());
                try {
                    int status = response.optInt("status");
                    if (status >= 0) {
                        AnalyticsHelper.sendEvent("GET_PURCHASE", "SUCCESS", "");

                        List<PurchaseModel> data = PurchaseModel.getList(response);
                        if (data != null && data.size() > 0) {
                            for (PurchaseModel model : data) {
                                AnalyticsHelper.logPurchaseEvent(model.productId, model.contentType, Double.valueOf(model.amount));
                            }

                            apiClient.notifyPurchase(logTag, sessionStore.getAccessToken(),
                                    data.get(data.size() - 1).productId, newSavePurchaseListener(), newSavePurchaseErrorListener());
                        }
                    } else {
                        AnalyticsHelper.sendEvent("GET_PURCHASE", "ERROR", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener newPurchaseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    AnalyticsHelper.sendEvent("GET_PURCHASE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    AnalyticsHelper.sendEvent("GET_PURCHASE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    private Response.Listener<JSONObject> newSavePurchaseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Only a non-negative Status is tracked. Other values, and a missing key, leave no
            // event.
            public void handleResponse(final JSONObject response) {
                Log.d(logTag, response.toString());
                try {
                    int status = response.getInt("Status");
                    if (status >= 0) {
                        AnalyticsHelper.sendEvent("SAVE_PURCHASE", "SUCCESS", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener newSavePurchaseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    AnalyticsHelper.sendEvent("SAVE_PURCHASE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    AnalyticsHelper.sendEvent("SAVE_PURCHASE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    private Response.Listener<JSONObject> newReferrerListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // The referrer is marked sent and cleared from storage only after Status has been
            // read. A response without Status throws first, so the referrer stays stored and is
            // sent again at the next config load. Any value of Status ends the retries.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag + "  REferrer", response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                try {
                    int status = response.getInt("Status");
                    sessionStore.setReferrerSent(true);
                    sessionStore.setReferrer("");
                    if (status > 0) {
                        if (sessionStore != null) {
                            GoogleAnalyticHelper.trackEvent("SEND_REFERRER", "SUCCESS", "");
                        }
                        FirebaseHelper.selectContent("SEND_REFERRER", "SUCCESS", "");
                    } else {
                        GoogleAnalyticHelper.trackEvent("SEND_REFERRER", "ERROR", "" + status);
                        FirebaseHelper.selectContent("SEND_REFERRER", "ERROR", "" + status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The sent flag is reset while the stored referrer is kept, so the next config load sends it
     * again.
     */
    private Response.ErrorListener newReferrerErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.info(logTag + "  REferrer", "ERRROR");
                if (sessionStore != null) {
                    sessionStore.setReferrerSent(false);
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("SEND_REFERRER", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("SEND_REFERRER", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("SEND_REFERRER", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("SEND_REFERRER", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Đoạn này các phương thức public của SDK
     */
    public String getAvatarLink() {
        // Returns an empty string until init has created the preferences and the API client.
        if (sessionStore != null && apiClient != null) {
            return apiClient.buildAvatarUrl(sessionStore.getUserId());
        }
        return "";
    }

    /**
     * The upload goes ahead whenever the SDK is initialised, even if the stored access token is
     * empty. Before init it shows the invalid-session toast instead.
     */
    public void uploadImage(String base64Image, final OnUploadImageListener callback) {
        if (sessionStore != null && apiClient != null) {
            this.apiClient.uploadImage(sessionStore.getAccessToken(), base64Image,
                    newUploadListener(callback),
                    newUploadErrorListener(callback));
        } else {
            Toast.makeText(activity, activity.getString(R.string.invalid_session), Toast.LENGTH_SHORT).show();
        }
    }

    private Response.Listener<JSONObject> newUploadListener(final OnUploadImageListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // Any response that reaches this listener counts as success. The caller gets the
            // top-level message, or an empty string when the response has none.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                GoogleAnalyticHelper.trackEvent("UPLOAD_IMAGE", "SUCCESS", "");
                FirebaseHelper.selectContent("UPLOAD_IMAGE", "SUCCESS", "");

                String message = response.optString("message");
                listener.onSuccess(message);
            }
        };
    }

    private Response.ErrorListener newUploadErrorListener(final OnUploadImageListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("UPLOAD_IMAGE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("UPLOAD_IMAGE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("UPLOAD_IMAGE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("UPLOAD_IMAGE", "CONNECTION_ERROR", "");
                }
                listener.onError();
            }
        };
    }

    /**
     * Uses the config endpoint, and its listener also rewrites the config cache.
     */
    public void getGameState(final OnGetGameStateListener callback) {
        if (sessionStore != null && apiClient != null) {
            this.apiClient.fetchAppConfig(newGameStateListener(callback), newGameStateErrorListener(callback));
        } else {
            Toast.makeText(activity, activity.getString(R.string.invalid_session), Toast.LENGTH_SHORT).show();
        }
    }

    private Response.Listener<JSONObject> newGameStateListener(final OnGetGameStateListener listener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }

            // The caller can get onSuccess twice: first with data.app_status when it exists, and
            // then always with the top-level message, or an empty string when there is none.
            public void handleResponse(final JSONObject response) {
                logger.info(logTag, response.toString());
                try {
                    if (!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                SdkHelper.writeEncryptedToFolder(response.toString(), activity.getPackageName(), "config.sdk");

                GoogleAnalyticHelper.trackEvent("GET_CONFIG", "SUCCESS", "");
                FirebaseHelper.selectContent("GET_CONFIG", "SUCCESS", "");

                if (response.has("data")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("app_status")) {
                            listener.onSuccess(data.getString("app_status"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String message = response.optString("message");
                listener.onSuccess(message);
            }
        };
    }

    private Response.ErrorListener newGameStateErrorListener(final OnGetGameStateListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", "");
                }
                listener.onError();
            }
        };
    }

    /**
     * These static methods forward to AnalyticsHelper, so games can log these events without
     * holding the instance.
     */
    public static void logStartUpdateResourceEvent(String userId, boolean success) {
        AnalyticsHelper.logStartUpdateResourceEvent(userId, success);
    }

    public static void logCompletedUpdateResourceEvent(String userId, boolean success) {
        AnalyticsHelper.logCompletedUpdateResourceEvent(userId, success);
    }

    public static void logStartTutorialEvent(String userId, boolean success) {
        AnalyticsHelper.logStartTutorialEvent(userId, success);
    }

    public static void logCompletedTutorialEvent(String userId, boolean success) {
        AnalyticsHelper.logCompletedTutorialEvent(userId, success);
    }

    public static void logInitiatedCheckoutEvent(String productId, String paymentType) {
        AnalyticsHelper.logInitiatedCheckoutEvent(productId, paymentType);
    }

    public static void logPurchaseEvent(String productId, String contentType, double purchaseAmount) {
        AnalyticsHelper.logPurchaseEvent(productId, contentType, purchaseAmount);
    }

    public static void logAchievedLevelEvent(String level) {
        AnalyticsHelper.logAchievedLevelEvent(level);
    }

    public static void logSpentCreditsEvent(String productId, String paymentType, double totalValue) {
        AnalyticsHelper.logSpentCreditsEvent(productId, paymentType, totalValue);
    }



}
