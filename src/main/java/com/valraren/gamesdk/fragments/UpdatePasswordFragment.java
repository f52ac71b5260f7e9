/*
 * Lets a signed-in user change the account password and then signs in again with the new one.
 * onCreateView binds the three password fields, and setupScreen wraps them in validators, so it
 * must run after onCreateView. Submit sends the old and new passwords with the access token. On
 * success, the OK button of the confirmation dialog issues a login with the stored user name and
 * the new password. The login listeners save the returned session, finish the host activity and
 * post an empty ContentWrapper event. The update listeners handle errors like the ID form: -2
 * opens AuthenActivity, and other codes show the server message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.confirm.ConfirmValidator;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.validation.rule.SimplePasswordRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on inherited rootView, config, context, requestManager, tag, logHelper and
 * progressDialog. context must be an Activity because every listener casts it to one.
 */
public class UpdatePasswordFragment extends BaseFragment implements View.OnClickListener {
	private ScoinButton submitButton;
	private ImageButton backButton;
	private ImageButton closeButton;
	private ScoinEditText oldPasswordField;
	private ScoinEditText newPasswordField;
	private ScoinEditText confirmPasswordField;

	private ValidatorGroup validators;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_update_pw, container,
				false);

		submitButton = (ScoinButton) rootView.findViewById(R.id.btn_complete);
		backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
		closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
		// Hidden but still taking its space; only submit and back are wired.
		closeButton.setVisibility(View.INVISIBLE);

		oldPasswordField = (ScoinEditText) rootView
				.findViewById(R.id.edt_old_password);
		newPasswordField = (ScoinEditText) rootView
				.findViewById(R.id.edt_new_password);
		confirmPasswordField = (ScoinEditText) rootView
				.findViewById(R.id.edt_confirm_password);

		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		return rootView;
	}

	/**
	 * Empty, and unlike the ID form, setupScreen here sends no screen tracking either.
	 */
	@Override
	protected void trackScreen() {
			
	}
	
	@Override
	protected void setupScreen() {
	    validators = new ValidatorGroup();
	    
		// Old password Validator
		TextViewValidator oldPasswordValidator = new TextViewValidator(oldPasswordField);
		oldPasswordValidator.addRule(new EmptyRule(context));

		// New password Validator
		TextViewValidator newPasswordValidator = new TextViewValidator(newPasswordField);
		newPasswordValidator.addRule(new EmptyRule(context));

		// The confirm field has no rules of its own and is checked only through this pairing with
		// the new password.
		ConfirmValidator passwordValidator = new ConfirmValidator(
				newPasswordField, confirmPasswordField);
		RegexpRule regexpRule = new RegexpRule(context, R.string.validator_string_length);
		// The pattern checks length only: 6 to 16 characters of any kind except line breaks. For
		// example, "abc12" (5) fails and "abcdef" (6) passes. The rule is attached to the
		// new-password validator even though it is created after the ConfirmValidator.
		regexpRule.setPattern("^.{6,16}$");
		newPasswordValidator.addRule(regexpRule);
		newPasswordValidator.addRule(new SimplePasswordRule(context));
		
		validators.addValidator(newPasswordValidator);
		validators.addValidator(oldPasswordValidator);
		validators.addValidator(passwordValidator);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btn_complete) {
			if (validators.isValid()) {
				showProgress("", true);
				// Both passwords are trimmed before sending. The follow-up login trims the new
				// password the same way, so the two values match.
				requestManager.updatePassword(
						tag,
						config.getAccessToken(),
						oldPasswordField.getText().toString().trim(),
						newPasswordField.getText().toString().trim(),
						createUpdateListener(),
						createUpdateErrorListener()
				);
			}
		} else if (id == R.id.btn_back) {
			// Back finishes the host activity rather than popping this fragment.
			getActivity().finish();
		}
	}

    private Response.Listener<JSONObject> createUpdateListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	handleResponse(response);
            }
            
            public void handleResponse(JSONObject response) {

			logHelper.debug(tag, response.toString());

			// dismiss progress bar
			if ((null != progressDialog)
					&& !((Activity) context).isFinishing()
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// A missing or mistyped error_code or status throws JSONException, which is only
			// printed. The progress dialog was already closed above, so it does not stay on
			// screen.
			try {
				int error = response.getInt("error_code");
				boolean isUpdate = response.getBoolean("status");

				// Both conditions are required. For example, status true with error_code 3 goes to
				// the error branch.
				if (isUpdate && (error == 0)) {
					GoogleAnalyticHelper.trackEvent("UPDATE_PW", "SUCCESS",
							"");
					FirebaseHelper.selectContent("UPDATE_PW", "SUCCESS", "");
					DialogHelper.showMessageDialog(context,
							"Thông báo",
							"Chúc mừng bạn đã cập nhật mật khẩu thành công ",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The new password is read from the field again when OK is
									// tapped, so the field must still hold the submitted text. The
									// user name comes from the stored config.
									requestManager.login(
											tag,
											config.getUserName(),
											newPasswordField.getText().toString().trim(),
											createLoginListener(),
											createLoginErrorListener()
									);
								}

							});
				} else {
					// error_code -2 opens AuthenActivity with the login methods read from the
					// encrypted config.sdk file. In this try block, the local string config hides
					// the inherited config field.
					if (-2 == error) {
						try {
							String config = SdkHelper
									.readEncryptedFromFolder(
											context.getPackageName(),
											"config.sdk");
							SdkConfig c = SdkConfig
									.fromJson(new JSONObject(config));

							Intent intent = new Intent(context,
									AuthenActivity.class);
							Bundle bundle = new Bundle();
							bundle.putStringArrayList(
									"com.valraren.gamesdk.login.methods",
									(ArrayList<String>) c
											.getLoginMethods());
							intent.putExtras(bundle);
							
							context.startActivity(intent);
						} catch (Exception ex) {
							// Any failure while reading or casting the login methods is only
							// printed, and the user sees nothing.
							ex.printStackTrace();
						}
					} else {
						// Any error from the server
						String message = response.optString("message");
						// optString gives an empty string for a missing message, so tracking and
						// display still run.
						GoogleAnalyticHelper.trackEvent("UPDATE_PW",
								"ERROR", message);
						FirebaseHelper.selectContent("UPDATE_PW",
								"ERROR", message);
						MessageHelper.showMessage(context, message);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	return listener;
    }

    /**
     * Runs when the update request fails without a body. It closes the progress dialog, tracks
     * CONNECTION_ERROR with the error text or an empty label, and shows the generic
     * maintain_error_message.
     */
    private Response.ErrorListener createUpdateErrorListener() {
        Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

			// dismiss progress bar
			if ((null != progressDialog)
					&& !((Activity) context).isFinishing()
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (null != error && !TextUtils.isEmpty(error.getMessage())) {
				GoogleAnalyticHelper.trackEvent("UPDATE_PW",
						"CONNECTION_ERROR", error.getMessage());
				FirebaseHelper.selectContent("UPDATE_PW",
						"CONNECTION_ERROR", error.getMessage());
			} else {
				GoogleAnalyticHelper.trackEvent("UPDATE_PW",
						"CONNECTION_ERROR", "");
				FirebaseHelper.selectContent("UPDATE_PW",
						"CONNECTION_ERROR", "");
			}

			MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
		}

	};
	return listener;
	}
    
    /**
     * Handles the reply to the automatic login. The activity is finished only when status is true,
     * error_code is 0 and ScoinSession.fromJson returns a session.
     */
    private Response.Listener<JSONObject> createLoginListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
			logHelper.debug(tag, response.toString());

			try {
				// A reply missing status or error_code throws here. The exception is only printed
				// and the activity stays open.
				boolean isLogin = response.getBoolean("status");
				int error = response.getInt("error_code");

				if (isLogin && (error == 0)) {
					GoogleAnalyticHelper
							.trackEvent("LOGIN", "SUCCESS", "");
					FirebaseHelper.selectContent("LOGIN", "SUCCESS", "");
					ScoinSession session = ScoinSession.fromJson(response);

					if (null != session) {
						// Saving first means the config already holds the new session when the
						// event is posted.
						config.saveSession(session);
						
						((Activity) context).finish();

						EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
					}
				} else {
					// A refused login is only tracked. No message is shown and the activity stays
					// open, though the password has already changed.
					String message = response.optString("message");
					GoogleAnalyticHelper.trackEvent("LOGIN", "ERROR",
							message);
					FirebaseHelper.selectContent("LOGIN", "ERROR", message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	return listener;
    }

    /**
     * A network failure on the automatic login still finishes the activity and posts the same
     * event as a successful login, with no message shown.
     */
    private Response.ErrorListener createLoginErrorListener() {
        Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
			if (null != error && !TextUtils.isEmpty(error.getMessage())) {
				GoogleAnalyticHelper.trackEvent("LOGIN",
						"CONNECTION_ERROR", error.getMessage());
				FirebaseHelper.selectContent("LOGIN",
						"CONNECTION_ERROR", error.getMessage());
			} else {
				GoogleAnalyticHelper.trackEvent("LOGIN",
						"CONNECTION_ERROR", "");
				FirebaseHelper.selectContent("LOGIN",
						"CONNECTION_ERROR", "");
			}

			((Activity) context).finish();

			EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
		}

	};
	return listener;
    }
}
