/*
 * Lets a signed-in user unlink a connected Facebook or Google login, after confirming their ID or
 * passport number and picking a confirmation method from radio options built from the passed-in
 * user. The Facebook path runs the Facebook login button, fetches the profile through a Graph "me"
 * request and sends it to requestManager.linkFacebook. The Google path picks a device account,
 * gets an OAuth token from AccountManager, loads the Google profile with a Volley GET and passes
 * it to requestManager.linkGoogle. The phone path hands the same arguments to one of two phone
 * fragments. Success posts an empty ContentWrapper on EventBus and finishes the activity.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.GoogleAccountInfo;
import com.valraren.gamesdk.models.LoginProvider;
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remove Facebook, Google Account
 */
public class RemoveOpenIdFragment extends BaseFragment implements View.OnClickListener {

    private ScoinButton completeButton;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ScoinTextView headerText;

    /**
     * Built in setupScreen with one EmptyRule on idEditText, so onClick only acts when the ID
     * field is not empty.
     */
    private ValidatorGroup inputValidator;
    private ScoinEditText idEditText;
    private RadioGroup choiceGroup;
    private LoginButton fbLoginButton;

    /**
     * Receives the activity results that onActivityResult forwards, so the Facebook login button
     * can deliver its outcome to the callback registered in onCreateView.
     */
    private CallbackManager callbackManager;
    /**
     * Read from the fragment arguments; its phone, facebookAccount and googleAccount decide which
     * options appear, and its idNumber is what the typed ID must match exactly.
     */
    private UserInfo user;
    /**
     * Assigned only in trackScreen; every Google account lookup and token request below reads it,
     * so trackScreen must have run before the Google option is confirmed.
     */
    private AccountManager accountManager;
    /**
     * Holds the latest token from AccountManager; GoogleAccountCallback appends it to the Google
     * user-info URL.
     */
    private String authToken;
    /**
     * Kept whole so the phone-confirmation fragments receive the same user and account-type
     * entries this fragment got.
     */
    private Bundle arguments;
    private String deviceId;
    /**
     * Selects which social option is offered: Facebook or Google, never both in one screen.
     */
    private LoginProvider accountType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, adds one radio button per available confirmation method, wires the
        // Facebook login button and its callback, then sets click handling for the complete and
        // back buttons.
        rootView = inflater.inflate(R.layout.fragment_remove_openid_acc, container, false);
        completeButton = (ScoinButton) rootView.findViewById(R.id.btn_complete);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        headerText = (ScoinTextView) rootView.findViewById(R.id.tv_header);
        headerText.setText("Tài khoản kết nối");
        // Hidden but still laid out, so only the back button leaves this screen.
        closeButton.setVisibility(View.INVISIBLE);

        idEditText = (ScoinEditText) rootView.findViewById(R.id.edt_new_id);
        choiceGroup = (RadioGroup) rootView.findViewById(R.id.rd_choice);
        // Must run before the checks below, since user and accountType are filled only from the
        // arguments.
        readArguments();
        // Without a user no option is added, and the complete button then only ever shows the
        // pick-a-method toast.
        if (user != null) {
            // The phone option appears for any user with a phone, whatever accountType is, and is
            // labelled with the masked number from SdkHelper.
            if (!TextUtils.isEmpty(user.phone)) {
                RadioButton rdPhone = new RadioButton(context);
                rdPhone.setText("Qua số điện thoại " + SdkHelper.maskAllButLastThree(user.phone));
                rdPhone.setId(R.id.rd_phone);
                choiceGroup.addView(rdPhone);
            }
            // Example: a user with a phone and a Facebook account, opened with accountType
            // FACEBOOK, gets two options, phone and Facebook; the Google block is skipped even if
            // googleAccount is set.
            if (accountType == LoginProvider.FACEBOOK && !TextUtils.isEmpty(user.facebookAccount)) {
                RadioButton rdFacebook = new RadioButton(context);
                rdFacebook.setText("Đăng nhập Facebook với email " + user.facebookAccount);
                rdFacebook.setId(R.id.rd_facebook);
                choiceGroup.addView(rdFacebook);
            }
            if (accountType == LoginProvider.GOOGLE && !TextUtils.isEmpty(user.googleAccount)) {
                RadioButton rdGoogle = new RadioButton(context);
                rdGoogle.setText("Đăng nhập Google với email" + user.googleAccount);
                rdGoogle.setId(R.id.rd_google);
                choiceGroup.addView(rdGoogle);
            }
        }

