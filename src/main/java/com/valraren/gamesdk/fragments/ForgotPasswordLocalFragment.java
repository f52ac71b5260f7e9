/*
 * Runs the password-reset step that uses an SMS one-time code. onCreateView reads the user name
 * and phone from the fragment arguments and uses them to build the styled note texts and the SMS
 * hint. setupScreen builds the form validator that onClick checks before it calls
 * requestManager.resetPasswordByOtp. The success listener parses the JSON reply and, after a
 * confirmation dialog, replaces this screen with the login fragment. The error listener logs the
 * failure to analytics and shows a generic message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.validation.rule.SimplePasswordRule;
import com.valraren.gamesdk.validation.confirm.ConfirmValidator;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordLocalFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText newPasswordField;
    private ScoinEditText confirmPasswordField;
    private ScoinEditText otpField;
    private ScoinButton forgotPwButton;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ValidatorGroup formValidator;
    /**
     * Both default to "" so the span arithmetic and the isEmpty checks still work when no
     * arguments are passed.
     */
    private String userName = "";
    private String userPhone = "";
    private ScoinButton smsRightButton;
    private ScoinTextView smsLeftText;
    private ScoinTextView noteText;
    private ScoinTextView noteText1;
    private Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw_native, container, false);
        confirmPasswordField = (ScoinEditText) rootView.findViewById(R.id.edt_confirm_password);
        newPasswordField = (ScoinEditText) rootView.findViewById(R.id.edt_new_password);
        otpField = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        noteText = (ScoinTextView) rootView.findViewById(R.id.tv_note);
        noteText1 = (ScoinTextView) rootView.findViewById(R.id.tv_note1);
        smsLeftText = (ScoinTextView) rootView.findViewById(R.id.btn_sms_left);
        smsRightButton = (ScoinButton) rootView.findViewById(R.id.btn_sms_right);
        forgotPwButton = (ScoinButton) rootView.findViewById(R.id.btn_forgot_pw);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        // Only the back, reset and SMS buttons get listeners, so the close button stays hidden and
        // inert.
        closeButton.setVisibility(View.INVISIBLE);

        smsRightButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forgotPwButton.setOnClickListener(this);

        // This must run before the strings below are formatted, since they embed userName and
        // userPhone; before it runs, both are still "".
        readArguments();

        // The span offsets below match the fixed text of the localized note strings
        String note = String.format(context.getResources().getString(R.string.lbl_forgot_pw2_note1), userName);
        // The bold span runs from offset 87 to the end, so the formatted note must be at least 87
        // characters long, or setSpan throws IndexOutOfBoundsException.
        Spannable spanNote = new SpannableString(note);
        spanNote.setSpan(new StyleSpan(Typeface.BOLD), 87, note.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteText.setText(spanNote);

        String note1 = String.format(context.getResources().getString(R.string.lbl_forgot_pw2_note2), SdkHelper.maskAllButLastThree(userPhone), userName);
        Spannable spanNote1 = new SpannableString(note1);
        // The offsets use the unmasked phone length, even though the text holds the masked phone.
        // With a phone of length 10 and the name "alice", the highlight covers offsets 66 to 71.
        spanNote1.setSpan(new ForegroundColorSpan(0xFF4FC1E9), userPhone.length() + 56, userPhone.length() + 56 + userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanNote1.setSpan(new StyleSpan(Typeface.BOLD), userPhone.length() + 56, userPhone.length() + 56 + userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With the same example, this second highlight starts at 10 + 60 + 5 = 75 and runs to the
        // end of note1.
        spanNote1.setSpan(new ForegroundColorSpan(0xFF4FC1E9), userPhone.length() + 60 + userName.length(), note1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanNote1.setSpan(new StyleSpan(Typeface.BOLD), userPhone.length() + 60 + userName.length(), note1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteText1.setText(spanNote1);

        String smsSyntax = String.format(context.getResources().getString(R.string.lbl_sms_syntax_fw), userName);
        Spannable spanSmsSyntax = new SpannableString(smsSyntax);
        spanSmsSyntax.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 0, userName.length() + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanSmsSyntax.setSpan(new StyleSpan(Typeface.BOLD), 0, userName.length() + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanSmsSyntax.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 7 + userName.length() + 6, smsSyntax.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanSmsSyntax.setSpan(new StyleSpan(Typeface.BOLD), 7 + userName.length() + 6, smsSyntax.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsLeftText.setText(spanSmsSyntax);

        return rootView;
    }

    @Override
    protected void trackScreen() {
        // Both trackers get the same screen name, so their reports can be matched.
        GoogleAnalyticHelper.trackScreen("FORGOT_PW_NATIVE");
        FirebaseHelper.trackScreen(getActivity(), "FORGOT_PW_NATIVE");
    }

    @Override
    protected void setupScreen() {
        // A fresh group is built on each call, so repeated setup does not stack duplicate rules.
        formValidator = new ValidatorGroup();

        TextViewValidator passwordValidator = new TextViewValidator(newPasswordField);
        passwordValidator.addRule(new EmptyRule(context));
        // The confirm validator is given both password fields.
        final ConfirmValidator confirmValidator = new ConfirmValidator(newPasswordField, confirmPasswordField);

        RegexpRule regexpRule = new RegexpRule(context, R.string.validator_string_length);
        // Any characters are allowed, only the count matters: "abc12" (5) fails, "abc123" (6)
        // passes, and 17 characters fail. A line break in the text also fails, since '.' does not
        // match it.
        regexpRule.setPattern("^.{6,16}$");

        passwordValidator.addRule(regexpRule);
        passwordValidator.addRule(new SimplePasswordRule(context));

        TextViewValidator otpValidator = new TextViewValidator(otpField);
        otpValidator.addRule(new EmptyRule(context));

        formValidator.addValidator(passwordValidator);
        formValidator.addValidator(otpValidator);
        formValidator.addValidator(confirmValidator);
    }

    /**
     * Each default is overwritten only when its key is present, so a missing key keeps "".
     */
    private void readArguments(){
        if(getArguments() != null){
            arguments = getArguments();
            if(arguments.containsKey("com.valraren.gamesdk.user_phone")){
                userPhone = getArguments().getString("com.valraren.gamesdk.user_phone");
            }
            if(arguments.containsKey("com.valraren.gamesdk.user_name")){
                userName = getArguments().getString("com.valraren.gamesdk.user_name");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_forgot_pw) {
            // When the form is invalid or userName is empty, nothing is sent and this code shows
            // no message.
            if(formValidator.isValid()){
                if(!TextUtils.isEmpty(userName)){
                    // The progress dialog opened here is closed by whichever listener handles the
                    // reply.
                    showProgress("", true);
                    // The new password and the OTP are sent as typed, together with the user name
                    // and this fragment's tag.
                    requestManager.resetPasswordByOtp(tag, userName, newPasswordField.getText().toString(), otpField.getText().toString(), createSuccessListener(), createErrorListener());
                }
            }
        } else if (id == R.id.btn_sms_right) {
            // Without a user name there is nothing to put in the SMS body, so the button instead
            // returns to the previous screen.
            if(!TextUtils.isEmpty(userName)){
                try {
                    // This opens the messaging app with the recipient and the body already filled
                    // in. A failure to start it, such as no app handling SENDTO, is told to the user.
                    Uri uri = Uri.parse("smsto:8030");
                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                    // The body is "MID OTP " followed by the user name, for example "MID OTP
                    // alice".
                    i.putExtra("sms_body", "MID OTP " + userName);
                    startActivity(i);
                } catch (Exception e) {
                    MessageHelper.showMessage(context, context.getString(R.string.error_cant_send_sms));
                }
            }else{
                getFragmentManager().popBackStack();
            }
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());

                // The dialog is dismissed only if it exists, is showing and the activity is not
                // finishing; this guard is repeated in the error listener.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // Both keys are required. If either is missing, getBoolean or getInt throws
                    // JSONException, which is caught below, so the user gets no message.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    // Success needs both conditions: a reply with status true but error_code 5
                    // goes to the error branch and shows the server's message.
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("FORGOT_PW", "SUCCESS", "");
                        FirebaseHelper.selectContent("FORGOT_PW", "SUCCESS", "");

                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn lấy lại mật khẩu thành công", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    // The login methods come from the encrypted "config.sdk" file.
                                    // Any failure here, whether reading, parsing or the ArrayList
                                    // cast, lands in the empty catch, so the dialog closes and no
                                    // navigation happens.
                                    String configStr = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                    SdkConfig config = SdkConfig.fromJson(new JSONObject(configStr));
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList) config.getLoginMethods());
                                    ReleaseAuthenFragment loginFragment = new ReleaseAuthenFragment();
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    // The reset screen is replaced and the step is added to the
                                    // back stack, so Back from the login screen returns here.
                                    transaction.replace(R.id.container, loginFragment);
                                    transaction.addToBackStack(null);
                                    // The arguments are set before commit, so the login screen has
                                    // them when it is created.
                                    loginFragment.setArguments(bundle);
                                    transaction.commit();
                                }catch (Exception ex){

                                }
                            }
                        });


                    } else {
                        // The error branch also needs a "message" key; without it, getString
                        // throws and the catch below handles it.
                        String message = response.getString("message");
                        GoogleAnalyticHelper.trackEvent("FORGOT_PW", "ERROR", message);
                        FirebaseHelper.selectContent("FORGOT_PW", "ERROR", message);
                        MessageHelper.showMessage(context, message);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The analytics label is the error text when there is one, otherwise "".
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("FORGOT_PW", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("FORGOT_PW", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("FORGOT_PW", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("FORGOT_PW", "CONNECTION_ERROR", "");
                }

                // The same generic string resource is shown for every network or server error,
                // whatever the cause.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
