/*
 * Shows a screen where the user enters an OTP to add a phone number, sends it to the server and
 * handles the reply. onCreateView reads the arguments, builds two highlighted instruction texts
 * from config.getSmsCode() and wires the buttons, and setupScreen attaches an empty-input rule to
 * the OTP field. Update sends the OTP with the access token through requestManager. The two
 * listener factories handle the reply: success shows a dialog that finishes the activity, and in
 * LOGIN mode first broadcasts the session. error_code -2 opens AuthenActivity, and other replies
 * or network errors show a message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.LoginMode;
import com.valraren.gamesdk.models.ModelWrappers.ContentWrapper;
import com.valraren.gamesdk.models.ScoinSession;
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

public class AddPhoneNativeFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinButton btnUpdate;
    private ScoinButton btnSmsRight;
    private ScoinTextView tvSmsLeft;
    private ScoinTextView tvNote;
    private ScoinEditText edtOtp;

    private TextViewValidator otpWatcher;
    private ValidatorGroup inputValidator;


    /**
     * loginType and session come only from the arguments. session stays null unless the mode is
     * LOGIN and the user key is present, and it is what the success dialog and the close branch
     * broadcast.
     */
    private LoginMode loginType;
    private Bundle arguments;
    private ScoinSession session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_phone_native , container, false);

        edtOtp = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        tvNote = (ScoinTextView) rootView.findViewById(R.id.tv_note);
        tvSmsLeft = (ScoinTextView) rootView.findViewById(R.id.btn_sms_left);

        // Reads the login mode and, in LOGIN mode, the session.
        loadSessionArgs();

        // format fills the resource's placeholder with "MOB OTP <code>", the same text the SMS
        // button later prefills as the message body.
        String note1 = String.format(context.getResources().getString(R.string.lbl_receive_otp), "MOB OTP "+config.getSmsCode());
        Spannable spannable = new SpannableString(note1);
        // With code length n, the first highlight covers indices 89 to 97+n and the second 101+n
        // to 106+n; for a 4-character code that is 89–101 and 105–110. The offsets are fixed, so
        // they fit only while the resource text keeps its layout, and setSpan throws if an end
        // passes the text's length.
        spannable.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 89, 8 + config.getSmsCode().length() + 89, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 89 + 12 + config.getSmsCode().length(), 89 + 17 + config.getSmsCode().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNote.setText(spannable);


        String smsNote = String.format(context.getResources().getString(R.string.lbl_sms_syntax), config.getSmsCode());
        Spannable smsSpan = new SpannableString(smsNote);
        // Here the highlight starts at index 0: with n = 4 the first span is 0–12 and the second
        // runs from 17 to the end of smsNote, so it grows with the resource text.
        smsSpan.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 0, 8 + config.getSmsCode().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsSpan.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 13 + config.getSmsCode().length(), smsNote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSmsLeft.setText(smsSpan);

        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnSmsRight = (ScoinButton) rootView.findViewById(R.id.btn_sms_right);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        // The close button is hidden and gets no listener. Back pops this fragment off the back
        // stack rather than finishing the activity.
        btnClose.setVisibility(View.INVISIBLE);
        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSmsRight.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("ADD_PHONE_NUMBER_NATIVE");
        FirebaseHelper.trackScreen(getActivity(), "ADD_PHONE_NUMBER_NATIVE");
    }

    /**
     * With no arguments, loginType and session stay null. A missing update_type gives a null
     * loginType, and a value of another type makes the cast throw ClassCastException.
     */
    private void loadSessionArgs() {
        if (getArguments()!=null) {
            arguments = getArguments();
            loginType = (LoginMode) arguments.get("com.valraren.gamesdk.update_type");
            if(loginType == LoginMode.LOGIN && arguments.containsKey("com.valraren.gamesdk.user")) {
                session = arguments.getParcelable("com.valraren.gamesdk.user");
            }
        }
    }

    @Override
    protected void setupScreen() {
        // onClick reads inputValidator, so this must have run before any update tap. The group
        // holds one validator, whose only rule rejects an empty OTP field.
        inputValidator = new ValidatorGroup();
        otpWatcher = new TextViewValidator(edtOtp);

        //active cho validate td
        otpWatcher = new TextViewValidator(edtOtp);
        otpWatcher.addRule(new EmptyRule(getActivity()));
        inputValidator.addValidator(otpWatcher);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_update) {
            // An empty OTP stops here with no request. Otherwise the progress dialog is shown, and
            // whichever listener answers dismisses it.
            if (inputValidator.isValid()) {
                this.showProgress("", true);
                requestManager.updatePhoneNumber(tag, config.getAccessToken(), edtOtp.getText().toString() , createUpdateListener(), createUpdateErrorListener());
            }
        } else if (viewId == R.id.btn_sms_right) {
            try {
                // Opens the SMS app prefilled with the same "MOB OTP <code>" text shown in the
                // note; a failure (for example no SMS app) is told to the user.
                Uri uri = Uri.parse("smsto:8030");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", "MOB OTP "+config.getSmsCode());
                startActivity(it);
            } catch (Exception ex){
                MessageHelper.showMessage(context, context.getString(R.string.error_cant_send_sms));
            }
        } else if (viewId == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_close) {
            // In LOGIN mode the stored session is put in a local broadcast before the activity
            // closes; in every other mode the activity just finishes.
            if(loginType == LoginMode.LOGIN){
                // broast user info sang sdk
                Intent i = new Intent("com.scoin.login.success");
                Bundle b = new Bundle();
                b.putParcelable("com.valraren.gamesdk.user", session);
                i.putExtras(b);

                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                getActivity().finish();
            }else{
                getActivity().finish();
            }
        }
    }

    // **************** Handle api ************************

    private Response.Listener<JSONObject> createUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());

                // Dismissal is skipped while the activity is finishing, so a reply that arrives
                // after the screen closes doesn't touch its window.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // Both fields are required: a missing status or error_code throws
                    // JSONException, which the handler below only prints, leaving the user on the
                    // screen with the dialog gone. Success needs status true and error_code 0;
                    // status false with error_code 0 goes to the message branch.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_NATIVE", "SUCCESS", "");
                        FirebaseHelper.selectContent("ADD_PHONE_NUMBER_NATIVE", "SUCCESS", "");

                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Order after the user confirms: dismiss, broadcast the session
                                // (LOGIN mode only), finish the activity, then post an empty
                                // ContentWrapper on the default EventBus.
                                if (loginType == LoginMode.LOGIN) LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.scoin.login.success").putExtra("com.valraren.gamesdk.user", session));
                                ((Activity)context).finish();

                                EventBus.getDefault().post(new ContentWrapper(""));
                            }
                        });
                    } else if(errorCode == -2){
                        try {

                            // error_code -2 => goto relogin
                            String data = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                            // This local config is rebuilt from the encrypted config.sdk file in
                            // the app's folder, and it hides the fragment's config field inside
                            // this block.
                            SdkConfig config = SdkConfig.fromJson(new JSONObject(data));
                            // goto login
                            Intent intent = new Intent(context, AuthenActivity.class);

                            Bundle args = new Bundle();
                            // The cast requires getLoginMethods to return an ArrayList. Any
                            // failure here, in reading, parsing or casting, is only printed, and
                            // the current screen stays open.
                            args.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList) config.getLoginMethods());

                            intent.putExtras(args);
                            context.startActivity(intent);

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    } else{
                        // The server's message goes to both trackers and is shown as is. A missing
                        // message key throws into the JSONException handler.
                        String message = response.getString("message");
                        GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_NATIVE", "ERROR", message);
                        FirebaseHelper.selectContent("ADD_PHONE_NUMBER_NATIVE", "ERROR", message);

                        MessageHelper.showMessage(getActivity(), message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createUpdateErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Tracking gets the error's message when it has one, else an empty label; the user
                // always sees the same maintenance message.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", "");
                }

                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

}
