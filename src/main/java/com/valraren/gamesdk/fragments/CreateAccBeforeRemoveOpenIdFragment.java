/*
 * Asks a user who signed in through Facebook or Google to create a username and password before
 * that linked login is removed. The user and provider arrive in the fragment arguments, and for
 * either provider the warning note is filled with the account name and given bold spans. When the
 * form passes validation, an account-creation request goes out with the access token. On success,
 * the same arguments plus the trimmed new username are forwarded to RemoveOpenIdAccActivity and
 * the host activity finishes. Failures dismiss the progress dialog and show either the server
 * message or a generic maintenance message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.RemoveOpenIdAccActivity;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.LoginProvider;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.validation.rule.SimplePasswordRule;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccBeforeRemoveOpenIdFragment extends BaseFragment implements OnClickListener {

    private ImageButton closeButton;
    private ImageButton backButton;

    private ScoinTextView headerText;
    private ScoinTextView noteText;
    private ScoinButton updateButton;
        
    private ScoinEditText usernameInput;
    private ScoinEditText passwordInput;
    
    private UserInfo user;
    private LoginProvider accountType;
    
    private Bundle arguments;
    
    private ValidatorGroup formValidator;
    private TextViewValidator usernameValidator;
    private TextViewValidator passwordValidator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_acc_before_remove_openid_acc, container, false);
        
        usernameInput = (ScoinEditText) rootView.findViewById(R.id.edt_username);
        passwordInput = (ScoinEditText) rootView.findViewById(R.id.edt_password);
        updateButton = (ScoinButton) rootView.findViewById(R.id.btn_update);
        noteText = (ScoinTextView) rootView.findViewById(R.id.tv_note);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        // The close button is hidden, so back is the only way out of this screen.
        closeButton.setVisibility(View.GONE);

        // Must run before the note is built, since the spans need user and accountType.
        loadArguments();

        // Any exception here, such as a span end past the text length or a null account name, is
        // swallowed, and the note keeps its layout text.
        try {
            // Bold fixed ranges of the warning text, shifted by the length of the account name
            if (user != null && accountType == LoginProvider.FACEBOOK) {
                String src = String.format(context.getString(R.string.warn_remove_openid_acc), user.facebookAccount);

                Spannable spannable = new SpannableString(src);
                // Worked example: a 10-character account name gives bold ranges 64–74, 97–110 and
                // 114–121, each end exclusive.
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 64, 64 + user.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 87 + user.facebookAccount.length(), 100 + user.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 104 + user.facebookAccount.length(), 111 + user.facebookAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                noteText.setText(spannable);

            } else if (user != null && accountType == LoginProvider.GOOGLE) {
                String src = String.format(context.getString(R.string.warn_remove_openid_acc), user.googleAccount);

                Spannable spannable = new SpannableString(src);
                // Same offsets as the Facebook branch, shifted by the length of the Google account
                // name instead.
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 64, 64 + user.googleAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 87 + user.googleAccount.length(), 100 + user.googleAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 104 + user.googleAccount.length(), 111 + user.googleAccount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                noteText.setText(spannable);

            }
        } catch (Exception e) {}

        headerText = (ScoinTextView) rootView.findViewById(R.id.tv_header);
        headerText.setText("Tài khoản kết nối");

        updateButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Left empty; the screen name is reported at the end of setupScreen instead.
     */
    @Override
    protected void trackScreen() {

    }

    /**
     * Builds the form rules. The username must be 4 to 30 letters, digits, dots or underscores,
     * and the password 6 to 16 characters of any kind that also passes SimplePasswordRule; both
     * fields also carry EmptyRule. For example, "ab" fails the username pattern while "john.doe_1"
     * passes. onClick needs formValidator built here before update is pressed.
     */
    @Override
    protected void setupScreen() {
        formValidator = new ValidatorGroup();
        
        usernameValidator = new TextViewValidator(usernameInput);
        usernameValidator.addRule(new EmptyRule(this.context));
        RegexpRule usernameRegex = new RegexpRule(this.context, R.string.validator_user_name_string_length);
        usernameRegex.setPattern("^[A-Za-z0-9._]{4,30}$");
        usernameValidator.addRule(usernameRegex);

        passwordValidator = new TextViewValidator(passwordInput);
        passwordValidator.addRule(new EmptyRule(this.context));
        RegexpRule passwordRegex = new RegexpRule(this.context, R.string.validator_string_length);
        passwordRegex.setPattern("^.{6,16}$");
        passwordValidator.addRule(passwordRegex);


        SimplePasswordRule simplePasswordRegex = new SimplePasswordRule(this.context);
        passwordValidator.addRule(simplePasswordRegex);
        
        formValidator.addValidator(passwordValidator);
        formValidator.addValidator(usernameValidator);
        
        GoogleAnalyticHelper.trackScreen("CREATE_USER_NAME_REMOVE_ACC");
        FirebaseHelper.trackScreen(getActivity(), "CREATE_USER_NAME_REMOVE_ACC");
    }

    /**
     * Reads the user under "com.valraren.gamesdk.user" and the provider under
     * "com.valraren.openid.acc.type"; each stays null when its key is absent. If user is null, or
     * the provider is neither FACEBOOK nor GOOGLE, the note is left unstyled.
     */
    private void loadArguments() {
        if (getArguments() != null)
        {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user"))
            {
                user = (UserInfo) arguments.get("com.valraren.gamesdk.user");
            }
            
            if (arguments.containsKey("com.valraren.openid.acc.type"))
            {
                accountType = (LoginProvider) getArguments().get("com.valraren.openid.acc.type");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only a valid form opens the progress dialog and sends the request; an invalid one sends
        // nothing.
        if (id == R.id.btn_update) {
            if (formValidator.isValid()) {
                showProgress("", true);
                requestManager.createOpenIdAccount(this.tag,
                                  config.getAccessToken(),
                                  usernameInput.getText().toString(),
                                  passwordInput.getText().toString(),
                                  createRemoveListener(),
                                  createRemoveErrorListener());
            }
        } else if (id == R.id.btn_back) {
            getActivity().finish();
        }
    }

    /**
     * Success handler: it dismisses the progress dialog, then requires "status" true and
     * "error_code" 0 before moving on.
     */
    private Response.Listener<JSONObject> createRemoveListener() {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                handleResponse(response);
            }
            
            public void handleResponse(JSONObject json)
            {
                logHelper.debug(tag, json.toString());
                
                // Casts context to Activity; the dialog is dismissed only while the activity is
                // not finishing and the dialog is showing, so a window that is going away is not
                // touched.
                if (progressDialog != null && !((Activity) context).isFinishing() &&
                    progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                
                try
                {
                    boolean status = json.getBoolean("status");
                    int errorCode = json.getInt("error_code");
                    
                    if (status && errorCode == 0)
                    {
                        // Success is tracked to Google Analytics only, while connection errors go
                        // to both services.
                        GoogleAnalyticHelper.trackEvent("CREATE_ACCOUNT_OPENID", "SUCCESS", "");
                        Intent intent = new Intent(context, RemoveOpenIdAccActivity.class);
                        // The new username is added to the incoming arguments bundle itself, so
                        // the next activity receives the user, the provider and this name
                        // together.
                        arguments.putString("com.valraren.gamesdk.user.name.temp", usernameInput.getText().toString().trim());
                        intent.putExtras(arguments);
                        startActivity(intent);
                        ((Activity) context).finish();
                    } else {    
                        // getString throws when "message" is absent; the JSONException is then
                        // printed and no message is shown.
                        String message = json.getString("message");
                        GoogleAnalyticHelper.trackEvent("CREATE_ACCOUNT_OPENID", "ERROR", message);
                        MessageHelper.showMessage(context, message);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Connection errors dismiss the dialog under the same guard and send the Volley message, or an
     * empty one, to both analytics services. They then show the maintenance message.
     */
    private Response.ErrorListener createRemoveErrorListener() {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (progressDialog != null && !((Activity) context).isFinishing() &&
                    progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
    
}
