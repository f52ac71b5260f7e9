package com.valraren.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.fragments.BaseFragment;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Account screen for a quick-login user (UserInfoActivity sends account type 1 here): the user
 * gives the account a user name and password (the server's createOpenIdAccount request), then is
 * logged in with them and the new session is saved.
 */
public class QuickLoginUserUpdateActivity extends SDKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new UpdateAccountFragment()).commit();
		}
	}

	public static class UpdateAccountFragment extends BaseFragment implements View.OnClickListener {
		private ScoinEditText usernameInput;
		private ScoinEditText passwordInput;
		private ValidatorGroup formValidator;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_quick_login_update, container, false);
			usernameInput = (ScoinEditText) rootView.findViewById(R.id.edt_username);
			passwordInput = (ScoinEditText) rootView.findViewById(R.id.edt_password);
			rootView.findViewById(R.id.btn_update).setOnClickListener(this);
			rootView.findViewById(R.id.btn_back).setOnClickListener(this);
			rootView.findViewById(R.id.btn_close).setOnClickListener(this);
			return rootView;
		}

		@Override
		protected void trackScreen() {
		}

		@Override
		protected void setupScreen() {
			// onClick relies on formValidator being set here.
			formValidator = new ValidatorGroup();
			TextViewValidator usernameValidator = new TextViewValidator(usernameInput);
			usernameValidator.addRule(new EmptyRule(context));
			TextViewValidator passwordValidator = new TextViewValidator(passwordInput);
			passwordValidator.addRule(new EmptyRule(context));
			formValidator.addValidator(usernameValidator);
			formValidator.addValidator(passwordValidator);
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_update) {
				// Nothing is sent unless both fields pass EmptyRule.
				if (formValidator.isValid()) {
					showProgress("", true);
					// The user name is trimmed and the password is not. The login call below must
					// use the same values, or it signs in with credentials other than those just
					// created.
					requestManager.createOpenIdAccount(tag, config.getAccessToken(),
							usernameInput.getText().toString().trim(),
							passwordInput.getText().toString(),
							createUpdateListener(), createErrorListener());
				}
			} else {
				// Back and close both just finish the activity.
				getActivity().finish();
			}
		}

		private void dismissProgress() {
			// Skips a dialog that is not showing, or one whose activity is finishing.
			if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		private Response.Listener<JSONObject> createUpdateListener() {
			return new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					logHelper.debug(tag, json.toString());
					// Success needs status true and error_code 0. A missing error_code defaults to
					// -1 and counts as failure.
					if (json.optBoolean("status") && json.optInt("error_code", -1) == 0) {
						// The progress dialog stays up across this chained login and is closed in
						// its listener.
						requestManager.login(tag, usernameInput.getText().toString().trim(),
								passwordInput.getText().toString(), createLoginListener(), createErrorListener());
					} else {
						dismissProgress();
						MessageHelper.showMessage(context, json.optString("message"));
					}
				}
			};
		}

		private Response.Listener<JSONObject> createLoginListener() {
			return new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					logHelper.debug(tag, json.toString());
					dismissProgress();
					// Same success rule as the update; otherwise the server's message is shown.
					ScoinSession session = json.optBoolean("status") && json.optInt("error_code", -1) == 0
							? ScoinSession.fromJson(json) : null;
					if (session != null) {
						config.saveSession(session);
						MessageHelper.showMessage(context, "Cập nhật tài khoản thành công");
						// Posted only after the session is saved, and then the screen closes.
						EventBus.getDefault().post(new ModelWrappers.ContentWrapper(""));
						((Activity) context).finish();
					} else {
						MessageHelper.showMessage(context, json.optString("message"));
					}
				}
			};
		}

		private Response.ErrorListener createErrorListener() {
			return new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Shared by both requests. If the network fails during the login step, the
					// account has already been created.
					dismissProgress();
					MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
				}
			};
		}
	}
}
