/*
 * Second step of password recovery for accounts flagged as foreign. The caller passes the phone
 * and username as arguments, and setupScreen asks the server for a missed call to that phone. A
 * successful missed-call response stores the keymatch value, disables the recall button and starts
 * a 120 s countdown that enables it again. When the form is valid and keymatch is known, submit
 * sends username, new password, OTP and keymatch to reset the password. On success a dialog leads
 * to the login fragment, built with the login methods from the saved SDK config.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.confirm.ConfirmValidator;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.validation.rule.SimplePasswordRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordForeignerFragment extends BaseFragment implements View.OnClickListener {

  private ScoinEditText confirmPasswordField, newPasswordField, otpField;
  private ScoinButton recallButton, submitButton;

  private ValidatorGroup formValidator;
  private ImageButton backButton, closeButton;
  private CountDownTimer countDownTimer;
  /**
   * keyMatch stays null until a missed-call response carries data.keymatch. username and phone
   * default to empty and change only through arguments, so a missing phone means no missed call is
   * ever requested.
   */
  private String keyMatch, username = "", phone = "";
  private Bundle arguments;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_forgot_pw_foreigner, container, false);
    confirmPasswordField = (ScoinEditText) rootView.findViewById(R.id.edt_confirm_password);
    newPasswordField = (ScoinEditText) rootView.findViewById(R.id.edt_new_password);
    otpField = (ScoinEditText) rootView.findViewById(R.id.edt_otp);

    submitButton = (ScoinButton) rootView.findViewById(R.id.btn_forgot_pw);
    recallButton = (ScoinButton) rootView.findViewById(R.id.btn_recall);
    backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
    closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

    closeButton.setVisibility(View.INVISIBLE);

    backButton.setOnClickListener(this);
    submitButton.setOnClickListener(this);
    recallButton.setOnClickListener(this);

    // Fills phone and username from the arguments; keys left out keep the empty defaults.
    readArguments();

    // The timer counts 120 000 ms in 1 000 ms ticks. It is only built here; a successful
    // missed-call response starts it.
    countDownTimer = new CountDownTimer(120 * 1000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        // 95 000 ms left shows as 95 s.
        recallButton.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished / 1000 + " s");
      }

      @Override
      public void onFinish() {
        // Once the countdown ends the recall button is usable again, since the successful request
        // that started the countdown had disabled it.
        recallButton.setText("Nhận lại cuộc gọi nhỡ");
        recallButton.setEnabled(true);
      }
    };
    return rootView;
  }

  @Override
  protected void trackScreen() {
    GoogleAnalyticHelper.trackScreen("FORGOT_PW_FOREIGNER");
    FirebaseHelper.trackScreen(getActivity(), "FORGOT_PW_FOREIGNER");
  }

  @Override
  protected void setupScreen() {
    // Fields are checked as a group when submit is pressed. The new password must be non-empty, 6
    // to 16 characters and pass SimplePasswordRule; the OTP must be non-empty; the confirm field
    // must equal the new password.
    formValidator = new ValidatorGroup();
    TextViewValidator newPwValidator = new TextViewValidator(newPasswordField);
    newPwValidator.addRule(new EmptyRule(context));
    ConfirmValidator confirmPwValidator = new ConfirmValidator(newPasswordField, confirmPasswordField);
    RegexpRule lenghtRule = new RegexpRule(context, R.string.validator_string_length);
    // Any characters count, so a 5-character password fails, 16 passes, and 17 fails because of
    // the anchors.
    lenghtRule.setPattern("^.{6,16}$");
    newPwValidator.addRule(lenghtRule);
    newPwValidator.addRule(new SimplePasswordRule(context));

    TextViewValidator otpValidator = new TextViewValidator(otpField);
    otpValidator.addRule(new EmptyRule(context));

    formValidator.addValidator(newPwValidator);
    formValidator.addValidator(otpValidator);
    formValidator.addValidator(confirmPwValidator);

    // The first missed call is requested right after the validators are set up, without a progress
    // dialog; the listeners dismiss one only if it is showing.
    requestMissedCall();

  }


  private void requestMissedCall() {
    // With no phone the request is skipped with no message and keyMatch stays null, so submit can
    // never send.
    if (!TextUtils.isEmpty(phone)) {
      requestManager.getMissedCall(tag, phone, createMissedCallListener(), createMissedCallErrorListener());
    }
  }

  private void readArguments() {
    // getString can still return null if a key was stored with a null value; the later
    // TextUtils.isEmpty checks treat that the same as empty.
    if (getArguments() != null) {
      arguments = getArguments();
      if (arguments.containsKey("com.valraren.gamesdk.user_phone")) {
        phone = getArguments().getString("com.valraren.gamesdk.user_phone");
      }
      if (arguments.containsKey("com.valraren.gamesdk.user_name")) {
        username = getArguments().getString("com.valraren.gamesdk.user_name");
      }
    }
  }

  @Override public void onClick(View v) {
    int viewId = v.getId();
    if (viewId == R.id.btn_back) {
      getFragmentManager().popBackStack();
    } else if (viewId == R.id.btn_forgot_pw) {
      // An invalid form sends nothing from here; a valid one also sends nothing, with no message,
      // while keyMatch is missing.
      if (formValidator.isValid()) {
        // Nothing is sent until username and keyMatch are known.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(keyMatch)) {
          showProgress("", true);
          requestManager.resetPasswordByMissedCall(tag, username, newPasswordField.getText().toString(),
              otpField.getText().toString(), keyMatch, createResetListener(), createResetErrorListener());
        }
      }
    } else if (viewId == R.id.btn_recall) {
      // Without a username a reset cannot be sent, so recall goes back to the previous screen
      // instead of asking for another call.
      if (TextUtils.isEmpty(username)) {
        getFragmentManager().popBackStack();
      } else {
        requestMissedCall();
      }
    }
  }

  private Response.Listener<JSONObject> createResetListener() {
    return new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        logHelper.debug(tag, response.toString());
        // Dismisses the dialog shown by submit before the result is handled.
        if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        try {
          boolean status = response.getBoolean("status");
          int errorCode = response.getInt("error_code");
          // Any pair other than status true with code 0 is a failure and shows the server's
          // message. If the message field is missing, control falls to the JSONException branch
          // and nothing is shown.
          if (status && errorCode == 0) {
            GoogleAnalyticHelper.trackEvent("FORGOT_PW", "SUCCESS", "");
            FirebaseHelper.selectContent("FORGOT_PW", "SUCCESS", "");
            DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn lấy lại mật khẩu thành công", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                  // If reading, parsing or the ArrayList cast fails, the exception is swallowed
                  // and the user stays on this screen with the dialog closed.
                  String data = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                  SdkConfig sdkConfig = SdkConfig.fromJson(new JSONObject(data));
                  Bundle b = new Bundle();
                  b.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) sdkConfig.getLoginMethods());
                  // The tag check avoids stacking a second login fragment; the new one replaces
                  // this screen and is added to the back stack, so back returns here.
                  if (getFragmentManager().findFragmentByTag("fragment_login") == null) {
                    ReleaseAuthenFragment loginFragment = new ReleaseAuthenFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, loginFragment, "fragment_login");
                    transaction.addToBackStack(null);
                    // Arguments are attached before commit, while the fragment is not yet added.
                    loginFragment.setArguments(b);
                    transaction.commit();
                  }
                } catch (Exception e) {
                }
              }
            });
          } else {
            String message = response.getString("message");
            GoogleAnalyticHelper.trackEvent("FORGOT_PW", "ERROR", message);
            FirebaseHelper.selectContent("FORGOT_PW", "ERROR", message);
            MessageHelper.showMessage(context, message);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
  }

  private Response.ErrorListener createResetErrorListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
          GoogleAnalyticHelper.trackEvent("FORGOT_PW", "CONNECTION_ERROR", error.getMessage());
          FirebaseHelper.selectContent("FORGOT_PW", "CONNECTION_ERROR", error.getMessage());
        } else {
          GoogleAnalyticHelper.trackEvent("FORGOT_PW", "CONNECTION_ERROR", "");
          FirebaseHelper.selectContent("FORGOT_PW", "CONNECTION_ERROR", "");
        }
        // Network failures show a fixed string resource; the Volley message goes only to
        // analytics.
        MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
      }
    };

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
          boolean status = response.getBoolean("status");
          int errorCode = response.getInt("error_code");
          if (status && errorCode == 0) {
            // Disabled so no second call can be asked for while the countdown runs; onFinish
            // enables it again.
            recallButton.setEnabled(false);
            GoogleAnalyticHelper.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
            FirebaseHelper.selectContent("GET_MISSED_CALL", "SUCCESS", "");
            if (response.has("data")) {
              JSONObject dataObj = response.getJSONObject("data");
              // A success without data.keymatch keeps whatever keyMatch held before, which is null
              // on the first call.
              if (dataObj.has("keymatch")) {
                keyMatch = dataObj.getString("keymatch");
              }
            }
            countDownTimer.start();

          } else {
            // On failure the recall button and countdown are left as they were, so the user may
            // retry at once if recall was still enabled.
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
        if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        // Connection errors only go to analytics; no message is shown and the recall button keeps
        // its state.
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
