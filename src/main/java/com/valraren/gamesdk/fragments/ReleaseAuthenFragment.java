package com.valraren.gamesdk.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen of AuthenActivity. It offers the login methods given under
 * "com.valraren.gamesdk.login.methods" (LOGIN_SCOIN when none are given): user name and password,
 * the Google account of the device (LOGIN_GG) and the web login (LOGIN_CHANNEL). A login saves the
 * session, broadcasts "com.scoin.login.success" with it and closes the activity.
 */
public class ReleaseAuthenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Values matched against the "com.valraren.gamesdk.login.methods" argument list. Each one
     * shows only its own part of the screen, so a value outside these three shows nothing.
     */
    public static final String LOGIN_SCOIN = "LOGIN_SCOIN";
    public static final String LOGIN_GOOGLE = "LOGIN_GG";
    public static final String LOGIN_CHANNEL = "LOGIN_CHANNEL";

    /**
     * onRequestPermissionsResult and onActivityResult act only on these two codes. Results with
     * any other code pass through untouched.
     */
    private static final int REQUEST_ACCOUNTS_PERMISSION = 108;
    private static final int REQUEST_GOOGLE_CONSENT = 18;

    private ScoinEditText usernameInput, passwordInput;
    private ScoinButton loginButton, googleButton, channelButton;
    private ScoinTextView forgotPasswordText;
    private ImageButton closeButton;
    private View scoinLoginLayout;

    private ValidatorGroup validators;
    private ArrayList<String> loginMethods;

    private AccountManager accountManager;
    private Account googleAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_release_authen, container, false);
        scoinLoginLayout = rootView.findViewById(R.id.ll_login_scoin);
        usernameInput = (ScoinEditText) rootView.findViewById(R.id.edt_username);
        passwordInput = (ScoinEditText) rootView.findViewById(R.id.edt_password);
        loginButton = (ScoinButton) rootView.findViewById(R.id.btn_login);
        forgotPasswordText = (ScoinTextView) rootView.findViewById(R.id.tv_forgot_pw);
        googleButton = (ScoinButton) rootView.findViewById(R.id.btn_login_gg);
        channelButton = (ScoinButton) rootView.findViewById(R.id.btn_login_channel);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        loginButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        channelButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        loginMethods = null;
        if (getArguments() != null) {
            loginMethods = getArguments().getStringArrayList("com.valraren.gamesdk.login.methods");
        }
        // An absent or empty list falls back to LOGIN_SCOIN alone, so the user name and password
        // form is still shown.
        if (loginMethods == null || loginMethods.isEmpty()) {
            loginMethods = new ArrayList<String>();
            loginMethods.add(LOGIN_SCOIN);
        }
        // Visibility depends only on whether each value is in the list, so order and duplicates
        // make no difference.
        scoinLoginLayout.setVisibility(loginMethods.contains(LOGIN_SCOIN) ? View.VISIBLE : View.GONE);
        googleButton.setVisibility(loginMethods.contains(LOGIN_GOOGLE) ? View.VISIBLE : View.GONE);
        channelButton.setVisibility(loginMethods.contains(LOGIN_CHANNEL) ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    protected void trackScreen() {
        ((TextView) progressView.findViewById(R.id.progress_dialog_msg)).setText(context.getString(R.string.logging_in));
        GoogleAnalyticHelper.trackScreen("LOGIN");
        FirebaseHelper.trackScreen(getActivity(), "LOGIN");
    }

    @Override
    protected void setupScreen() {
        // accountManager and validators are created here. onClick and chooseGoogleAccount use them
        // without a null check, so this has to run before any click is handled.
        accountManager = AccountManager.get(context);
        validators = new ValidatorGroup();
        TextViewValidator usernameValidator = new TextViewValidator(usernameInput);
        usernameValidator.addRule(new EmptyRule(context));
        validators.addValidator(usernameValidator);
        TextViewValidator passwordValidator = new TextViewValidator(passwordInput);
        passwordValidator.addRule(new EmptyRule(context));
        validators.addValidator(passwordValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            if (validators.isValid()) {
                GoogleAnalyticHelper.trackEvent("LOGIN", "START", "");
                FirebaseHelper.selectContent("LOGIN", "START", "");
                showProgress(context.getString(R.string.logging_in), true);
                // The user name is trimmed, but the password is sent exactly as typed, so spaces
                // around a password stay part of it.
                requestManager.login(tag, usernameInput.getText().toString().trim(),
                        passwordInput.getText().toString(), createLoginListener(), createLoginErrorListener());
            }
        } else if (id == R.id.tv_forgot_pw) {
            showFragment(new ForgotPasswordFragment(), null);
        } else if (id == R.id.btn_login_gg) {
            GoogleAnalyticHelper.trackEvent("LOGIN_GG", "START", "");
            FirebaseHelper.selectContent("LOGIN_GG", "START", "");
            // Without the permission the system asks for it; AuthenActivity hands the answer back
            // to onRequestPermissionsResult.
            if (SdkHelper.hasAccountsPermission(getActivity())) {
                chooseGoogleAccount();
            }
        } else if (id == R.id.btn_login_channel) {
            // The channel screen receives this fragment's own arguments, including the login
            // method list.
            showFragment(new VtcIdFragment(), getArguments());
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the permission request is interrupted, and that case is
        // handled like a refusal.
        if (requestCode == REQUEST_ACCOUNTS_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseGoogleAccount();
            } else {
                MessageHelper.showMessage(context, context.getString(R.string.sa_need_accounts_permission));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_CONSENT) {
            // googleAccount is the account picked in the dialog. When it is null or the user
            // declined, the progress opened by the pick is closed and nothing else happens.
            if (resultCode == Activity.RESULT_OK && googleAccount != null) {
                requestGoogleToken();
            } else {
                dismissProgress();
            }
        }
    }

    /**
     * Replaces the whole container and keeps this screen on the back stack, so Back returns to the
     * login screen. args may be null, as for the forgot-password screen.
     */
    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void dismissProgress() {
        // The cast needs context to be an Activity, otherwise it throws ClassCastException. The
        // dismiss is skipped when the dialog was never created, is not showing, or the activity is
        // finishing.
        if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void chooseGoogleAccount() {
        // With no Google account on the device the list is empty and the dialog shows only its
        // title, so the login cannot go further from here.
        final Account[] accounts = SdkHelper.getGoogleAccounts(accountManager);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_gg_dialog));
        builder.setItems(SdkHelper.getAccountNames(accounts), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                googleAccount = accounts[which];
                showProgress(context.getString(R.string.logging_in), true);
                requestGoogleToken();
            }
        });
        builder.show();
    }

    private void requestGoogleToken() {
        // The scope string is "oauth2:" followed by space-separated scope URLs. The callback runs
        // on a Handler of the calling thread, which is the main thread here because this is called
        // from a dialog click or from onActivityResult.
        accountManager.getAuthToken(googleAccount,
                "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                new Bundle(), getActivity(), new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> result) {
                        try {
                            // getResult throws when the request was cancelled or failed. Every
                            // such exception lands in the catch below, which closes the progress
                            // and shows the maintenance message.
                            Bundle bundle = result.getResult();
                            Intent consent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                            if (consent != null) {
                                // The token is asked for again once the user has agreed.
                                startActivityForResult(consent, REQUEST_GOOGLE_CONSENT);
                                return;
                            }
                            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                                    SdkHelper.getGoogleUserinfoUrl(context) + token, null,
                                    createGoogleProfileListener(), createGoogleProfileErrorListener());
                            VolleySingleton.getRequestQueue().add(request);
                        } catch (Exception e) {
                            dismissProgress();
                            MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
                        }
                    }
                }, new Handler());
    }

    private Response.Listener<JSONObject> createGoogleProfileListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                GoogleAccountInfo accountInfo = GoogleAccountInfo.fromJson(response);
                // A profile that fromJson cannot read is handled like a failed call, but no
                // tracking event is sent.
                if (accountInfo != null) {
                    requestManager.loginWithGoogle(tag, accountInfo.googleId, accountInfo.email, accountInfo.fullName,
                            accountInfo.avatarUrl, createLoginListener(), createLoginErrorListener());
                } else {
                    dismissProgress();
                    MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
                }
            }
        };
    }

    private Response.ErrorListener createGoogleProfileErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                // The error or its message may be null, and the event is then tracked with an
                // empty label.
                GoogleAnalyticHelper.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", error != null && error.getMessage() != null ? error.getMessage() : "");
                FirebaseHelper.selectContent("LOGIN_GG_API", "CONNECTION_ERROR", error != null && error.getMessage() != null ? error.getMessage() : "");
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Answer of the user name / password and Google logins: a session is stored only when status
     * is true and error_code is 0; otherwise the server message is shown.
     */
    private Response.Listener<JSONObject> createLoginListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.info(tag, response.toString());
                // The progress is closed before parsing. A malformed answer therefore ends in a
                // JSONException that only prints a stack trace, leaving the screen idle with no
                // message.
                dismissProgress();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // When fromJson yields no session, the answer is handled as a failure and the
                    // server message is shown.
                    ScoinSession session = status && errorCode == 0 ? ScoinSession.fromJson(response) : null;
                    if (session != null) {
                        GoogleAnalyticHelper.trackEvent("LOGIN", "SUCCESS", "");
                        FirebaseHelper.selectContent("LOGIN", "SUCCESS", "");
                        config.saveSession(session);
                        // The count is raised before the check below, so the count includes the
                        // login in progress. With an interval of 5 the phone lookup runs on logins
                        // 5, 10, 15 and so on. Google logins raise the count too, but only
                        // accountType 0 triggers the lookup.
                        config.setLoginCount(config.getLoginCount() + 1);
                        // Every ADD_PHONE_LOGIN_INTERVAL-th login of a Scoin account checks that a
                        // phone number is set, as the in-review login does.
                        if (config.getLoginCount() % AccountTypeConstants.ADD_PHONE_LOGIN_INTERVAL == 0 && session.accountType == 0) {
                            showProgress("", false);
                            // The session is already saved at this point, and even a failed lookup
                            // still finishes the login through createUserInfoErrorListener.
                            requestManager.getUserInfo(tag, config.getAccessToken(),
                                    createUserInfoListener(session), createUserInfoErrorListener(session));
                        } else {
                            finishWithSession(session);
                        }
                    } else {
                        String msg = response.optString("message");
                        GoogleAnalyticHelper.trackEvent("LOGIN", "ERROR", msg);
                        FirebaseHelper.selectContent("LOGIN", "ERROR", msg);
                        // optString gives an empty text when the server sends no message, and the
                        // dialog shows that empty text as is.
                        DialogHelper.showMessageDialog(context, context.getString(R.string.title_login_err), msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createLoginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                GoogleAnalyticHelper.trackEvent("LOGIN", "CONNECTION_ERROR", error != null && error.getMessage() != null ? error.getMessage() : "");
                FirebaseHelper.selectContent("LOGIN", "CONNECTION_ERROR", error != null && error.getMessage() != null ? error.getMessage() : "");
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    private Response.Listener<JSONObject> createUserInfoListener(final ScoinSession session) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgress();
                JSONObject data = response.optJSONObject("data");
                // org.json's optString turns a JSON null into the text "null", which is why that
                // text also counts as no phone number below.
                String mobile = data != null ? data.optString("mobile") : "";
                // A failed answer or one without error_code (optInt falls back to -1) finishes the
                // login instead of asking for a phone number.
                if (response.optBoolean("status") && response.optInt("error_code", -1) == 0
                        && (TextUtils.isEmpty(mobile) || "null".equals(mobile))) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.valraren.gamesdk.update_type", LoginMode.LOGIN);
                    // AddPhoneFragment receives the session under the same user key that the
                    // success broadcast uses.
                    bundle.putParcelable("com.valraren.gamesdk.user", session);
                    showFragment(new AddPhoneFragment(), bundle);
                } else {
                    finishWithSession(session);
                }
            }
        };
    }

    private Response.ErrorListener createUserInfoErrorListener(final ScoinSession session) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                // A failed lookup never blocks the login. The saved session is delivered as if a
                // phone number were set.
                finishWithSession(session);
            }
        };
    }

    private void finishWithSession(ScoinSession session) {
        // LocalBroadcastManager delivers only inside this app's process. The broadcast goes out
        // before the activity is closed.
        Intent intent = new Intent("com.scoin.login.success");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.valraren.gamesdk.user", session);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (!((Activity) context).isFinishing()) {
            ((Activity) context).finish();
        }
    }
}
