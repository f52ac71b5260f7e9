/*
 * Lets a foreign user lock or unlock their account by sending an OTP together with a keymatch
 * value obtained from a missed-call request. onCreateView takes the user from the arguments, sets
 * lockAction to the opposite of the current lock state and at once requests a missed call to the
 * stored phone. A successful recall reply saves keymatch, disables the recall button and starts a
 * 120-second countdown that re-enables it. Update sends the typed OTP with lockAction and keyMatch
 * through requestManager. Its listener shows a success dialog, sends error_code -2 to
 * AuthenActivity, or shows the server's message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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
import com.valraren.gamesdk.models.ModelWrappers.ContentWrapper;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LockAccountForeignerFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinButton btnRecall;
    private ScoinButton btnUpdate;
    private ScoinEditText edtOtp;

    private TextViewValidator otpWatcher;
    private ValidatorGroup inputValidator;

    private Bundle arguments;

    /**
     * lockAction is "unlock" for a locked account and "lock" otherwise, and it stays null without
     * a user argument. keyMatch is null until a recall reply carries data.keymatch and then holds
     * the latest one.
     */
    private String lockAction;
    private UserInfo account;
    /**
     * Runs 120 s in 1 s steps and is started only by a successful recall reply.
     */
    private CountDownTimer recallTimer;
    private String keyMatch;
    private String phoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adv_security_foreigner , container, false);

        edtOtp = (ScoinEditText) rootView.findViewById(R.id.edt_otp);

        // Any exception while reading the user, such as a null or wrongly typed entry, is
        // swallowed and leaves phoneNumber null, which the check below turns into an error toast.
        try {
            readAccountArgs();
            if(account != null){
                phoneNumber = account.phone;
            }
        }catch (Exception ex){}

        // finish doesn't end this method: the timer and buttons below are still set up and the
        // view returned, but no recall request is made.
        if(TextUtils.isEmpty(phoneNumber)){
            Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            ((Activity)context).finish();
        }else {
            // auto goi api recall call
            requestRecallCall(phoneNumber);
        }

        // The recall reply's listener uses recallTimer and btnRecall. Both are assigned in the
        // rest of this method, before Volley delivers that reply on the main thread.
        recallTimer = new CountDownTimer(120 * 1000, 1000) {

            // Shows whole seconds left, rounded down: at 95,400 ms remaining the text ends in 95
            // s.
            public void onTick(long millisUntilFinished) {
                LockAccountForeignerFragment.this.btnRecall.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished / 1000 + " s");
            }

            // After a successful recall only this re-enables the button, since the success handler
            // keeps it disabled.
            public void onFinish() {
                LockAccountForeignerFragment.this.btnRecall.setText("Nhận lại cuộc gọi nhỡ");
                LockAccountForeignerFragment.this.btnRecall.setEnabled(true);
            }
        };

        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnRecall = (ScoinButton) rootView.findViewById(R.id.btn_recall);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.INVISIBLE);
        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnRecall.setOnClickListener(this);


        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("LOCK_ACCOUNT_FOREIGNER");
        FirebaseHelper.trackScreen(getActivity(), "LOCK_ACCOUNT_FOREIGNER");
    }

    @Override
    protected void setupScreen() {
        // The update branch of onClick relies on this group; its single rule rejects an empty OTP
        // field.
        inputValidator = new ValidatorGroup();
        otpWatcher = new TextViewValidator(edtOtp);

        //active cho validate td
        otpWatcher = new TextViewValidator(edtOtp);
        otpWatcher.addRule(new EmptyRule(getActivity()));
        inputValidator.addValidator(otpWatcher);
    }


    private void readAccountArgs() {
        if (getArguments()!=null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                account = (UserInfo) arguments.get("com.valraren.gamesdk.user");
                // A user entry that maps to null throws here, and onCreateView catches it.
                if(account.isLocked){
                    lockAction = "unlock"; // => save to api
                }else {
                    lockAction = "lock";
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_update) {
            if (inputValidator.isValid()) {
                this.showProgress("", true);
                // keyMatch may still be null if no recall reply has carried one, and it is sent as
                // is.
                requestManager.lockAccount(tag, config.getAccessToken(), edtOtp.getText().toString(), lockAction ,keyMatch, createLockListener(), createLockErrorListener());
            }
        } else if (viewId == R.id.btn_back) {
            getActivity().finish();
        } else if (viewId == R.id.btn_close) {
            getActivity().finish();
        } else if (viewId == R.id.btn_recall && !TextUtils.isEmpty(phoneNumber)) {
            // Disabled at once so repeated taps don't queue several calls; it is re-enabled by the
            // timer's end or by a failed request.
            btnRecall.setEnabled(false);
            requestRecallCall(phoneNumber);
        }
    }

    // **************** Handle api ************************

    private Response.Listener<JSONObject> createLockListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // Success needs status true and error_code 0. A missing field throws into the
                    // JSONException handler, which only prints it.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {

                        // Which dialog appears depends on lockAction; if it is null, neither
                        // branch runs and a success reply shows nothing.
                        if(TextUtils.equals(lockAction , "unlock")){
                            GoogleAnalyticHelper.trackEvent("UNLOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");
                            FirebaseHelper.selectContent("UNLOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");

                            DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã mở khóa cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((Activity)context).finish();

                                    // Order after the user confirms: dismiss, finish the activity,
                                    // then post an empty ContentWrapper on the default EventBus.
                                    EventBus.getDefault().post(new ContentWrapper(""));
                                }
                            });

                        }else if(TextUtils.equals(lockAction , "lock")){
                            GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");
                            FirebaseHelper.selectContent("LOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");

                            DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã khóa cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((Activity)context).finish();

                                    EventBus.getDefault().post(new ContentWrapper(""));
                                }
                            });
                        }


                    } else if(errorCode == -2){
                        try {

                            // error_code -2 => goto relogin
                            String data = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                            // This local config comes from the encrypted config.sdk file and hides
                            // the fragment's config field. Any failure in reading, parsing or the
                            // ArrayList cast below is only printed.
                            SdkConfig config = SdkConfig.fromJson(new JSONObject(data));
                            // goto login
                            Intent intent = new Intent(context, AuthenActivity.class);

                            Bundle args = new Bundle();
                            args.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList) config.getLoginMethods());

                            intent.putExtras(args);
                            context.startActivity(intent);

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }else {
                        String message = response.getString("message");
                        GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_FOREIGNER", "ERROR", message);
                        FirebaseHelper.selectContent("LOCK_ACCOUNT_FOREIGNER", "ERROR", message);

                        // Unlike the recall path, the server message is shown as a long Toast with
                        // no fallback when it is empty.
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createLockErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Tracking gets the error's message when it has one, else an empty label; the user
                // always sees the maintenance message.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", "");
                }

                MessageHelper.showMessage(getActivity(), getActivity().getString(R.string.maintain_error_message));
            }
        };
    }

    // ********************  reloader call *************
    private void requestRecallCall(String phoneNumber) {
        // An empty or null number sends nothing; keyMatch and the countdown are set only by the
        // listener below.
        if (!TextUtils.isEmpty(phoneNumber)) {
            requestManager.getMissedCall(tag, phoneNumber, createRecallListener(), createRecallErrorListener());
        }
    }

    private Response.Listener<JSONObject> createRecallListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());

                // The recall request never opens the progress dialog itself, but one left open by
                // an update is closed here too.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        // Keeps the button off during the countdown, including after the automatic
                        // first request, where it was never disabled.
                        btnRecall.setEnabled(false);

                        GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_MISSED_CALL", "SUCCESS", "");

                        // keymatch is optional: without data or data.keymatch the previous
                        // keyMatch is kept.
                        if(response.has("data")){
                            JSONObject data = response.getJSONObject("data");
                            if(data.has("keymatch")){
                                keyMatch = data.getString("keymatch");
                            }
                        }

                        // Starts the 120 s countdown whose onFinish re-enables the button.
                        recallTimer.start();

                    } else {
                        // A failed reply re-enables the button at once so the user can retry. If
                        // the message key is missing, the next line throws into the handler below.
                        btnRecall.setEnabled(true);
                        String message = response.getString("message");
                        GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "ERROR", message);
                        FirebaseHelper.selectContent("GET_MISSED_CALL", "ERROR", message);

                        // An empty server message falls back to a generic retry text.
                        if(!TextUtils.isEmpty(message)){
                            MessageHelper.showMessage(context, message);
                        }else {
                            MessageHelper.showMessage(context, "Có lỗi xảy ra. Vui lòng thử lại sau !");
                        }
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
        };
    }

    private Response.ErrorListener createRecallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors re-enable the button and are only tracked; the user sees no
                // message.
                LockAccountForeignerFragment.this.btnRecall.setEnabled(true);

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_MISSED_CALL", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                }
            }
        };
    }

}