        // Facebook login button
        fbLoginButton = (LoginButton) rootView.findViewById(R.id.login_button);
        // The email permission is needed so the Graph request below can return the email field
        // sent to the server.
        fbLoginButton.setReadPermissions("email", "public_profile");
        // Binding the button to this fragment routes the Facebook login activity result back
        // through onActivityResult here.
        fbLoginButton.setFragment(this);
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered raw, so onSuccess receives an Object and casts it to
        // LoginResult.
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object o) {
                LoginResult loginResult = (LoginResult) o;
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(LoginResult loginResult) {
                // Once Facebook login succeeds, a Graph "me" request with the new access token
                // fetches the profile fields that the link call needs.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // optString returns an empty string for any field the Graph
                                    // response lacks, so missing fields are sent as empty values;
                                    // the SDK's own access token comes from config, the Facebook
                                    // one only as profile data.
                                    requestManager.linkFacebook(tag,
                                            config.getAccessToken(),
                                            object.optString("id"),
                                            object.optString("email"),
                                            object.optString("name"),
                                            object.optString("name"),
                                            object.optString("gender"),
                                            object.optString("token_for_business"), true, createRemoveFbListener(),
                                            createFbErrorListener());
                                } catch (Exception ex) {
                                    // Any failure while building the link call is only printed;
                                    // the progress dialog opened in onClick is left as it is.
                                    ex.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Graph returns only the listed fields, so every key read in onCompleted must be
                // named here.
                parameters.putString("fields", "id,email,gender,name,token_for_business");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login closes the progress dialog opened in onClick; the
                // isFinishing check avoids touching a dialog whose activity is going away.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(FacebookException e) {
                // Same cleanup as onCancel; no message is shown for a Facebook SDK error.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        completeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is also handed to callbackManager below, since the Facebook SDK filters its
        // own request codes from the rest.
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the Google account's consent screen (request code 18): the progress dialog is
        // closed so the Google option can be confirmed again.
        if (requestCode == 18 && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void trackScreen() {
        // The AccountManager is obtained here rather than in onCreateView; the Google option
        // depends on this having been called.
        accountManager = AccountManager.get(context);

    }

    @Override
    protected void setupScreen() {
        // The validator group wraps idEditText, so idEditText must already be found, which
        // onCreateView does.
        inputValidator = new ValidatorGroup();
        TextViewValidator idValidator = new TextViewValidator(idEditText);
        idValidator.addRule(new EmptyRule(context));
        inputValidator.addValidator(idValidator);

        // The same screen name is sent to both analytics helpers.
        GoogleAnalyticHelper.trackScreen("REMOVE_ID_PASSPORT");
        FirebaseHelper.trackScreen(getActivity(),"REMOVE_ID_PASSPORT");

    }

    private void readArguments() {
        // Without arguments, user and accountType stay null and no confirmation options are added.
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                // The user and the account type are read under separate keys; a missing key leaves
                // the field null.
                user = (UserInfo) arguments.get("com.valraren.gamesdk.user");
            }

            if (arguments.containsKey("com.valraren.openid.acc.type")) {
                accountType = (LoginProvider) getArguments().get("com.valraren.openid.acc.type");
            }
        }


    }

    @Override
    public void onClick(View view) {
        // Only the complete and back buttons are registered; the complete path checks, in order, a
        // non-empty ID, a chosen option, and an ID equal to user.idNumber before branching on the
        // option.
        int id = view.getId();
        if (id == R.id.btn_complete) {

            if (inputValidator.isValid()) {
                int type = choiceGroup.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when no radio button is checked, so the toast
                // asks the user to choose a confirmation method.
                if (type == -1) {
                    Toast.makeText(context, "Bạn phải chọn một hình thức xác nhận",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // An exact string match: for example an idNumber of "012345678" fails if
                    // "012345678 " with a trailing space was typed; a mismatch shows the wrong-ID
                    // toast.
                    if (TextUtils.equals(idEditText.getText().toString(), user.idNumber)) {
                        if (type == R.id.rd_facebook) {
                            // The progress dialog stays up until the Facebook callback or one of
                            // the link listeners dismisses it.
                            showProgress("", true);
                            deviceId = SdkHelper.getFacebookAppId(context);
                            // Simulating a tap starts the Facebook login flow; its result comes
                            // back through onActivityResult and the registered callback.
                            fbLoginButton.performClick();

                        } else if (type == R.id.rd_google) {

                            // Without the accounts permission this branch does nothing further;
                            // the permission result for request code 108 is handled in
                            // onRequestPermissionsResult.
                            if (SdkHelper.hasAccountsPermission(getActivity())) {
                                showProgress("", true);
                                // The names array follows the accounts array in order, so the
                                // dialog position picked indexes straight into accounts.
                                final Account[] accounts = SdkHelper.getGoogleAccounts(accountManager);
                                final String[] names = SdkHelper.getAccountNames(accounts);

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.title_gg_dialog));
                                builder.setItems(names, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int position) {

                                        // Re-shows the dialog and puts the shared progressView in
                                        // it before the token request starts.
                                        progressDialog.show();
                                        progressDialog.setContentView(progressView);
                                        Bundle options = new Bundle();
                                        // Requests a token for the chosen account with Google
                                        // profile and email scopes; the Handler is created on the
                                        // UI thread of this click, so GoogleAccountCallback runs
                                        // there too.
                                        accountManager.getAuthToken(
                                                accounts[position],
                                                "oauth2:https://www.googleapis.com/auth/plus.login " +
                                                        "https://www.googleapis.com/auth/plus.me " +
                                                        "https://www.googleapis.com/auth/userinfo.email " +
                                                        "https://www.googleapis.com/auth/userinfo.profile",
                                                options,                    // Authenticator-specific options
                                                (Activity) context,
                                                new GoogleAccountCallback(true),       // receives the token request result
                                                new Handler());
                                    }
                                });

                                builder.show();
                            }

                        } else if (type == R.id.rd_phone) {
                            // Foreign and local users go to different phone-confirmation
                            // fragments, each under its own tag.
                            if (user.isForeigner) {
                                // The tag lookup stops a second copy of the same fragment being
                                // stacked when the button is tapped again.
                                if (getFragmentManager().findFragmentByTag("remove_acc_phone_foreigner") == null) {
                                    Fragment fragment = new RemoveAccByPhoneFragment();
                                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                                    fragment.setArguments(arguments);
                                    trans.replace(R.id.container, fragment, "remove_acc_phone_foreigner");
                                    // Adding to the back stack lets back return to this screen
                                    // instead of closing it.
                                    trans.addToBackStack(null);
                                    trans.commit();
                                }
                            } else {
                                if (getFragmentManager().findFragmentByTag("remove_acc_phone_native") == null) {
                                    Fragment fragment = new RemoveAccByPhoneNativeFragment();
                                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                                    trans.replace(R.id.container, fragment, "remove_acc_phone_native");
                                    trans.addToBackStack(null);
                                    // Here setArguments runs after replace, but still before
                                    // commit, so the new fragment still gets the arguments.
                                    fragment.setArguments(arguments);
                                    trans.commit();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(context, "Số chứng minh thư/ Hộ chiếu hiện tại không chính xác",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (id == R.id.btn_back) {
            // Back closes the whole activity rather than popping a fragment.
            getActivity().finish();
        }

    }


    /**
     * Handles the server reply to the Facebook link call: closes the progress dialog, logs out of
     * Facebook and reports success or the server message.
     */
    private Response.Listener<JSONObject> createRemoveFbListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Log response
                logHelper.debug(tag, response.toString());
                // Hide progress dialog
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                boolean status;
                int error_code;
                try {
                    // getBoolean and getInt throw JSONException when the key is missing, which
                    // skips the logout and every message; the dialog is already dismissed above.
                    status = response.getBoolean("status");
                    error_code = response.getInt("error_code");
                    // Logout to reset account info
                    LoginManager.getInstance().logOut();

                    // Both checks must pass: for example status true with error_code 5 goes to the
                    // error branch and shows the server message.
                    if (status && error_code == 0) {
                        GoogleAnalyticHelper.trackEvent("REMOVE_FB", "SUCCESS", "");
                        FirebaseHelper.selectContent("REMOVE_FB","SUCCESS","");
                        Toast.makeText(context, "Hủy kết nối Facebook thành công",
                                Toast.LENGTH_LONG).show();
                        // The empty ContentWrapper is posted before finishing, so subscribers hear
                        // about the change while this activity closes.
                        EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
                        ((Activity) context).finish();
                    } else {
                        // optString returns an empty string when the server sends no message, so
                        // the error message shown may be empty.
                        String message = response.optString("message");
                        GoogleAnalyticHelper.trackEvent("REMOVE_FB", "ERROR", message);
                        FirebaseHelper.selectContent("REMOVE_FB","ERROR",message);
                        MessageHelper.showMessage(context, message);
                    }
                } catch (JSONException jx) {
                    jx.printStackTrace();
                }
            }
        };
    }


    /**
     * Handles network or server failures of the Facebook link call; it logs out of Facebook,
     * dismisses progress and shows the maintenance message.
     */
    private Response.ErrorListener createFbErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Logout to reset account info
                LoginManager.getInstance().logOut();
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null error or one with an empty message is recorded with an empty label
                // instead of its text.
                if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("CONNECT_FB", "CONNECTION_ERROR", volleyError.getMessage());
                    FirebaseHelper.selectContent("CONNECT_FB","CONNECTION_ERROR",volleyError.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("CONNECT_FB", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("CONNECT_FB","CONNECTION_ERROR","");
                }

                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Handles the Google user-info response: parses it into a GoogleAccountInfo and, when parsing
     * gives a result, sends the profile to linkGoogle with the same isRemove flag.
     */
    private Response.Listener<JSONObject> createConnectGgListener(final Boolean isRemove) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // When fromJson returns null nothing further happens, and the progress dialog has
                // already been closed above.
                GoogleAccountInfo accInfo = GoogleAccountInfo.fromJson(response);
                GoogleAnalyticHelper.trackEvent("CONNECT_GG", "START", "");
                FirebaseHelper.selectContent("CONNECT_GG", "START", "");
                if (accInfo != null) {
                    // The Google email, name and gender go to the server along with the SDK access
                    // token from config; the reply is handled by createGgResultListener.
                    requestManager.linkGoogle(tag,
                            config.getAccessToken(),
                            /* Social id */
                            accInfo.googleId,
                            /* Google email. */
                            accInfo.email,
                            /* Full name.    */
                            accInfo.fullName,
                            /* Gender.       */
                            accInfo.gender,
                            isRemove,
                            createGgResultListener(accInfo.email, isRemove), createConnectGgErrorListener());
                }
            }
        };
    }

    /**
     * Handles a failed Google user-info request: dismisses progress and records the error, but
     * shows the user no message.
     */
    private Response.ErrorListener createLoginGgErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", volleyError.getMessage());
                    FirebaseHelper.selectContent("LOGIN_GG_API","CONNECTION_ERROR",volleyError.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("LOGIN_GG_API","CONNECTION_ERROR","");
                }

            }
        };
    }

    /**
     * Handles the server reply to the Google link call; isRemove only picks the success toast text
     * and the analytics event names.
     */
    private Response.Listener<JSONObject> createGgResultListener(String gmailAddress, final Boolean isRemove) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Log response
                logHelper.debug(tag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                boolean status;
                int error_code;

                try {
                    status = response.getBoolean("status");
                    error_code = response.getInt("error_code");
                    // All account pickers in this fragment build GoogleAccountCallback with true,
                    // so here isRemove is true and the REMOVE_GG branch runs.
                    if (status && error_code == 0) {
                        if (!isRemove) {
                            GoogleAnalyticHelper.trackEvent("CONNECT_GG", "SUCCESS", "");
                            Toast.makeText(context, "Kết nối tài khoản Google thành công",
                                    Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
                            ((Activity) context).finish();
                        } else {
                            // Only Google Analytics records this success; the Firebase event is
                            // sent only on errors here.
                            GoogleAnalyticHelper.trackEvent("REMOVE_GG", "SUCCESS", "");
                            Toast.makeText(context, "Hủy kết nối Google thành công",
                                    Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
                            ((Activity) context).finish();
                        }
                    } else {
                        // Unlike the Facebook path, getString throws when message is missing, so
                        // the catch below runs and no message is shown.
                        String message = response.getString("message");
                        if (!isRemove) {
                            GoogleAnalyticHelper.trackEvent("CONNECT_GG", "ERROR", message);
                            FirebaseHelper.selectContent("CONNECT_GG", "ERROR", message);
                        } else {
                            GoogleAnalyticHelper.trackEvent("REMOVE_GG", "ERROR", message);
                            FirebaseHelper.selectContent("REMOVE_GG", "ERROR", message);
                        }
                        MessageHelper.showMessage(context, message);
                    }
                } catch (JSONException jx) {
                    jx.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles network or server failures of the Google link call, mirroring createFbErrorListener
     * but without any Facebook logout.
     */
    private Response.ErrorListener createConnectGgErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("CONNECT_GG", "CONNECTION_ERROR", volleyError.getMessage());
                    FirebaseHelper.selectContent("CONNECT_GG","CONNECTION_ERROR",volleyError.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("CONNECT_GG", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("CONNECT_GG","CONNECTION_ERROR","");
                }

                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }


    /**
     * Receives the AccountManager token result; it either launches the consent screen or fetches
     * the Google profile with the token, passing its flag on to the Google listeners.
     */
    private class GoogleAccountCallback implements AccountManagerCallback<Bundle> {

        /**
         * Passed unchanged to createConnectGgListener and from there to linkGoogle and the result
         * listener.
         */
        private Boolean removing;

        private GoogleAccountCallback(Boolean remove) {
            this.removing = remove;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // The callback runs after the request completes, so getResult returns at once or
                // throws the failure it carries.
                Bundle bundle = future.getResult();
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // A consent screen is needed first. Its result comes back as request code 18,
                    // on which onActivityResult closes the progress dialog.
                    startActivityForResult(intent, 18);
                } else {
                    // The same completed future yields the same bundle, now read for the token
                    // instead of an intent.
                    Bundle b = future.getResult();
                    authToken = b.getString(AccountManager.KEY_AUTHTOKEN);

                    // The token is appended directly to the URL string that SdkHelper returns, so
                    // that string must end ready to take it.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                            SdkHelper.getGoogleUserinfoUrl(context) + authToken, null,
                            createConnectGgListener(removing),
                            createLoginGgErrorListener());
                    // Queue the profile request
                    VolleySingleton.getRequestQueue().add(request);
                }
            } catch (OperationCanceledException oce) {
                // On cancel the progress dialog closes; an authenticator or I/O failure also
                // shows the maintenance message.
                oce.printStackTrace();
                // A cancelled token request, for example when the user backs out, only closes the
                // progress dialog.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (AuthenticatorException | IOException e) {
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The maintenance message is shown for authenticator and I/O failures, after the
                // dialog is dismissed.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 108 is handled; any other code falls through with no action.
        switch (requestCode) {
            case 108: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The START events are sent only when the permission was just granted, not on
                    // the direct path in onClick.
                    GoogleAnalyticHelper.trackEvent("REMOVE_GG", "START", "");
                    FirebaseHelper.selectContent("REMOVE_GG", "START", "");
                    // Same account picker as in onClick: names and accounts share order, and the
                    // chosen position indexes accounts.
                    final Account[] accounts = SdkHelper.getGoogleAccounts(accountManager);
                    final String[] names = SdkHelper.getAccountNames(accounts);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.title_gg_dialog));
                    builder.setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int position) {

                            // Progress opens only once an account is picked, then getAuthToken
                            // runs with the same scopes and a removing callback.
                            progressDialog.show();
                            progressDialog.setContentView(progressView);
                            Bundle options = new Bundle();
                            accountManager.getAuthToken(
                                    accounts[position],
                                    "oauth2:https://www.googleapis.com/auth/plus.login " +
                                            "https://www.googleapis.com/auth/plus.me " +
                                            "https://www.googleapis.com/auth/userinfo.email " +
                                            "https://www.googleapis.com/auth/userinfo.profile",
                                    options,                    // Authenticator-specific options
                                    (Activity) context,
                                    new GoogleAccountCallback(true),       // receives the token request result
                                    new Handler());
                        }
                    });

                    builder.show();
                } else {
                    // On denial a confirm dialog asks the user to grant the permission; its
                    // buttons are handled below.
                    DialogHelper.showConfirmDialog(context, "Thông báo",
                            "Xin vui lòng cấp quyền cho ứng dụng", new
                                    DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // The positive button checks the permission again
                                                    // and shows the account picker only if it is now
                                                    // granted; otherwise nothing happens.
                                                    if (SdkHelper.hasAccountsPermission(getActivity())) {
                                                        final Account[] accounts = SdkHelper.getGoogleAccounts(accountManager);
                                                        final String[] names = SdkHelper.getAccountNames(accounts);

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                        builder.setTitle(context.getString(R.string.title_gg_dialog));
                                                        builder.setItems(names, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int position) {

                                                                progressDialog.show();
                                                                progressDialog.setContentView(progressView);
                                                                Bundle options = new Bundle();
                                                                accountManager.getAuthToken(
                                                                        accounts[position],
                                                                        "oauth2:https://www.googleapis.com/auth/plus.login " +
                                                                                "https://www.googleapis.com/auth/plus.me " +
                                                                                "https://www.googleapis.com/auth/userinfo.email " +
                                                                                "https://www.googleapis.com/auth/userinfo.profile",
                                                                        options,                    // Authenticator-specific options
                                                                        (Activity) context,
                                                                        new GoogleAccountCallback(true),       // receives the token request result
                                                                        new Handler());
                                                            }
                                                        });

                                                        builder.show();
                                                    }
                                                    break;
                                                default:
                                                    // Any other button closes the dialog and toasts that
                                                    // login is not possible without the permission.
                                                    dialogInterface.dismiss();
                                                    Toast.makeText(context, "Không thể đăng nhập khi không được cấp quyền",
                                                            Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                }
                // Returns right away so the empty default case is not reached for code 108.
                return;
            }
            default:
        }
    }

}
