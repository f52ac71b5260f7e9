/*
 * Runs the second phone-update step for the numbers UpdatePhoneFragment sends here. On opening, it
 * asks the server to place a missed call to the phone passed in the arguments and stores the
 * keymatch value the server returns. The user then submits the OTP together with the phone, an
 * optional ID and that key. A two-minute CountDownTimer gates the recall button between
 * missed-call requests. Responses come back through listener factories that dismiss the shared
 * progress dialog, log to Google Analytics and Firebase, and on error code -2 reopen
 * AuthenActivity with login methods read from config.sdk.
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
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.ModelWrappers.ContentWrapper;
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

public class UpdatePhoneForeignerFragment extends BaseFragment implements View.OnClickListener {

	private ScoinEditText edtOtp;
	private ScoinEditText edtCurrentPhone;
	/**
	 * Optional ID field; it is hidden, and an empty string is sent in its place, when the passed
	 * user has no idNumber.
	 */
	private ScoinEditText edtId;
	private ScoinButton btnUpdate;
	private ScoinButton btnRecall;
	private ImageButton btnBack;
	private ImageButton btnClose;
	
	private ValidatorGroup formValidator;
	
	private TextViewValidator otpValidator;
	
	private Bundle arguments;
	private String userPhone;
	private UserInfo user;
	
	/**
	 * Set from data.keymatch of a successful missed-call response; it stays null until one arrives
	 * and is sent unchanged with the update request.
	 */
	private String keyMatch;
	
	/**
	 * Created in onCreateView and started only after a successful missed-call response; btnRecall
	 * stays disabled until it finishes.
	 */
	private CountDownTimer recallTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_update_phone_foreigner, container, false);
		
		edtOtp = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
		edtCurrentPhone = (ScoinEditText) rootView.findViewById(R.id.edt_current_phone);
		edtId = (ScoinEditText) rootView.findViewById(R.id.edt_id);
		
		try {
			// Any exception while reading arguments is swallowed, so a missing or wrongly typed
			// user leaves user null and the ID field visible.
			loadArguments();
			
			if (user != null && TextUtils.isEmpty(user.idNumber)) {
				edtId.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			
		}
		
		// Without a phone the fragment pops itself off the back stack, though the rest of this
		// method still builds the views. Callbacks of the first missed-call request use btnRecall
		// and recallTimer, which are assigned further down, so they must not run before this
		// method returns.
		if (TextUtils.isEmpty(userPhone)) {
			Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
			getFragmentManager().popBackStack();
		} else {
			// Get missed call
			requestMissedCall(userPhone);
		}
		
		// Two-minute window that ticks each second. The label shows whole seconds left, e.g.
		// 119500 ms remaining gives 119500/1000 = 119. onFinish re-enables the button so another
		// missed call can be requested.
		recallTimer = new CountDownTimer(120000L, 1000L) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				btnRecall.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished/1000 + " s");
			}
			
			@Override
			public void onFinish() {
				btnRecall.setText("Nhận lại cuộc gọi nhỡ");
				btnRecall.setEnabled(true);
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
		GoogleAnalyticHelper.trackScreen("UPDATE_PHONE_FOREIGNER");
		FirebaseHelper.trackScreen(getActivity(), "UPDATE_PHONE_FOREIGNER");
    }

	@Override
	protected void setupScreen() {
		formValidator = new ValidatorGroup();
		
		// This validator checks the OTP field, and only that it is not empty.
		// The phone and ID fields are not validated here.
		otpValidator = new TextViewValidator(edtOtp);
		otpValidator.addRule(new EmptyRule(getActivity()));
		formValidator.addValidator(otpValidator);
	}
	
	/**
	 * Copies the phone and the UserInfo from the fragment arguments. An absent key leaves its
	 * field null, which onCreateView treats as an error for the phone and as "keep the ID field"
	 * for the user.
	 */
	private void loadArguments() {
		if (getArguments() != null) {
			arguments = getArguments();
			
			if (arguments.containsKey("com.valraren.gamesdk.user_phone")) {
				userPhone = arguments.getString("com.valraren.gamesdk.user_phone");
			}
			
			if (arguments.containsKey("com.valraren.gamesdk.user")) {
				user = (UserInfo) arguments.get("com.valraren.gamesdk.user");
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_update) {
			// Nothing is sent unless the OTP field is non-empty; the progress dialog shown here is
			// dismissed by either update listener.
			if (formValidator.isValid()) {
				showProgress("", true);
				
				// When the user has no idNumber, the ID field was hidden, so an empty ID is sent.
				// Otherwise, including when no user was passed, the trimmed ID text goes up. Both
				// calls carry the untrimmed phone field, the trimmed OTP, keyMatch and the phone
				// from the arguments.
				if (user != null && TextUtils.isEmpty(user.idNumber)) {
					requestManager.updatePhone(tag, config.getAccessToken(), edtCurrentPhone.getText().toString(), "", edtOtp.getText().toString().trim(), keyMatch, userPhone, createUpdateListener(), createUpdateErrorListener());
				} else {
					requestManager.updatePhone(tag, config.getAccessToken(), edtCurrentPhone.getText().toString(), edtId.getText().toString().trim(), edtOtp.getText().toString().trim(), keyMatch, userPhone, createUpdateListener(), createUpdateErrorListener());
				}
			}
		} else if (id == R.id.btn_back) {
			// Back returns to the previous fragment instead of closing the activity.
			getFragmentManager().popBackStack();
		} else if (id == R.id.btn_close) {
			getActivity().finish();
		} else if (id == R.id.btn_recall) {
			if (!TextUtils.isEmpty(userPhone)) {
				// Disabled before the request so repeated taps do not start several calls. A
				// failed request enables it again, and success leaves it off until the timer
				// finishes.
				btnRecall.setEnabled(false);
				requestMissedCall(userPhone);
			}
		}
	}
	
	private Response.Listener<JSONObject> createUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	logHelper.debug(tag, response.toString());
            	
            	// The context is cast to Activity to check isFinishing, so the dismiss is skipped
            	// while the activity is closing.
            	if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
            	
            	try {
            		// getBoolean and getInt throw JSONException when status or error_code is
            		// missing. The catch below only prints it, so the user gets no message once
            		// the dialog is gone.
            		final boolean status = response.getBoolean("status");
            		final int errorCode = response.getInt("error_code");
            		
            		if (status && errorCode == 0) {
            			GoogleAnalyticHelper.trackEvent("UPDATE_PHONE", "SUCCESS", "");
            			FirebaseHelper.selectContent("UPDATE_PHONE", "SUCCESS", "");
            			
            			// Only after the user confirms does the activity close and an empty
            			// ContentWrapper go out on the default EventBus.
            			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						dialog.dismiss();
        						((Activity) context).finish();
        						
        						EventBus.getDefault().post(new ContentWrapper(""));
        					}
        				};
        				
        				DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công", onClick);
            		} else if (errorCode == -2) {
            			// Mo lai man hinh dang nhap
            			try {
            				// Error code -2 rebuilds SdkConfig from config.sdk in the app's
            				// package folder and opens AuthenActivity with its login methods. Any
            				// failure here, including a login-method list that is not an
            				// ArrayList, is caught and only printed.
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
            			// optString gives an empty string when message is absent, so this branch
            			// cannot throw; that empty text is then logged and toasted.
            			String m = response.optString("message");
            			GoogleAnalyticHelper.trackEvent("UPDATE_PHONE", "ERROR", m);
            			FirebaseHelper.selectContent("UPDATE_PHONE", "ERROR", m);
            			
            			Toast.makeText(context, m, Toast.LENGTH_LONG).show();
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
			    if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			    
			    // The analytics label is the error message when there is one, else empty; the
			    // maintain_error_message string is shown to the user in both cases.
			    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
			    	GoogleAnalyticHelper.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", error.getMessage());
			    	FirebaseHelper.selectContent("UPDATE_PHONE", "CONNECTION_ERROR", error.getMessage());
			    } else {
			    	GoogleAnalyticHelper.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", "");
			    	FirebaseHelper.selectContent("UPDATE_PHONE", "CONNECTION_ERROR", "");
			    }
			    
			    MessageHelper.showMessage(getActivity(), getActivity().getString(R.string.maintain_error_message));
            }
        };
    }
	
	/**
	 * Does nothing for an empty phone; otherwise the two listeners below drive btnRecall and
	 * recallTimer from the response.
	 */
	private void requestMissedCall(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			requestManager.getMissedCall(tag, phone, createMissedCallListener(), createMissedCallErrorListener());
		}
	}
	
	private Response.Listener<JSONObject> createMissedCallListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	logHelper.debug(tag, response.toString());
            	
            	if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
            	
            	try {
            		final boolean status = response.getBoolean("status");
            		final int errorCode = response.getInt("error_code");
            		
            		// On success the button stays off and the timer starts, so the user waits 120
            		// s before recall works again. keymatch is read only when both data and
            		// data.keymatch are present; otherwise the earlier keyMatch is kept.
            		if (status && errorCode == 0) {
            			btnRecall.setEnabled(false);
            			GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
            			FirebaseHelper.selectContent("GET_MISSED_CALL", "SUCCESS", "");
            			
            			if (response.has("data")) {
            				JSONObject data = response.getJSONObject("data");
            				
            				if (data.has("keymatch")) {
            					keyMatch = data.getString("keymatch");
            				}
            			}
            			
            			recallTimer.start();
            		} else {
            			// No call is placed, so the user may ask again at once.
            			btnRecall.setEnabled(true);
            			// getString throws when message is missing, which skips the analytics and
            			// the message; the button was already re-enabled just above.
            			String message = response.getString("message");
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
            	// A connection failure re-enables recall at once and records analytics, but shows
            	// the user no message.
            	btnRecall.setEnabled(true);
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
