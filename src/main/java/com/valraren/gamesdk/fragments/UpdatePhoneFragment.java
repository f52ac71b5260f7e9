/*
 * Collects a phone number, checks it with PhoneRule and routes it by prefix. A trimmed number
 * starting with 0, +84 or 84 first requests an OTP and, on success, opens
 * UpdatePhoneNativeFragment. Any other number opens UpdatePhoneForeignerFragment directly. Both
 * next screens receive this fragment's argument Bundle with the entered phone added under the
 * user_phone key. OTP responses go through listener factories that dismiss the shared progress
 * dialog, log analytics, and on error code -2 reopen AuthenActivity with login methods from
 * config.sdk.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.PhoneRule;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhoneFragment extends BaseFragment implements View.OnClickListener {

	private ScoinEditText edtPhone;
	private ScoinButton btnContinue;
	private ImageButton btnBack;
	private ImageButton btnClose;
	
	private ValidatorGroup formValidator;
	
	private TextViewValidator phoneValidator;
	
	private Bundle arguments;
	
	/**
	 * Trimmed copy of the phone field; it is set only after validation passes and is used only for
	 * the prefix test.
	 */
	private String phone;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_update_phone, container, false);
		
		edtPhone = (ScoinEditText) rootView.findViewById(R.id.edt_phone);
		btnContinue = (ScoinButton) rootView.findViewById(R.id.btn_continue);
		btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
		btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
		
		btnClose.setVisibility(View.INVISIBLE);
		
		btnContinue.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		// This is the same Bundle passed on to the next fragment, with the phone added.
		arguments = getArguments() != null ? getArguments() : new Bundle();
		
		return rootView;
	}
	
	@Override
	protected void trackScreen() {
		// Only Google Analytics records this screen.
		GoogleAnalyticHelper.trackScreen("UPDATE_PHONE_NUMBER");
    }

	@Override
	protected void setupScreen() {
		formValidator = new ValidatorGroup();
		
		phoneValidator = new TextViewValidator(edtPhone);
		// PhoneRule is the only rule on the only validated field; onClick does nothing further
		// when it fails.
		phoneValidator.addRule(new PhoneRule(getActivity()));
		formValidator.addValidator(phoneValidator);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_continue) {
			if (formValidator.isValid()) {
				// The prefix test uses this trimmed text. For example, "090..." and "+8490..."
				// take the OTP route, "+6590..." goes to the foreigner screen, and any number
				// beginning with the digits 84 also takes the OTP route.
				phone = edtPhone.getText().toString().trim();
				
				// Validate so di dong
				if (phone.startsWith("0") || phone.startsWith("+84") || phone.startsWith("84")) {
					// TH la Viet Nam
					
					// Show progress dialog
					showProgress("", true);
					
					// Get OTP
					requestManager.getOtp(tag, config.getAccessToken(), edtPhone.getText().toString(), createOtpListener(), createOtpErrorListener());
				} else {
					// Nguoi nuoc ngoai
					if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
						// No request is made on this route, so any progress dialog still showing
						// is closed before the screen changes.
						progressDialog.dismiss();
					}
					
					// The tag lookup stops repeated taps from stacking a second foreigner screen.
					// Adding the replacement to the back stack lets that screen's back button
					// return here.
					if (getFragmentManager().findFragmentByTag("update_phone_foreigner") == null) {
						Fragment fragment = new UpdatePhoneForeignerFragment();
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						
						// The untrimmed field text is stored, and the foreigner screen requests a
						// missed call to exactly that value.
						arguments.putString("com.valraren.gamesdk.user_phone", edtPhone.getText().toString());
						
						fragment.setArguments(arguments);
						transaction.replace(R.id.container, fragment, "update_phone_foreigner");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
			}
		} else if (id == R.id.btn_back) {
			// Back and close both end the activity here, unlike the foreigner screen, whose back
			// only pops the stack.
			getActivity().finish();
		} else if (id == R.id.btn_close) {
			getActivity().finish();
		}
	}
	
	private Response.Listener<JSONObject> createOtpListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	logHelper.debug(tag, response.toString());
            	
            	if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
            	
            	try {
            		// error_code is read before status, so either missing key ends in the catch
            		// below with only a printed stack trace.
            		final int errorCode = response.getInt("error_code");
            		
            		if (response.getBoolean("status") && errorCode == 0) {
            			// A success is ignored when a native screen already exists, so duplicate
            			// responses cannot push it twice; analytics are logged only when the
            			// screen is actually opened.
            			if (getFragmentManager().findFragmentByTag("update_phone_native") == null) {
        					GoogleAnalyticHelper.trackEvent("GET_OTP", "SUCCESS", "");
        					FirebaseHelper.selectContent("GET_OTP", "SUCCESS", "");
        					
        					Fragment fragment = new UpdatePhoneNativeFragment();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            arguments.putString("com.valraren.gamesdk.user_phone", edtPhone.getText().toString());
                            
                            fragment.setArguments(arguments);
                            transaction.replace(R.id.container, fragment, "update_phone_native");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
            		} else if (errorCode == -2) {
            			// Mo lai man hinh dang nhap
            			try {
            				// Error code -2 reloads the SDK config and starts AuthenActivity with
            				// its login methods; failures are caught and only printed, leaving
            				// this screen open.
            				String encrypted = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
            				SdkConfig config = SdkConfig.fromJson(new JSONObject(encrypted));
            				
            				Intent appSdkIntent = new Intent(context, AuthenActivity.class);
                			
                			Bundle bundle = new Bundle();
                			bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                			appSdkIntent.putExtras(bundle);
                			
                			context.startActivity(appSdkIntent);
            			} catch (Exception e) {
    						e.printStackTrace();
    					}
            		} else {
            			// optString yields an empty string for a missing message, and that is what
            			// gets logged and shown.
            			String m = response.optString("message");
            			GoogleAnalyticHelper.trackEvent("GET_OTP", "ERROR", m);
            			FirebaseHelper.selectContent("GET_OTP", "ERROR", m);
            			
            			MessageHelper.showMessage(context, m);
            		}
            	} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
    }
	
	private Response.ErrorListener createOtpErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
			    if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			    
			    // Connection failures log the Volley message when it is non-empty, and the fixed
			    // retry text below is shown in both cases.
			    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
			    	GoogleAnalyticHelper.trackEvent("GET_OTP", "CONNECTION_ERROR", error.getMessage());
			    	FirebaseHelper.selectContent("GET_OTP", "CONNECTION_ERROR", error.getMessage());
			    } else {
			    	GoogleAnalyticHelper.trackEvent("GET_OTP", "CONNECTION_ERROR", "");
			    	FirebaseHelper.selectContent("GET_OTP", "CONNECTION_ERROR", "");
			    }
			    
                MessageHelper.showMessage(context, "Có lỗi xảy ra. Vui lòng thử lại sau !");
            }
        };
    }

}
