/*
 * Collects a phone number and sends it down one of two verification paths. Once the PhoneRule
 * validator passes, the trimmed input is checked for a leading "0", "+84" or "84". Those numbers
 * request an OTP and, on success, push AddPhoneNativeFragment; any other number pushes
 * AddPhoneForeignerFragment at once, with no request. Both pushes pass this fragment's arguments
 * bundle with the number added, so the next screen also gets the update type and session. In LOGIN
 * mode, leaving the screen or getting one particular server message broadcasts the session before
 * the activity finishes.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.PhoneRule;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPhoneFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinButton btnNext;
    private ScoinEditText phoneInput;
    private ValidatorGroup validator;
    private TextViewValidator fieldValidator;
    /**
     * This starts as an empty Bundle, so putString before a push works even when the fragment was
     * created without arguments. Once arguments exist, this points at that same bundle.
     */
    private Bundle arguments = new Bundle();
    private String phone;
    private LoginMode updateType;
    private ScoinSession session;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_phone, container, false);
        phoneInput = (ScoinEditText) rootView.findViewById(R.id.edt_phone);
        btnNext = (ScoinButton) rootView.findViewById(R.id.btn_next);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.INVISIBLE);
        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        //Get arguments
        readArguments();
        return rootView;
    }

    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if(arguments.containsKey("com.valraren.gamesdk.update_type")){
                // The update type is read only when its key is present, so updateType stays null
                // otherwise and every exit just finishes.
                updateType = (LoginMode) arguments.get("com.valraren.gamesdk.update_type");
            }
            if(updateType == LoginMode.LOGIN) {
                if (arguments.containsKey("com.valraren.gamesdk.user")) {
                    session = arguments.getParcelable("com.valraren.gamesdk.user");
                }
            }
        }
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("ADD_PHONE_NUMBER");
        FirebaseHelper.trackScreen(getActivity(), "ADD_PHONE_NUMBER");
    }

    @Override
    protected void setupScreen() {
        validator = new ValidatorGroup();
        fieldValidator = new TextViewValidator(phoneInput);
        // onClick depends on validator being built here, and the next button does nothing while
        // the phone rule fails.
        fieldValidator.addRule(new PhoneRule(getActivity()));
        validator.addValidator(fieldValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next) {
            if (validator.isValid()) {
                //CHECK PHONE NUMBER
                String phoneValue = phoneInput.getText().toString().trim();

                // The prefix test uses the trimmed copy kept in phone. For example, " 0912345678"
                // becomes "0912345678" and takes the OTP path, while "+15551234567" takes the
                // foreigner path.
                phone = phoneValue;
                if (phone.startsWith("0") || phone.startsWith("+84") || phone.startsWith("84")) {
                    showProgress("", true);
                    requestManager.getOtp(tag, config.getAccessToken(), phoneInput.getText().toString(), createGetOtpListener(), createGetOtpErrorListener());
                } else {
                    // The foreigner path makes no request, so any progress dialog still showing is
                    // closed before the screen changes.
                    if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // If a fragment tagged "add_phone_foreigner" already exists, nothing is
                    // pushed, which keeps a second copy off the stack.
                    Fragment addPhoneForeignerFragment = getFragmentManager().findFragmentByTag("add_phone_foreigner");
                    if (addPhoneForeignerFragment == null) {
                        Fragment fragment = new AddPhoneForeignerFragment();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        // The number is put into the same bundle object that is handed to the
                        // child, so the child also sees update_type and user.
                        arguments.putString("com.valraren.gamesdk.user_phone", phoneInput.getText().toString());
                        fragment.setArguments(arguments);
                        fragmentTransaction.replace(R.id.container, fragment, "add_phone_foreigner");
                        // Adding to the back stack lets the child's back button, which calls
                        // popBackStack, return to this screen.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            }
        } else if (id == R.id.btn_back) {
            // In LOGIN mode the back button broadcasts the session just like close does. Other
            // modes finish the activity.
            if(updateType == LoginMode.LOGIN){
                Intent i = new Intent("com.scoin.login.success");
                Bundle b = new Bundle();
                b.putParcelable("com.valraren.gamesdk.user", session);
                i.putExtras(b);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                ((Activity)context).finish();
            } else {
                ((Activity)context).finish();
            }

        } else if (id == R.id.btn_close) {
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
        }
    }

    private Response.Listener<JSONObject> createGetOtpListener() {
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
                    // error_code is read before status. If either key is missing, the
                    // JSONException catch only prints the trace, after the dialog has already been
                    // dismissed.
                    int errorCode = response.getInt("error_code");
                    boolean status = response.getBoolean("status");
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("GET_OTP", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_OTP", "SUCCESS", "");
                        // On success, AddPhoneNativeFragment is pushed under the tag
                        // "add_phone_native". The tag check stops duplicate pushes.
                        Fragment addPhoneNativeFragment = getFragmentManager().findFragmentByTag("add_phone_native");
                        if (addPhoneNativeFragment == null) {
                            Fragment fragment = new AddPhoneNativeFragment();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            arguments.putString("com.valraren.gamesdk.user_phone", phoneInput.getText().toString());
                            fragment.setArguments(arguments);
                            fragmentTransaction.replace(R.id.container, fragment, "add_phone_native");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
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
                        String message = response.getString("message");

                        // Only when the message exactly equals this fixed string and the mode is
                        // LOGIN does the flow end as finished. It broadcasts the session and
                        // closes the activity.
                        if(TextUtils.equals("S\u1ed1 \u0111i\u1ec7n tho\u1ea1i \u0111\u00e3 t\u1ed3n t\u1ea1i", message) && updateType == LoginMode.LOGIN){
                            Intent i = new Intent("com.scoin.login.success");
                            Bundle b = new Bundle();
                            b.putParcelable("com.valraren.gamesdk.user", session);
                            i.putExtras(b);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            getActivity().finish();
                        } else {
                            // Every other error message is recorded and shown to the user.
                            GoogleAnalyticHelper.trackEvent("GET_OTP", "ERROR", message);
                            MessageHelper.showMessage(context, message);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetOtpErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The Volley error text is recorded when present, and an empty label otherwise.
                // The user always gets the maintain_error_message string.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_OTP", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_OTP", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_OTP", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_OTP", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

}
