/*
 * Lets the user lock or unlock their account with an OTP. The direction depends on whether the
 * user passed in the fragment arguments is already locked. onCreateView reads those arguments,
 * builds the highlighted SMS-syntax notes and wires the buttons; setupScreen, run later from
 * BaseFragment.onActivityCreated, builds the OTP validator that onClick needs. The update button
 * sends the OTP and lockAction through requestManager under this fragment's tag. The two listeners
 * dismiss the progress dialog, report the outcome to both analytics helpers, and answer with a
 * dialog, a new login screen, a toast or a message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvSecurityNativeFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText edtOtp;
    private ScoinTextView tvNote;
    private ScoinTextView tvNote1;
    private ScoinTextView btnSmsLeft;
    private ScoinButton btnSmsRight;


    /**
     * Read from the arguments under the user key; stays null when the key is absent.
     */
    private UserInfo user;
    /**
     * Copied from user, so it stays null without a user argument; the note offsets below use its
     * raw length.
     */
    private String username;

    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinButton btnUpdate;

    /**
     * Built in setupScreen, which runs after onCreateView; onClick relies on it existing.
     */
    private ValidatorGroup otpValidator;

    private TextViewValidator otpInputHelper;

    private Bundle arguments;

    /**
     * "unlock" for a locked user and "lock" otherwise, as set by loadArguments; null with no user
     * argument. It is sent to the server and picks the success dialog.
     */
    private String lockAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adv_security_native, container, false);

        edtOtp = (ScoinEditText) rootView.findViewById(R.id.edt_otp);

        tvNote = (ScoinTextView) rootView.findViewById(R.id.tv_note);
        tvNote1 = (ScoinTextView) rootView.findViewById(R.id.tv_note1);
        btnSmsLeft = (ScoinTextView) rootView.findViewById(R.id.btn_sms_left);

        // Any exception while loading arguments is swallowed, leaving whichever fields were set
        // before it.
        try {
            loadArguments();
            if (user != null) {
                username = user.username;
                // A user who is already locked does not get the second note.
                if (user.isLocked) {
                    tvNote1.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {

        }

        // The fixed offsets below are shifted by the lengths of username and the configured user
        // name. For example, with lengths 6 and 5 the first span runs from 48+6=54 to 56+6+5=67
        // and the second from 60+11=71 to 65+11=76.
        String txt = String.format(context.getResources().getString(R.string.sms_syntax_adv_security),
                SdkHelper.maskAllButLastThree(username), config.getUserName());
        Spannable spantext = new SpannableString(txt);

        // highlight the parts of the SMS syntax at fixed offsets in the formatted text
        spantext.setSpan(new ForegroundColorSpan(-11550231),
                48 + username.length(), 56 + username.length() + config.getUserName().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spantext.setSpan(new ForegroundColorSpan(-11550231),
                60 + username.length() + config.getUserName().length(), 65 + username.length() + config.getUserName().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNote.setText(spantext);

        // With a configured user name of 5 characters, the two spans cover 0 to 13 and 18 to the
        // end of the text.
        String txt2 = String.format(context.getResources().getString(R.string.lbl_sms_syntax_fw), config.getUserName());
        Spannable spantext2 = new SpannableString(txt2);

        spantext2.setSpan(new ForegroundColorSpan(-11550231),
                0, 8 + config.getUserName().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spantext2.setSpan(new ForegroundColorSpan(-11550231),
                13 + config.getUserName().length(), txt2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btnSmsLeft.setText(spantext2);

        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnSmsRight = (ScoinButton) rootView.findViewById(R.id.btn_sms_right);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        // The close button is hidden and gets no listener, so only update, back and SMS respond to
        // taps.
        btnClose.setVisibility(View.INVISIBLE);


        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSmsRight.setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("LOCK_ACCOUNT_NATIVE");
        FirebaseHelper.trackScreen(getActivity(), "LOCK_ACCOUNT_NATIVE");
    }

    @Override
    protected void setupScreen() {
        otpValidator = new ValidatorGroup();

        otpInputHelper = new TextViewValidator(edtOtp);
        otpInputHelper.addRule(new EmptyRule(getActivity()));
        otpValidator.addValidator(otpInputHelper);
    }

    /**
     * Runs only when arguments exist and hold the user key. It picks the action opposite to the
     * user's current lock state.
     */
    private void loadArguments() {
        if (this.getArguments() != null) {
            arguments = this.getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                user = (UserInfo) arguments.get("com.valraren.gamesdk.user");
                if (user.isLocked) {
                    lockAction = "unlock";
                } else {
                    lockAction = "lock";
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            // The empty rule stops an empty OTP here, so no progress dialog or request appears for
            // it.
            if (otpValidator.isValid()) {
                showProgress("", true);
                // The request carries this fragment's tag, so BaseFragment.onDetach cancels it.
                // The access token, typed OTP and lockAction go with it; the fifth argument is an
                // empty string.
                requestManager.lockAccount(tag,
                        config.getAccessToken(), edtOtp.getText().toString(), lockAction, "", createSuccessListener(), createErrorListener());
            }
        } else if (id == R.id.btn_sms_right) {
            try {
                // The SMS is prefilled but not sent; the user's SMS app composes it, and a missing
                // app is told to the user.
                String phoneNumber = "5555";
                // The body is fixed text followed by the configured user name.
                String message = "MID OTP " + config.getUserName();

                // ACTION_SENDTO with an smsto URI limits the chooser to SMS apps, and the sms_body
                // extra prefills the message.
                Uri smsUri = Uri.parse("smsto:" + phoneNumber);
                Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
                smsIntent.putExtra("sms_body", message);
                startActivity(smsIntent);
            } catch (Exception e) {
                MessageHelper.showMessage(context, context.getString(R.string.error_cant_send_sms));
            }
        } else if (id == R.id.btn_back) {
            // Back finishes the whole hosting activity rather than popping a fragment.
            getActivity().finish();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }

    /**
     * A fresh listener is created for each request and reads lockAction when the response arrives.
     */
    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.info(tag, response.toString());

                // The dialog is dismissed only if it exists, is showing, and the activity is not
                // finishing.
                if (progressDialog != null) {
                    if (!((Activity) context).isFinishing()) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

                try {
                    // A missing status or error_code throws JSONException, which is caught at the
                    // end, so such a response only prints a trace.
                    boolean status = response.getBoolean("status");
                    int code = response.getInt("error_code");

                    // Success needs both status true and error_code 0; lockAction then chooses the
                    // analytics event and the dialog text.
                    if (status && code == 0) {

                        if (TextUtils.equals(lockAction, "unlock")) {

                            GoogleAnalyticHelper.trackEvent("UNLOCK_ACCOUNT_NATIVE", "SUCCESS", "");
                            FirebaseHelper.selectContent("UNLOCK_ACCOUNT_NATIVE", "SUCCESS", "");

                            // Confirming the dialog closes it, finishes the activity, and posts an
                            // empty ContentWrapper on the default EventBus for any subscribers.
                            DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã mở khóa cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((Activity) context).finish();
                                    EventBus.getDefault().post(new ContentWrapper(""));
                                }
                            });

                        } else if (TextUtils.equals(lockAction, "lock")) {
                            GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_NATIVE", "SUCCESS", "");
                            FirebaseHelper.selectContent("LOCK_ACCOUNT_NATIVE", "SUCCESS", "");

                            DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã khóa cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((Activity) context).finish();
                                    EventBus.getDefault().post(new ContentWrapper(""));
                                }
                            });

                        }

                    } else if (code == -2) {
                        try {
                            final String jsonString = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                            JSONObject jobj = new JSONObject(jsonString);
                            SdkConfig config = SdkConfig.fromJson(jobj);

                            Intent intent1 = new Intent(context, AuthenActivity.class);
                            Bundle b = new Bundle();
                            b.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                            intent1.putExtras(b);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other code shows the server's message as a long toast and reports it
                        // as ERROR; a missing message key throws and is caught below.
                        String msg = response.getString("message");
                        // track event
                        GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_NATIVE", "ERROR", msg);
                        FirebaseHelper.selectContent("LOCK_ACCOUNT_NATIVE", "ERROR", msg);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles transport failures: same guarded dismissal, analytics under CONNECTION_ERROR, then
     * one generic message whatever the cause.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    if (!((Activity) context).isFinishing()) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

                // Volley's message is reported when present; otherwise an empty label is sent.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_NATIVE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("LOCK_ACCOUNT_NATIVE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_NATIVE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("LOCK_ACCOUNT_NATIVE", "CONNECTION_ERROR", "");
                }

                String msg = getActivity().getString(R.string.maintain_error_message);

                MessageHelper.showMessage(getActivity(), msg);
            }
        };
    }
}
