/*
 * Lets a user unlink a linked social account from their game account by confirming a code received
 * by SMS. onCreateView inflates the layout and calls readArguments. It then builds two highlighted
 * instruction notes from the linked account and the user name. The SMS button opens the messaging
 * app with a prefilled body. Pressing complete checks that the code field is not empty, then sends
 * the code with the stored access token and provider type. The success or error listener closes
 * the progress dialog, reports analytics and shows the outcome; only a confirmed success finishes
 * the host activity.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.LoginProvider;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.ModelWrappers.ContentWrapper;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAccByPhoneNativeFragment extends BaseFragment implements View.OnClickListener{
    private ValidatorGroup validators;
    private UserInfo user;
    private ScoinEditText otpInput;
    private ScoinButton completeButton;
    private ScoinTextView note1Text;
    private ScoinTextView smsLeftText;
    private ScoinButton smsRightButton;
    /**
     * Starts as an empty string rather than null, so the format calls and span offset arithmetic
     * in onCreateView still work when no arguments carry a name.
     */
    private String username = "";
    private String openId = "";
    /**
     * Null until readArguments finds the account type key; loginType and the choice of openId are
     * both derived from it.
     */
    private LoginProvider accountType;
    private ScoinTextView headerText;
    private ImageButton backButton;
    private ImageButton closeButton;
    private Bundle arguments;
    /**
     * Sent as the provider field of the remove request; it stays empty for any provider other than
     * FACEBOOK or GOOGLE.
     */
    private String loginType = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_remove_acc_by_phone_native, container, false);

        otpInput = rootView.findViewById(R.id.edt_otp);
        note1Text = rootView.findViewById(R.id.tv_note1);
        smsLeftText = rootView.findViewById(R.id.btn_sms_left);
        smsRightButton = rootView.findViewById(R.id.btn_sms_right);
        completeButton = rootView.findViewById(R.id.btn_complete);

        backButton = rootView.findViewById(R.id.btn_back);

        closeButton = rootView.findViewById(R.id.btn_close);
        // INVISIBLE rather than GONE, so the close button still takes its place in the header
        // layout.
        closeButton.setVisibility(View.INVISIBLE);

        headerText = rootView.findViewById(R.id.tv_header);
        headerText.setText("Tài khoản kết nối");

        smsRightButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        // This must run before the notes are formatted, because the format arguments and span
        // offsets read openId and username, which are set here.
        readArguments();


        // Highlight the account, user name and SMS syntax parts of the formatted note
        String note1String = String.format(context.getResources().getString(R.string.lbl_sms_syntax_remove_acc), SdkHelper.maskAllButLastThree(openId), username);
        Spannable note1Spannable = new SpannableString(note1String);
        // The offsets assume a fixed template layout and shift by the raw openId length plus the
        // username length. For example, with openId length 10 and username length 6, the first
        // span covers characters 58 to 71 and the second runs from 76 to the end.
        note1Spannable.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 48 + openId.length(), 55 + openId.length() + username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1Spannable.setSpan(new StyleSpan(Typeface.BOLD), 48 + openId.length(), 55 + openId.length() + username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1Spannable.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 60  + openId.length() + username.length(), note1String.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1Spannable.setSpan(new StyleSpan(Typeface.BOLD), 60  + openId.length() + username.length(), note1String.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1Text.setText(note1Spannable);

        String note2String = String.format(context.getResources().getString(R.string.sms_syntax_remove_acc), username);
        Spannable note2Spannable = new SpannableString(note2String);
        // For a username of length 6, the first span covers characters 0 to 13 and the second runs
        // from 17 to the end of the formatted text.
        note2Spannable.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 0, 7 + username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2Spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 7 + username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2Spannable.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 11 + username.length(), note2String.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2Spannable.setSpan(new StyleSpan(Typeface.BOLD), 11 + username.length(), note2String.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsLeftText.setText(note2Spannable);

        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("REMOVE_OPENID_BY_PHONE");
        FirebaseHelper.trackScreen(getActivity(), "REMOVE_OPENID_BY_PHONE");
    }

    @Override
    protected void setupScreen() {
        validators = new ValidatorGroup();

        TextViewValidator otpInputValidate = new TextViewValidator(otpInput);
        otpInputValidate.addRule(new EmptyRule(context));

        validators.addValidator(otpInputValidate);
    }

    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments != null) {
                if (arguments.containsKey("com.valraren.openid.acc.type")) {
                    // The stored value is cast directly, so the bundle entry must hold a
                    // LoginProvider.
                    accountType = (LoginProvider)arguments.get("com.valraren.openid.acc.type");
                    if (accountType == LoginProvider.FACEBOOK) {
                        loginType = "facebook";
                    } else if (accountType == LoginProvider.GOOGLE) {
                        loginType = "google";
                    }
                }

                if (arguments.containsKey("com.valraren.gamesdk.user")) {
                    user = (UserInfo)arguments.get("com.valraren.gamesdk.user");
                    if (user != null) {
                        // Any accountType other than FACEBOOK, including null when the type key is
                        // absent, selects the user's Google account.
                        openId = accountType == LoginProvider.FACEBOOK ? user.facebookAccount : user.googleAccount;
                    }
                }

                // A name under the temporary key takes precedence over the name from UserInfo;
                // username stays empty if neither is present.
                if (arguments.containsKey("com.valraren.gamesdk.user.name.temp")) {
                    username = (String) arguments.get("com.valraren.gamesdk.user.name.temp");
                } else if (user != null) {
                    username = user.username;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_complete) {
            // The only rule on the code field is EmptyRule, added in setupScreen, so any non-empty
            // text is sent.
            if (validators.isValid()) {
                showProgress("", true);
                // The request is tagged with this fragment's tag, and its result arrives through
                // the two listeners built below.
                requestManager.removeOpenIdByPhone(tag, config.getAccessToken(), otpInput.getText().toString(), loginType, createSuccessListener(), createErrorListener());
            }
        } else if (id == R.id.btn_sms_right) {
            // Without a username there is no SMS body to compose, so the button just returns to
            // the previous screen.
            if (!TextUtils.isEmpty(username)) {
                try {
                    Uri uri = Uri.parse("smsto:8030");
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    it.putExtra("sms_body", "MID DT " + username);
                    // startActivity throws ActivityNotFoundException when no app handles SENDTO,
                    // and that is caught below to show an error message.
                    startActivity(it);
                } catch (Exception e) {
                    MessageHelper.showMessage(context, context.getString(R.string.error_cant_send_sms));
                }
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject responseJson) {
                logHelper.debug(tag, responseJson.toString());
                // Dismissing is skipped once the activity is finishing, since the dialog's window
                // may already be gone.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // getBoolean and getInt throw JSONException when a key is missing. The catch
                    // below only prints the trace, so the user then sees no message, although the
                    // progress dialog has already been closed.
                    boolean isSuccess = responseJson.getBoolean("status");
                    int errorCode = responseJson.getInt("error_code");
                    // Success needs both a true status and an error_code of exactly 0; a true
                    // status with any other code is treated as a failure.
                    if (isSuccess && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("REMOVE_OPENID_PHONE", "SUCCESS", "");
                        FirebaseHelper.selectContent("REMOVE_OPENID_PHONE", "SUCCESS", "");

                        DialogHelper.showMessageDialog(context, "Thông báo",
                                "Gỡ tài khoản thành công", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Posts an empty ContentWrapper on the default EventBus
                                        // before the activity closes, so any subscriber receives
                                        // the notice first.
                                        EventBus.getDefault().post(new ContentWrapper(""));
                                        dialogInterface.dismiss();
                                        ((Activity) context).finish();
                                    }
                                });
                    } else {
                        // optString returns an empty string when the server sends no message, so
                        // an empty toast and an empty analytics label are possible.
                        String message = responseJson.optString("message");
                        GoogleAnalyticHelper.trackEvent("REMOVE_OPENID_PHONE", "ERROR", message);
                        FirebaseHelper.selectContent("REMOVE_OPENID_PHONE", "ERROR", message);

                        MessageHelper.showMessage(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
                // The error's text is only used as the analytics label when it is present;
                // otherwise an empty label is sent.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", "");
                }

                // The user always sees the same generic message, whatever the Volley error was.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
