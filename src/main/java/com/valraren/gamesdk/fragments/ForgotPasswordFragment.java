/*
 * First step of password recovery: the user types a username, and once it passes a non-empty check
 * the server is asked for that account's info. Onward navigation needs a success whose username
 * matches the typed one and which has a phone. It leads to ForgotPasswordLocalFragment or
 * ForgotPasswordForeignerFragment, chosen by isForeigner, with the phone and typed username under
 * the keys ForgotPasswordForeignerFragment reads. Other outcomes show a message, or nothing when
 * the returned username is empty or differs.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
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
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText usernameField;
    private ScoinButton nextButton;

    private ValidatorGroup formValidator;
    private ImageButton backButton, closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw, container, false);
        nextButton = (ScoinButton) rootView.findViewById(R.id.btn_next);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        
        closeButton.setVisibility(View.INVISIBLE);
        usernameField = (ScoinEditText) rootView.findViewById(R.id.edt_username);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("FORGOT_PW");
        FirebaseHelper.trackScreen(getActivity(), "FORGOT_PW");
    }

    @Override
    protected void setupScreen() {
        formValidator = new ValidatorGroup();
        TextViewValidator usernameValidator = new TextViewValidator(usernameField);
        // The only rule is that the username is non-empty; anything else about it is left to the
        // server.
        usernameValidator.addRule(new EmptyRule(context));

        formValidator.addValidator(usernameValidator);
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        if (viewId == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_next) {
            // The progress dialog shown here is dismissed by whichever listener runs.
            if (formValidator.isValid()) {
                showProgress("", true);
                requestManager.checkUserInfo(tag, usernameField.getText().toString(),
                        createCheckUserListener(), createCheckUserErrorListener());

            }
        }
    }

    private Response.Listener<JSONObject> createCheckUserListener() {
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
                    // Every failing pair, whatever its code, is reported as an account that does
                    // not exist.
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("CHECK_USER_INFO", "SUCCESS", "");
                        FirebaseHelper.selectContent("CHECK_USER_INFO", "SUCCESS", "");
                        // username and phone are then checked for emptiness in turn; an empty
                        // username ends the handler with no message.
                        UserInfo userInfo = UserInfo.fromJson(response);

                        if (!TextUtils.isEmpty(userInfo.username)) {
                            if (!TextUtils.isEmpty(userInfo.phone)) {
                                // Only continues when the server echoes the typed username, letter
                                // case and outer spaces aside.
                                if (userInfo.username.equalsIgnoreCase(usernameField.getText().toString().trim())) {
                                    // Example: typed "  Alice " and returned "alice" match after
                                    // trim and case folding. The bundle below still carries "
                                    // Alice " as typed, not the server's spelling.
                                    if (!userInfo.isForeigner) {
                                        // The tag check keeps a second copy from being pushed
                                        // while one is already shown. The new screen replaces this
                                        // one and joins the back stack, so back returns to
                                        // username entry.
                                        if (getFragmentManager().findFragmentByTag("forgot_pw_local") == null) {
                                            Fragment forgotPasswordLocalFragment = new ForgotPasswordLocalFragment();

                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            transaction.replace(R.id.container, forgotPasswordLocalFragment, "forgot_pw_local");
                                            transaction.addToBackStack(null);

                                            Bundle b = new Bundle();
                                            b.putString("com.valraren.gamesdk.user_phone", userInfo.phone);
                                            // The raw typed text is passed without trim;
                                            // ForgotPasswordForeignerFragment needs it non-empty
                                            // to send a reset.
                                            b.putString("com.valraren.gamesdk.user_name", usernameField.getText().toString());
                                            forgotPasswordLocalFragment.setArguments(b);

                                            transaction.commit();
                                        }
                                    } else {
                                        if (getFragmentManager().findFragmentByTag("forgot_pw_foreigner") == null) {
                                            Fragment forgotPasswordForeignerFragment = new ForgotPasswordForeignerFragment();
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            transaction.replace(R.id.container, forgotPasswordForeignerFragment,
                                                    "forgot_pw_foreigner");
                                            transaction.addToBackStack(null);
                                            Bundle b = new Bundle();
                                            b.putString("com.valraren.gamesdk.user_phone", userInfo.phone);
                                            b.putString("com.valraren.gamesdk.user_name", usernameField.getText().toString());

                                            forgotPasswordForeignerFragment.setArguments(b);
                                            transaction.commit();

                                        }
                                    }
                                }
                            } else {
                                // Reached when the account exists but the server returns no phone,
                                // so the next step has nowhere to send a call.
                                MessageHelper.showMessage(context, "Tài khoản chưa liên kết số điện thoại !");
                                GoogleAnalyticHelper.trackEvent("CHECK_USER_INFO", "ERROR", "Tài khoản chưa liên kết số điện thoại");
                                FirebaseHelper.selectContent("CHECK_USER_INFO", "ERROR", "Tài khoản chưa liên kết số điện thoại");

                            }
                        }


                    } else {
                        GoogleAnalyticHelper.trackEvent("CHECK_USER_INFO", "ERROR", "Không tồn tại user");
                        FirebaseHelper.selectContent("CHECK_USER_INFO", "ERROR", "Không tồn tại user");
                        MessageHelper.showMessage(context, "Tài khoản không tồn tại. Vui lòng kiểm tra lại !");

                    }
                } catch (JSONException e) {
                    // A missing status or error_code leaves the user with the dialog closed and no
                    // message.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createCheckUserErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("CHECK_USER_INFO", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("CHECK_USER_INFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("CHECK_USER_INFO", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("CHECK_USER_INFO", "CONNECTION_ERROR", "");
                }
                // Every network failure shows the same string resource; the Volley message goes
                // only to analytics.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));

            }
        };
    }


}
