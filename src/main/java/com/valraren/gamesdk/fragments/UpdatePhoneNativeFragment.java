/*
 * Runs the phone-number update form of the SDK: the layout shows the current phone, an optional ID
 * number and an OTP code, plus colored SMS instructions built from the user's phone and the
 * configured SMS code. setupScreen builds the validator that onClick relies on, so it has to run
 * before an update click. A valid update click shows progress and calls requestManager.changePhone
 * with two freshly made listeners. The success listener checks status and error_code and then
 * finishes the activity, sends the user to AuthenActivity or toasts the server message. The error
 * listener reports a connection error instead.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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

public class UpdatePhoneNativeFragment extends BaseFragment implements View.OnClickListener{


    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinButton btnUpdate;
    private ScoinButton btnSmsRight;

    private ScoinEditText edtCurrentPhone;
    private ScoinEditText edtId;
    private ScoinEditText edtOtp;
    private ScoinTextView tvSmsLeft;
    private ScoinTextView tvNote;
    /**
     * Filled only from the "user_phone" argument; it is used to build the note text and to shift
     * that text's colored ranges.
     */
    private String phone;
    private Bundle arguments;
    /**
     * When present and its idNumber is empty, the ID field is hidden and the update sends an empty
     * ID.
     */
    private UserInfo user;
    /**
     * Holds only the OTP validator, so the phone and ID fields are never checked before sending.
     */
    private ValidatorGroup formValidator;
    private TextViewValidator otpValidator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_phone_native, container, false);

        edtOtp = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        edtCurrentPhone = (ScoinEditText) rootView.findViewById(R.id.edt_current_phone);
        edtId = (ScoinEditText) rootView.findViewById(R.id.edt_id);
        tvNote = (ScoinTextView) rootView.findViewById(R.id.tv_note);
        tvSmsLeft = (ScoinTextView) rootView.findViewById(R.id.btn_sms_left);
        try {
            loadArguments();
            // A null user keeps the ID field visible, and onClick then sends whatever was typed
            // into it.
            if (user!=null && TextUtils.isEmpty(user.idNumber))
                edtId.setVisibility(View.GONE);
        }
        catch (Exception e){}

        // The note is formatted with the phone first and the SMS code second, and the span offsets
        // below depend on that order.
        String noteString = String.format(context.getResources().getString(R.string.lbl_sms_syntax_update_phone),phone,config.getSmsCode());
        Spannable spannable = new SpannableString(noteString);
        // Offsets are fixed character counts into the formatted resource text, so editing that
        // string moves the colors. For example, with a 10-char phone and a 3-char code, the first
        // span covers 58 to 69 and the second covers 73 to 78.
        spannable.setSpan(new ForegroundColorSpan(-11550231), 48 + phone.length(), 56 + phone.length()+ config.getSmsCode().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(-11550231), 60 + phone.length()+ config.getSmsCode().length(), 65 + phone.length()+ config.getSmsCode().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNote.setText(spannable);

        String smsLeftString = String.format(context.getResources().getString(R.string.lbl_sms_syntax),config.getSmsCode());
        Spannable smsLeftSpannable = new SpannableString(smsLeftString);
        // The first span starts at the beginning of the text and ends 8 chars past the code
        // length; the second runs from code length plus 13 to the end. For example, a 3-char code
        // colors 0 to 11 and 16 to the end.
        smsLeftSpannable.setSpan(new ForegroundColorSpan(-11550231), 0, config.getSmsCode().length() + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsLeftSpannable.setSpan(new ForegroundColorSpan(-11550231), config.getSmsCode().length() + 13, smsLeftString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSmsLeft.setText(smsLeftSpannable);

        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnSmsRight = (ScoinButton) rootView.findViewById(R.id.btn_sms_right);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        // The close button is invisible, so it takes no clicks, and back is the only visible way
        // out of this screen.
        btnClose.setVisibility(View.INVISIBLE);

        btnUpdate.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSmsRight.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void trackScreen(){

    }

    @Override
    protected void setupScreen() {

        formValidator = new ValidatorGroup();
        otpValidator = new TextViewValidator(edtOtp);
        // The empty rule makes an update click do nothing until an OTP has been typed.
        otpValidator.addRule(new EmptyRule(getActivity()));

        formValidator.addValidator(otpValidator);
    }

    private void loadArguments(){
        // Without arguments, phone and user stay null.
        if(getArguments()!= null) {

            arguments = getArguments();

            if (arguments.containsKey("com.valraren.gamesdk.user_phone")) {
                phone = arguments.getString("com.valraren.gamesdk.user_phone");
            }
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                // Read with Bundle.get and cast, so the stored value has to be a UserInfo.
                user = (UserInfo) arguments.get("com.valraren.gamesdk.user");
            }
        }
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.btn_update) {
            if (formValidator.isValid()) {
                showProgress("",true);
                // Mirrors the visibility choice in onCreateView, so a hidden ID field is never
                // read.
                if (user!=null && TextUtils.isEmpty(user.idNumber))
                    requestManager.changePhone(
                            tag,
                            config.getAccessToken(),
                            edtCurrentPhone.getText().toString(),
                            "",
                            edtOtp.getText().toString().trim(),
                            createSuccessListener(),
                            createErrorListener()

                    );
                else
                    requestManager.changePhone(
                            tag,
                            config.getAccessToken(),
                            edtCurrentPhone.getText().toString(),
                            edtId.getText().toString().trim(),
                            edtOtp.getText().toString().trim(),
                            createSuccessListener(),
                            createErrorListener()

                    );
            }
        } else if (id == R.id.btn_sms_right) {
            try {
                // This opens the device SMS app prefilled with the OTP syntax rather than sending
                // the message directly. If no app handles the intent, the user is told so.
                Uri uri = Uri.parse("smsto:8030");
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                // The body carries the configured SMS code after a fixed prefix, and the recipient
                // comes from the smsto URI above.
                intent.putExtra("sms_body", "MOB OTP "+config.getSmsCode());
                startActivity(intent);
            }
            catch (Exception e){
                MessageHelper.showMessage(context, context.getString(R.string.error_cant_send_sms));
            }
        } else if (id == R.id.btn_back) {
            // Goes back to the previous fragment, while close ends the whole activity.
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());

                // Skips touching the dialog once the activity is finishing.
                if (progressDialog != null && !((Activity) context).isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                try {
                    // getBoolean and getInt throw when a key is missing, which lands in the catch
                    // below after the progress dialog is already gone, so the user sees no
                    // message.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    // Success needs both status true and error_code 0, so a true status with a
                    // nonzero code still falls through to the branches below.
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("UPDATE_PHONE", "SUCCESS","");
                        FirebaseHelper.selectContent("UPDATE_PHONE","SUCCESS","");
                        DialogHelper.showMessageDialog(context, "Thông báo","Chúc mừng bạn đã cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((Activity) context).finish();
                                // The empty ContentWrapper is posted only after the user taps the
                                // dialog, right after the activity is asked to finish.
                                EventBus.getDefault().post(new ContentWrapper(""));
                            }
                        });
                    } else  if (errorCode == -2){

                        try {
                            String cfString = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");

                            // This local config comes from the encrypted config.sdk file and hides
                            // the fragment's config field inside this block.
                            SdkConfig config = SdkConfig.fromJson(new JSONObject(cfString));
                            Intent intent = new Intent(context, AuthenActivity.class);
                            Bundle bundle = new Bundle();
                            // The cast assumes getLoginMethods returns an ArrayList, because
                            // putStringArrayList needs one.
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }

                        catch (Exception e){e.printStackTrace();}

                    } else {
                        // optString gives an empty string when "message" is missing, so the toast
                        // and the tracked label can both be blank.
                        String message = response.optString("message");
                        String label = message;
                        GoogleAnalyticHelper.trackEvent("UPDATE_PHONE", "ERROR", label);
                        FirebaseHelper.selectContent("UPDATE_PHONE", "ERROR", label);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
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
                String label = "";
                if (progressDialog != null && !((Activity) context).isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // The label stays empty when Volley gives no error or a blank message, and
                // tracking still happens.
                if (error!=null && !TextUtils.isEmpty(error.getMessage())){
                    label += error.getMessage();
                }
                // request fail
                GoogleAnalyticHelper.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR",label);
                FirebaseHelper.selectContent("UPDATE_PHONE", "CONNECTION_ERROR",label);
                // A generic message is shown in place of the Volley detail, which goes only to
                // analytics.
                MessageHelper.showMessage(getActivity(), getActivity().getString(R.string.maintain_error_message));

            }
        };
    }

}
