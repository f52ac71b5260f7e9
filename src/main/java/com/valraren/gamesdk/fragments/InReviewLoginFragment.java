/*
 * Runs a Google sign-in for the SDK's login screen. The Google button lists the device's Google
 * accounts and asks the AccountManager for an OAuth token for the chosen one. The token is used to
 * fetch the Google profile, and the profile is passed to the SDK server's Google login. A
 * successful login saves the session, increments a login counter and starts push registration in
 * the background. It then either broadcasts "com.scoin.login.success" and finishes the activity,
 * or, on some logins, checks the user's phone number and may open AddPhoneFragment. Each network
 * step has its own listener pair that closes the shared progress dialog and logs analytics events.
 */
package com.valraren.gamesdk.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.GoogleAccountInfo;
import com.valraren.gamesdk.models.LoginMode;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.util.AccountTypeConstants;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InReviewLoginFragment extends BaseFragment  implements View.OnClickListener {

    private ImageButton closeButton, googleButton;
    /**
     * Login method names taken from the "com.valraren.gamesdk.login.methods" argument by
     * readArguments; stays null when that argument is absent.
     */
    private ArrayList<String> loginMethods;
    
    private Bundle arguments;

    /**
     * Sender id passed to gcm.register when a new registration is needed.
     */
    private String senderId = "YOUR_GCM_SENDER_ID";
    private GoogleCloudMessaging gcm;
    /**
     * Last GCM registration id, read from config in getRegistrationId or returned by gcm.register;
     * it is written both on the UI thread and on the background task's thread.
     */
    private String registrationId;

    private AccountManager accountManager;
    /**
     * OAuth token from the AccountManager, appended to the Google userinfo URL for the profile
     * request.
     */
    private String authToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inreview_login, container, false);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        googleButton = (ImageButton) rootView.findViewById(R.id.btn_gg);
        // The Google button is made visible unconditionally, whatever loginMethods holds.
        googleButton.setVisibility(View.VISIBLE);
        googleButton.setOnClickListener(this);

        if (loginMethods != null) {

        }

        closeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void trackScreen() {
        // Besides labelling the progress text as logging in, this reads the fragment arguments and
        // creates the AccountManager. onClick uses accountManager, so this must have run before
        // the Google button is pressed.
        TextView progressTextView = (TextView) progressView.findViewById(R.id.progress_dialog_msg);
        progressTextView.setText(context.getString(R.string.logging_in));
        readArguments();

        accountManager = AccountManager.get(context);
    }

    /**
     * Copies getArguments into arguments and takes the method list only when its key is present;
     * with no arguments both fields keep their previous values.
     */
    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.login.methods")) {
                loginMethods = arguments.getStringArrayList("com.valraren.gamesdk.login.methods");
            }
        }
    }

    @Override
    protected void setupScreen() {
        GoogleAnalyticHelper.trackScreen("INREVIEW_LOGIN");
        FirebaseHelper.trackScreen(getActivity(), "INREVIEW_LOGIN");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_gg) {
            GoogleAnalyticHelper.trackEvent("LOGIN_GG", "START", "");
            FirebaseHelper.selectContent("LOGIN_GG", "START", "");

            // The names array is built from accounts, so dialog row which maps to accounts[which];
            // accounts is final so the dialog listener can index it.
            final Account accounts[] = SdkHelper.getGoogleAccounts(accountManager);
            String accountNames[] = SdkHelper.getAccountNames(accounts);
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(context.getString(R.string.title_gg_dialog));
            ad.setItems(accountNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Progress is shown before the token request, which completes later in
                    // AuthTokenCallback. The callback is posted to a Handler created here on the
                    // click's thread, the UI thread.
                    showProgress("", true);
                    Bundle options = new Bundle();
                    // The scope string asks for Google profile and email access; passing
                    // getActivity() gives the AccountManager an activity for any prompt it needs
                    // to show.
                    accountManager.getAuthToken(accounts[which],
                            "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                            options, getActivity(), new AuthTokenCallback(), new Handler());
                }
            });
            ad.show();
        } else if (id == R.id.btn_close) {
            // Closing finishes the host activity without sending any login broadcast.
            getActivity().finish();
        }
    }

    /**
     * Handles the SDK server's reply to loginWithGoogle, which createUserInfoResponseListener
     * sends after the Google profile arrives.
     */
    private Response.Listener<JSONObject> createLoginResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                this.handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.info(tag, response.toString());

                // The cast assumes context is the host Activity; the isFinishing check keeps the
                // dialog from being dismissed while its activity is being torn down.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // Success needs both status true and error_code 0; for example, status true
                    // with error_code 3 goes to the error dialog.
                    if (status && errorCode == 0) { // Success
                        GoogleAnalyticHelper.trackEvent("LOGIN", "SUCCESS", "");
                        FirebaseHelper.selectContent("LOGIN", "SUCCESS", "");

                        // If fromJson returns null, nothing more happens: the dialog is already
                        // closed, no broadcast is sent and the activity stays open.
                        ScoinSession session = ScoinSession.fromJson(response);
                        if (session != null) {
                            config.saveSession(session);
                            // The counter is incremented before the interval check below, so the
                            // first login is tested as count 1.
                            config.setLoginCount(config.getLoginCount() + 1); // Update login counter
                            registerGcmIfNeeded(session.userName, session.userId);

                            // The phone check runs when the new count is a multiple of
                            // ADD_PHONE_LOGIN_INTERVAL and accountType is 0. With an interval of
                            // 5, logins 5, 10 and 15 qualify; any other count or account type goes
                            // straight to the success broadcast.
                            if (config.getLoginCount() % AccountTypeConstants.ADD_PHONE_LOGIN_INTERVAL == 0 && session.accountType == 0) {
                                showProgress("", false);
                                requestManager.getUserInfo(tag, config.getAccessToken(),
                                        createSessionUserInfoListener(session), createSessionUserInfoErrorListener(session));
                            } else {
                                // Receivers of the local "com.scoin.login.success" broadcast get
                                // the session under "com.valraren.gamesdk.user"; the activity
                                // finishes only after sending it.
                                Intent intent = new Intent("com.scoin.login.success");
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("com.valraren.gamesdk.user", session);
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                if (context != null && !((Activity) context).isFinishing()) {
                                    ((Activity) context).finish();
                                }
                            }
                        }
                    } else { // Get error message
                        // getString throws JSONException when "message" is missing, so in that
                        // case the error dialog is skipped and the exception is only printed.
                        String msg = response.getString("message");

                        GoogleAnalyticHelper.trackEvent("LOGIN", "ERROR", msg);
                        FirebaseHelper.selectContent("LOGIN", "ERROR", msg);

                        DialogHelper.showMessageDialog(
                                context,
                                context.getResources().getString(R.string.title_login_err),
                                msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                } catch (JSONException e) {
                    // A reply missing "status" or "error_code" ends here; the progress dialog is
                    // already closed and the user sees no message.
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Handles a network failure of the login call: it closes progress, logs the error text when
     * there is any and shows the maintenance message.
     */
    private Response.ErrorListener createLoginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("LOGIN", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("LOGIN", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("LOGIN", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("LOGIN", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Replaces R.id.container with AddPhoneFragment, passing LoginMode.LOGIN and the session.
     * addToBackStack lets Back return to this fragment.
     */
    private void showAddPhoneFragment(ScoinSession session) {
        Fragment fragment = new AddPhoneFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.valraren.gamesdk.update_type", LoginMode.LOGIN);
        bundle.putParcelable("com.valraren.gamesdk.user", session);
        fragment.setArguments(bundle);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // User info
    private Response.Listener<JSONObject> createUserInfoResponseListener() {
        // Handles the Google profile reply requested in AuthTokenCallback and turns it into the
        // SDK login call.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                this.handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                GoogleAccountInfo accountInfo = GoogleAccountInfo.fromJson(response);
                // The dialog is dismissed before loginWithGoogle starts, so the login request runs
                // without progress. A null parse ends the flow with nothing shown.
                if (accountInfo != null) {
                    requestManager.loginWithGoogle(tag, accountInfo.googleId, accountInfo.email, accountInfo.fullName, accountInfo.avatarUrl, createLoginResponseListener(), createLoginErrorListener());
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG", "START", "");
                }
            }
        };
    }

    /**
     * A failed profile fetch only closes progress and logs analytics; unlike the login error
     * listener, it shows the user no message.
     */
    private Response.ErrorListener createUserInfoErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("LOGIN_GG_API", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("LOGIN_GG_API", "CONNECTION_ERROR", "");
                }
            }
        };
    }


    /**
     * Used after a successful login that hits the phone-check interval; the session is captured so
     * every branch can forward it.
     */
    private Response.Listener<JSONObject> createSessionUserInfoListener(final ScoinSession session) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                this.handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.info(tag, response.toString());

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                GoogleAnalyticHelper.trackEvent("GET_USERINFO", "SUCCESS", "LOGIN");
                FirebaseHelper.selectContent("GET_USERINFO", "SUCCESS", "LOGIN");

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) { // Success
                        JSONObject data = response.getJSONObject("data");
                        // The phone counts as missing when the key is absent, holds the literal
                        // text "null" or is empty; only a present number finishes the login
                        // directly.
                        if (!data.has("mobile") || "null".equals(data.getString("mobile")) || TextUtils.isEmpty(data.getString("mobile"))) {
                            showAddPhoneFragment(session);
                        } else {
                            Intent intent = new Intent("com.scoin.login.success");
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("com.valraren.gamesdk.user", session);

                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            getActivity().finish();
                        }
                    } else {
                        // A non-success reply still completes the login as a success. The session
                        // goes under the same key, via putExtra instead of a Bundle.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.scoin.login.success").putExtra("com.valraren.gamesdk.user", session));
                        getActivity().finish();
                    }

                } catch (JSONException e1) {
                    // A JSONException, for example from a reply without "data", leaves the
                    // activity open with no broadcast.
                    e1.printStackTrace();
                }
            }
        };
    }

    /**
     * On a network failure of the phone check, the login is still completed: the session is
     * broadcast and the activity finished.
     */
    private Response.ErrorListener createSessionUserInfoErrorListener(final ScoinSession session) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_USERINFO", "CONNECTION_ERROR", "");
                }
                Intent intent = new Intent("com.scoin.login.success");
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.valraren.gamesdk.user", session);

                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                getActivity().finish();
            }
        };
    }

    /**
     * Receives the AccountManager result on the Handler given in onClick; the result is either a
     * consent Intent or a token.
     */
    private class AuthTokenCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            Bundle bundle;
            try {
                bundle = result.getResult();
                // When the account needs the user's approval, the bundle carries KEY_INTENT
                // instead of a token.
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // The result comes back to onActivityResult under request code 18.
                    startActivityForResult(intent, 18);
                } else {
                    // getResult on the completed future returns the same result bundle again.
                    bundle = result.getResult();
                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is appended to SdkHelper's userinfo URL, and the reply goes to
                    // createUserInfoResponseListener.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                            SdkHelper.getGoogleUserinfoUrl(context) + authToken, null,
                            createUserInfoResponseListener(), createUserInfoErrorListener());
                    VolleySingleton.getRequestQueue().add(request);
                }
            } catch (OperationCanceledException e) {
                // On cancel the progress dialog closes; an authenticator or I/O failure also
                // shows the maintenance message.
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (AuthenticatorException | IOException e) {
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }

        }
    }

    /**
     * Back from the account's consent screen (request code 18): the progress dialog is closed so
     * the Google button can be pressed again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes pass through untouched; after code 18 no token is requested again
        // until the button is pressed.
        if (requestCode == 18 && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // GCM

    private void registerGcmIfNeeded(final String userName, final String userId) {
        // Registration happens only when Play Services is available and no id is stored for the
        // current app version.
        if (SdkHelper.isGooglePlayServicesAvailable(context)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            // Besides returning the stored id, getRegistrationId also overwrites the
            // registrationId field.
            if (TextUtils.isEmpty(this.getRegistrationId(context))) {
                registerInBackground(userName, userId);
            }
        } else {
            Log.i(tag, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns the stored id, or "" when none is stored or it was saved under another version code.
     * For example, stored version 12 against current 13 gives "", forcing a new registration.
     */
    private String getRegistrationId(Context context) {
        registrationId = config.getGmcId();
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(tag, "Registration not found.");

            return "";
        }
        // A registration stored under another app version is treated as missing.
        int registeredVersion = config.getGmcAppVersion();
        int currentVersion = SdkHelper.getVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i(tag, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Sends the registration ID to the server and stores it with the app
     * versionCode in the config.
     */
    private void registerInBackground(final String userName, final String userId) {
        // The task's params are userName and userId in that order, read back as params[0] and
        // params[1].
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // gcm.register blocks on network I/O, which is why it runs inside
                    // doInBackground.
                    registrationId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + registrationId;

                    // The id is sent to the server and stored without waiting for the reply. An
                    // IOException from register skips both, so no id is saved and the next login
                    // tries again.
                    sendGcmRegistration(registrationId, params[0], params[1]);
                    storeRegistrationId(context, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(userName, userId);
    }

    private void sendGcmRegistration(final String regId, final String userName, final String userId) {
        requestManager.sendDeviceContent(regId, userName, userId, createGcmRegisterListener(), createGcmRegisterErrorListener());
    }

    /**
     * Checks only error_code, not status; the outcome is only logged to analytics.
     */
    private Response.Listener<JSONObject> createGcmRegisterListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                this.handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.info(tag, response.toString());
                try {
                    int errorCode = response.getInt("error_code");
                    if (errorCode == 0) { // Success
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

    private Response.ErrorListener createGcmRegisterErrorListener() {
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
     * Saving the app version with the id lets getRegistrationId treat the id as stale after an app
     * update.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = SdkHelper.getVersionCode(context);
        Log.i(tag, "Saving regId on app version " + appVersion);

        config.setGmcAppVersion(appVersion);
        config.setGmcId(regId);
    }

}
