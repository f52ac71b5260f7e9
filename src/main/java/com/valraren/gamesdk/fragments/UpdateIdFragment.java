/*
 * Lets the signed-in user change the ID or passport number on the account, checks the form, and
 * sends it to the server with the session's access token. onCreateView binds the views and fills a
 * hint naming the email or emails to type. setupScreen then wraps those same fields in validators,
 * so it has to run after the views exist. Submit runs the validators and, only if they pass, shows
 * a progress dialog and sends the request. The two listener factories close that dialog and turn
 * the reply into a success dialog, a switch to AuthenActivity, or an error message.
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
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.IdPassportRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rootView, config, context, requestManager, tag, logHelper and progressDialog are inherited, not
 * declared here. The listeners cast context to Activity, so the fragment needs an Activity as its
 * context.
 */
public class UpdateIdFragment extends BaseFragment implements View.OnClickListener {
	private ScoinButton submitButton;
	private ImageButton backButton;
	private ImageButton closeButton;
	private ScoinEditText newIdField;
	private ScoinEditText currentIdField;
	private ScoinEditText phoneField;
	private ScoinEditText connectedEmailField;
	private ScoinTextView noteText;

	private ValidatorGroup validators;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_update_id, container,
				false);

		submitButton = (ScoinButton) rootView.findViewById(R.id.btn_complete);
		backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
		closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
		// INVISIBLE hides the close button but keeps its space in the layout. Only submit and back
		// get click handlers.
		closeButton.setVisibility(View.INVISIBLE);

		newIdField = (ScoinEditText) rootView.findViewById(R.id.edt_new_id);
		currentIdField = (ScoinEditText) rootView
				.findViewById(R.id.edt_current_id);
		phoneField = (ScoinEditText) rootView.findViewById(R.id.edt_phone);
		connectedEmailField = (ScoinEditText) rootView
				.findViewById(R.id.edt_connected_email);
		noteText = (ScoinTextView) rootView.findViewById(R.id.note3);

		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		// The hint depends on which stored emails are set. If both are set and different (email A,
		// connectedEmail B), both are listed with B first. If they are equal, one is shown. If
		// only one is set, the else branch shows that one, and its two checks can never both fire.
		// If none is set, the note keeps its layout text.
		if (null != config) {
			String email = config.getEmail();
			String connectedEmail = config.getConnectedEmail();
			if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(connectedEmail)) {
				if (TextUtils.equals(email, connectedEmail)) {
					noteText.setText("Gợi ý: Bạn vui lòng nhập email " + connectedEmail);
				} else {
					noteText.setText("Gợi ý: Bạn vui lòng nhập một trong những email sau: " + connectedEmail + " ," + email);
				}
			} else {
				if (!TextUtils.isEmpty(connectedEmail)) {
					noteText.setText("Gợi ý: Bạn vui lòng nhập email " + connectedEmail);
				}

				if (!TextUtils.isEmpty(email)) {
					noteText.setText("Gợi ý: Bạn vui lòng nhập email " + email);
				}

			}
		}

		return rootView;
	}

	/**
	 * Left empty because this screen's tracking is sent from setupScreen.
	 */
	@Override
	protected void trackScreen() {

	}

	@Override
	protected void setupScreen() {
		validators = new ValidatorGroup();

		// New ID validator
		TextViewValidator newIdValidator = new TextViewValidator(newIdField);
		newIdValidator.addRule(new EmptyRule(context));
		newIdValidator.addRule(new IdPassportRule(context));
		RegexpRule regexpRule = new RegexpRule(context, R.string.validator_id_passport_lenght);
		// 7 to 13 characters: digits with at most one capital letter, e.g. "B1234567".
		regexpRule.setPattern("^(?=.{7,13}$)\\d*[A-Z]?\\d*$");
		// Examples: "1234567" passes. "12A34B5" fails because it has a second letter, and "123456"
		// fails the length lookahead. The other three fields below only need to be non-empty.
		newIdValidator.addRule(regexpRule);

		TextViewValidator currentIdValidator = new TextViewValidator(currentIdField);
		currentIdValidator.addRule(new EmptyRule(context));

		TextViewValidator phoneValidator = new TextViewValidator(phoneField);
		phoneValidator.addRule(new EmptyRule(context));

		TextViewValidator connectedEmailValidator = new TextViewValidator(connectedEmailField);
		connectedEmailValidator.addRule(new EmptyRule(context));

		validators.addValidator(phoneValidator);
		validators.addValidator(newIdValidator);
		validators.addValidator(currentIdValidator);
		validators.addValidator(connectedEmailValidator);

		GoogleAnalyticHelper.trackScreen("UPDATE_ID_PASSPORT");

		FirebaseHelper.trackScreen(getActivity(), "UPDATE_ID_PASSPORT");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btn_complete) {
			// A failed check sends nothing and shows no progress. Both ID values are trimmed
			// before sending, but email and phone are sent exactly as typed.
			if (validators.isValid()) {
				showProgress("", true);
				requestManager.updateIdPassport(
						tag,
						config.getAccessToken(),
						newIdField.getText().toString().trim(),
						currentIdField.getText().toString().trim(),
						connectedEmailField.getText().toString(),
						phoneField.getText().toString(),
						createUpdateListener(),
						createUpdateErrorListener()
				);
			}
		} else if (id == R.id.btn_back) {
			// Back finishes the whole host activity, not just this fragment.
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

				// getInt and getBoolean throw JSONException when a key is missing or has the wrong
				// type. That case is only printed, which is why the progress dialog is dismissed
				// before this block.
				try {
					int error = response.getInt("error_code");
					boolean isUpdate = response.getBoolean("status");

					// Success needs both parts. For example, status true with error_code 5 takes
					// the error branch.
					if (isUpdate && (error == 0)) {
						GoogleAnalyticHelper.trackEvent("UPDATE_ID_PASSPORT",
								"SUCCESS", "");
						FirebaseHelper.selectContent("UPDATE_ID_PASSPORT",
								"SUCCESS", "");
						DialogHelper.showMessageDialog(context,
								"Thông báo",
								"Chúc mừng bạn đã cập nhật thông tin thành công !",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
										((Activity) context).finish();

										EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
									}

								});
					} else {
						// error_code -2 shows no message and opens AuthenActivity instead. It
						// reads the encrypted config.sdk file and passes its login methods as a
						// string list extra. Inside this try, the local string named config hides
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
								// Any failure to read, parse or cast the login-method list ends
								// here. It is only printed, and the user sees nothing.
								ex.printStackTrace();
							}
						} else {
							// Any error from the server
							String message = response.optString("message");
							// optString returns an empty string when the key is missing, so
							// tracking and the message call still run.
							GoogleAnalyticHelper.trackEvent("UPDATE_ID_PASSPORT",
									"ERROR", message);
							FirebaseHelper.selectContent("UPDATE_ID_PASSPORT",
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
	 * Used when the request fails instead of returning a body. It closes the progress dialog the
	 * same way and tracks CONNECTION_ERROR with the error text, or an empty label when there is
	 * none. It always shows the generic maintain_error_message text, not the error detail.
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
					GoogleAnalyticHelper.trackEvent("UPDATE_ID_PASSPORT",
							"CONNECTION_ERROR", error.getMessage());
					FirebaseHelper.selectContent("UPDATE_ID_PASSPORT",
							"CONNECTION_ERROR", error.getMessage());
				} else {
					GoogleAnalyticHelper.trackEvent("UPDATE_ID_PASSPORT",
							"CONNECTION_ERROR", "");
					FirebaseHelper.selectContent("UPDATE_ID_PASSPORT",
							"CONNECTION_ERROR", "");
				}

				MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
			}

		};
		return listener;
	}

}
