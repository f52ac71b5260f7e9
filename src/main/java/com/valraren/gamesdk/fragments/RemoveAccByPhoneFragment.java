/*
 * Removes a linked Facebook or Google login from the account after a missed call is placed to the
 * account's phone. readArguments pulls the provider and the UserInfo from the fragment arguments.
 * onCreateView then requests a missed call to that phone at once, or leaves the screen if no phone
 * is known. A successful missed-call response stores the keymatch value and starts a two-minute
 * timer that keeps the recall button disabled. Pressing complete sends the typed code, the
 * provider label and keyMatch through removeOpenIdByPhone; success shows a dialog that posts a
 * ContentWrapper event and finishes the activity.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.LoginProvider;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.ModelWrappers.ContentWrapper;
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

public class RemoveAccByPhoneFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText otpEdit;
    private ScoinButton recallButton;
    private ScoinButton completeButton;

    private ImageButton backButton;
    private ImageButton closeButton;
    private ScoinTextView headerText;

    private Bundle arguments;
    /**
     * Filled from config only when a user argument is present; if it stays empty, the SMS branch
     * of onClick pops the screen instead of texting.
     */
    private String midCode = "";

    private UserInfo user;
    /**
     * Set from data.keymatch of a successful missed-call response and null until then; each later
     * success that carries the key replaces it.
     */
    private String keyMatch;
    private String phone = "";
    /**
     * Provider label sent with the removal request; it stays empty unless the argument is FACEBOOK
     * or GOOGLE.
     */
    private String accountTypeName = "";
    private LoginProvider accountType;

    private ValidatorGroup validators;
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_remove_acc_by_phone_foreigner, container, false);

        otpEdit = rootView.findViewById(R.id.edt_otp);

        recallButton = rootView.findViewById(R.id.btn_recall);
        completeButton = rootView.findViewById(R.id.btn_complete);
        backButton = rootView.findViewById(R.id.btn_back);
        closeButton = rootView.findViewById(R.id.btn_close);
        closeButton.setVisibility(View.INVISIBLE);

        headerText = rootView.findViewById(R.id.tv_header);
        headerText.setText("Tài khoản kết nối");

        recallButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        // Must run before the phone check below, because it is what fills phone.
        readArguments();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            // With no phone the fragment pops itself, but the rest of onCreateView still runs,
            // builds the timer and returns the view.
            getFragmentManager().popBackStack();
        } else {
            requestMissedCall(phone);
        }

        // Two-minute cooldown ticking each second; the recall button is re-enabled when it ends.
        countDownTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so for example 119500 ms left shows as 119
                // s.
                recallButton.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished / 1000 + " s");
            }

            @Override
            public void onFinish() {
                recallButton.setText("Nhận lại cuộc gọi nhỡ");
                // Apart from the failure paths of the missed-call request, this is the only place
                // recall is re-enabled.
                recallButton.setEnabled(true);
            }
        };

        return rootView;
    }

    @Override
    protected void trackScreen() {
        // Track screen
        GoogleAnalyticHelper.trackScreen("REMOVE_OPENID_BY_PHONE");
        FirebaseHelper.trackScreen(getActivity(), "REMOVE_OPENID_BY_PHONE");
    }

    @Override
    protected void setupScreen() {
        validators = new ValidatorGroup();

        // Only emptiness is checked; the code is sent as typed, with no trimming.
        TextViewValidator otpValidator = new TextViewValidator(otpEdit);
        otpValidator.addRule(new EmptyRule(context));

        validators.addValidator(otpValidator);
    }

    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.openid.acc.type")) {
                // Any other LoginProvider value, or a missing key, leaves accountTypeName empty.
                accountType = (LoginProvider) getArguments().get("com.valraren.openid.acc.type");
                if (accountType == LoginProvider.FACEBOOK) {
                    accountTypeName = "facebook";

                } else if (accountType == LoginProvider.GOOGLE) {
                    accountTypeName = "google";
                }
            }

            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                user = (UserInfo) getArguments().get("com.valraren.gamesdk.user");
                if (user != null) {
                    // phone and midCode are set only for a non-null user, so a missing user leaves
                    // phone empty and onCreateView leaves the screen.
                    phone = user.phone;
                    midCode = config.getMidCode();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            // Back pops only this fragment and keeps the hosting activity open.
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_complete) {
            if (validators.isValid()) {
                showProgress("", true);
                // keyMatch ties this code to the last successful missed call, and accountTypeName
                // is the provider label from readArguments.
                requestManager.removeOpenIdByPhone(tag, config.getAccessToken(), otpEdit.getText().toString(),
                        accountTypeName,
                        keyMatch,
                        createRemoveListener(),
                        createRemoveErrorListener());
            }
        } else if (id == R.id.btn_sms_right) {
            if (!TextUtils.isEmpty(midCode)) {
                // Any exception from starting the SMS activity, such as no app handling smsto, is
                // swallowed with no message.
                try {
                    Uri sms_uri = Uri.parse("smsto:0000");
                    Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                    sms_intent.putExtra("sms_body", "MID DT " + midCode);
                    startActivity(sms_intent);
                } catch (Exception ex) {
                }
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (id == R.id.btn_recall && !TextUtils.isEmpty(phone)) {
            // The button is disabled before the request so repeated taps cannot queue several
            // calls; the listeners decide when it comes back.
            recallButton.setEnabled(false);
            requestMissedCall(phone);
        }
    }

    // REMOVE OPENIDS BY PHONE REQUEST & LISTENER

    private Response.Listener<JSONObject> createRemoveListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // Skips dismissing when no dialog exists, the activity is finishing, or the dialog
                // is already hidden.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("REMOVE_OPENID_PHONE", "SUCCESS", "");
                        FirebaseHelper.selectContent("REMOVE_OPENID_PHONE", "SUCCESS", "");

                        DialogHelper.showMessageDialog(context, "Thông báo", "Gỡ tài khoản thành công", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The event is posted before the dialog is dismissed and the
                                // activity is finished.
                                EventBus.getDefault().post(new ContentWrapper(""));
                                dialog.dismiss();
                                ((Activity) context).finish();
                            }
                        });

                    } else {
                        // optString returns an empty string when message is absent, so this path
                        // never throws; the user may then see an empty message.
                        String message = response.optString("message");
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

    private Response.ErrorListener createRemoveErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    // MISSED CALL REQUEST & LISTENER

    private void requestMissedCall(String phone) {
        // This guard repeats the callers' checks, so an empty phone is never sent to
        // getMissedCall.
        if (!TextUtils.isEmpty(phone))
            requestManager.getMissedCall(tag, phone, createMissedCallListener(), createMissedCallErrorListener());
    }

    private Response.Listener<JSONObject> createMissedCallListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // requestMissedCall opens no progress dialog itself, so this only closes one that
                // is already up, for example from a removal request in flight.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (status && errorCode == 0) {
                        // The first request from onCreateView does not disable recall beforehand,
                        // so success disables it here for the cooldown.
                        recallButton.setEnabled(false);
                        GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_MISSED_CALL", "SUCCESS", "");
                        if (response.has("data")) {
                            JSONObject missedCallObj = response.getJSONObject("data");
                            // Without data.keymatch, keyMatch keeps its previous value, which is
                            // null if no earlier response supplied one.
                            if (missedCallObj.has("keymatch"))
                                keyMatch = missedCallObj.getString("keymatch");
                        }
                        // The timer is built in onCreateView; its onFinish re-enables recall after
                        // 120000 ms.
                        countDownTimer.start();

                    } else {
                        // No call is placed, so the user may ask again at once.
                        recallButton.setEnabled(true);
                        String message = response.optString("message");
                        GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "ERROR", message);
                        FirebaseHelper.selectContent("GET_MISSED_CALL", "ERROR", message);
                        MessageHelper.showMessage(context, message);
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
                // A transport failure re-enables recall at once and only records analytics; unlike
                // the removal error path, no message is shown.
                recallButton.setEnabled(true);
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
