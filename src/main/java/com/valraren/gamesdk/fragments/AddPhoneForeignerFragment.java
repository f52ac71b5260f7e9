/*
 * Runs the missed-call check for a phone number that did not take the OTP path. On creation it
 * asks the server, through requestManager, to place a missed call to the number from the
 * arguments. A successful reply stores the returned keymatch and starts a two-minute countdown
 * that re-enables the recall button. The update button then sends the number, the keymatch and the
 * typed code together. The phone, keyMatch, updateType and session fields are shared by the click
 * handler and the Volley listeners, and no update is sent until a missed-call reply has filled
 * keyMatch.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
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
import com.valraren.gamesdk.models.LoginMode;
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.models.ScoinSession;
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

public class AddPhoneForeignerFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinButton btnUpdate;
    private ScoinButton btnRecall;
    private ScoinEditText otpInput;
    private ValidatorGroup validator;
    private TextViewValidator fieldValidator;
    private Bundle arguments;
    private String phone;
    /**
     * Only a successful missed-call reply that carries data.keymatch sets this. A later success
     * without that key leaves the earlier value in place.
     */
    private String keyMatch;
    /**
     * LOGIN makes every finishing path broadcast the session on "com.scoin.login.success" before
     * the activity closes. Any other value, including null when the key is absent, just finishes.
     */
    private LoginMode updateType;
    private ScoinSession session;
    /**
     * This timer is built in onCreateView and started only by the missed-call success listener, so
     * each successful request restarts the full countdown.
     */
    private CountDownTimer countDownTimer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_phone_foreigner, container, false);
        otpInput = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        // This must run before the empty-phone check below, because that check reads the phone
        // field it fills.
        readArguments();
        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnRecall = (ScoinButton) rootView.findViewById(R.id.btn_recall);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.INVISIBLE);
        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnRecall.setOnClickListener(this);
        // A missing number leaves this screen straight away with a toast. A present number
        // triggers the first missed-call request without any button press.
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(context, "C\u00f3 l\u1ed7i x\u1ea3y ra. Vui l\u00f2ng th\u1eed l\u1ea1i", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
        } else {
            requestMissedCall(phone);
        }
        // The timer counts 2 * 60 * 1000 = 120000 ms in 1000 ms steps.
        countDownTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction. For example, 45500 ms left shows 45, and
                // the first tick shows 119 or 120.
                btnRecall.setText("Ch\u01b0a c\u00f3 cu\u1ed9c g\u1ecdi nh\u1ee1, th\u1eed l\u1ea1i sau " + millisUntilFinished / 1000 + " s");
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button is enabled again so the user can ask for
                // another call.
                btnRecall.setText("Nh\u1eadn l\u1ea1i cu\u1ed9c g\u1ecdi nh\u1ee1");
                btnRecall.setEnabled(true);
            }
        };
        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("ADD_PHONE_NUMBER_FOREIGNER");
        FirebaseHelper.trackScreen(getActivity(), "ADD_PHONE_NUMBER_FOREIGNER");
    }

    /**
     * Copies the caller's bundle and picks up the number that AddPhoneFragment put under
     * "com.valraren.gamesdk.user_phone".
     */
    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            // If the key is absent, get returns null, which never equals LOGIN, so session stays
            // null.
            updateType = (LoginMode) arguments.get("com.valraren.gamesdk.update_type");
            if (arguments.containsKey("com.valraren.gamesdk.user_phone")) {
                phone = getArguments().getString("com.valraren.gamesdk.user_phone");
            }

            // The session is read only in LOGIN mode, since only that mode broadcasts it on exit.
            if(updateType == LoginMode.LOGIN) {
                if (arguments.containsKey("com.valraren.gamesdk.user")) {
                    session = arguments.getParcelable("com.valraren.gamesdk.user");
                }
            }

        }
    }

    @Override
    protected void setupScreen() {
        // onClick calls validator.isValid(), so it relies on the validator built here. The only
        // rule is EmptyRule, so any non-empty code passes.
        validator = new ValidatorGroup();
        fieldValidator = new TextViewValidator(otpInput);

        fieldValidator = new TextViewValidator(otpInput);
        fieldValidator.addRule(new EmptyRule(getActivity()));
        validator.addValidator(fieldValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            if (validator.isValid()) {
                // The update request needs both the number and the keymatch from a successful
                // missed-call response. Until then nothing is sent.
                if(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(keyMatch)){
                    showProgress("", true);
                    // The access token comes from the shared config. The code is taken from the
                    // field as typed, without trimming.
                    requestManager.updatePhone(tag,
                            config.getAccessToken(),
                            phone,
                            keyMatch,
                            otpInput.getText().toString(),
                            createUpdatePhoneListener(),
                            createUpdatePhoneErrorListener());
                }

            }
        } else if (id == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            // In LOGIN mode the session goes out in a local broadcast before the activity
            // finishes. Other modes only finish.
            if(updateType == LoginMode.LOGIN){
                Intent i = new Intent("com.scoin.login.success");
                Bundle b = new Bundle();
                b.putParcelable("com.valraren.gamesdk.user", session);
                i.putExtras(b);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                getActivity().finish();
            } else {
                getActivity().finish();
            }
        } else if( id == R.id.btn_recall){
            if(!TextUtils.isEmpty(phone)){
                // The button is disabled before the request so it cannot be pressed twice. A
                // failed request enables it again; on success it stays disabled until the
                // countdown ends.
                btnRecall.setEnabled(false);
                requestMissedCall(phone);
            }

        }
    }

    private Response.Listener<JSONObject> createUpdatePhoneListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // The dialog is dismissed only while the activity is still alive and the dialog is
                // showing, so a late reply after finishing does nothing to it.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // getBoolean and getInt throw if "status" or "error_code" is missing. The
                    // catch below then only prints the trace, and the user sees nothing.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // A reply counts as success only when both status is true and error_code is 0.
                    // For example, status true with error_code 3 goes to the message branch.
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "SUCCESS", "");
                        FirebaseHelper.selectContent("ADD_PHONE_NUMBER_FOREIGNER", "SUCCESS", "");
                        DialogHelper.showMessageDialog(context, "Th\u00f4ng b\u00e1o", "Ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 c\u1eadp nh\u1eadt th\u00f4ng tin th\u00e0nh c\u00f4ng", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The session is attached as an extra, then the activity finishes,
                                // then an empty-content ContentWrapper is posted on the default
                                // EventBus.
                                if (updateType == LoginMode.LOGIN) LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.scoin.login.success").putExtra("com.valraren.gamesdk.user", session));
                                ((Activity)context).finish();
                                EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
                            }
                        });
                    } else if(errorCode == -2) {
                        try {
                            String configString = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                            SdkConfig config = SdkConfig.fromJson(new JSONObject(configString));
                            Intent i = new Intent(context, AuthenActivity.class);
                            Bundle b = new Bundle();
                            b.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>)config.getLoginMethods());
                            i.putExtras(b);
                            context.startActivity(i);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        // Any other error shows the server's "message" text and records it in both
                        // analytics services.
                        String errorMessage = response.getString("message");
                        GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "ERROR", errorMessage);
                        FirebaseHelper.selectContent("ADD_PHONE_NUMBER_FOREIGNER", "ERROR", errorMessage);
                        MessageHelper.showMessage(getActivity(), errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createUpdatePhoneErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The Volley error text is recorded when present, and an empty label otherwise.
                // The user always sees the maintain_error_message string.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", error.getMessage());
                }else {
                    GoogleAnalyticHelper.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * An empty number skips the request, so no listener runs and the button state stays as the
     * caller left it.
     */
    private void requestMissedCall(String foreignPhone) {
        if (!TextUtils.isEmpty(foreignPhone)) {
            requestManager.getMissedCall(tag, foreignPhone, createMissedCallListener(), createMissedCallErrorListener());
        }
    }

    private Response.Listener<JSONObject> createMissedCallListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {

                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        // The button stays disabled while the countdown runs, and onFinish enables
                        // it again.
                        btnRecall.setEnabled(false);
                        GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
                        // keymatch is read only when both "data" and "data.keymatch" exist.
                        if(response.has("data")){
                            JSONObject dataObject = response.getJSONObject("data");
                            if(dataObject.has("keymatch")){
                                keyMatch = dataObject.getString("keymatch");
                            }
                        }
                        // The countdown starts only after a success reply. A reply missing
                        // "status" or "error_code" ends in the catch and leaves the recall button
                        // disabled.
                        countDownTimer.start();
                    }  else {
                        // A server-side failure makes the button usable again right away and shows
                        // the server's message.
                        btnRecall.setEnabled(true);
                        String errorMessage = response.getString("message");
                        GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "ERROR", errorMessage);
                        MessageHelper.showMessage(context, errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createMissedCallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport failure the button is re-enabled and the event is recorded in
                // Google Analytics only. No message is shown to the user.
                btnRecall.setEnabled(true);
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", error.getMessage());
                }else {
                    GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                }
            }
        };
    }

}
