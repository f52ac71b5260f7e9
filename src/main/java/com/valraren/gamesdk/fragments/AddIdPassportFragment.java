/*
 * Collects an ID or passport number, a phone and an email, checks them, and sends them with the
 * current access token through requestManager.addIdPassport. onCreateView binds the views and
 * hides the close button. setupScreen then builds the validators that onClick checks, so it must
 * have run before the complete button is pressed. The success listener reads status and
 * error_code: success shows a dialog that finishes the activity and posts a ContentWrapper event,
 * error_code -2 opens AuthenActivity with the stored login methods, and other codes show the
 * server message. Transport failures go to the error listener, which shows a generic message.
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
import com.valraren.gamesdk.models.ModelWrappers.ContentWrapper;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.validation.TextViewValidator;
import com.valraren.gamesdk.validation.ValidatorGroup;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.IdPassportRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen input ID
 */
public class AddIdPassportFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText idEdit;
    private ScoinEditText phoneEdit;
    private ScoinEditText emailEdit;
    private ScoinButton completeButton;
    private ImageButton backButton;
    private ImageButton closeButton;

    /**
     * Built in setupScreen and null until then, so onClick depends on setupScreen having run
     * first.
     */
    private ValidatorGroup validators;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_id, container, false);

        completeButton = rootView.findViewById(R.id.btn_complete);
        backButton = rootView.findViewById(R.id.btn_back);
        closeButton = rootView.findViewById(R.id.btn_close);
        // INVISIBLE hides the button but keeps its layout space, and it is never given a click
        // listener.
        closeButton.setVisibility(View.INVISIBLE);

        idEdit = rootView.findViewById(R.id.edt_id);
        phoneEdit = rootView.findViewById(R.id.edt_phone);
        emailEdit = rootView.findViewById(R.id.edt_connected_email);

        completeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * Left empty on purpose; this screen's tracking calls are made at the end of setupScreen
     * instead.
     */
    @Override
    protected void trackScreen() {
    }

    @Override
    protected void setupScreen() {
        validators = new ValidatorGroup();

        TextViewValidator idPassportValidator = new TextViewValidator(idEdit);
        idPassportValidator.addRule(new EmptyRule(context));
        idPassportValidator.addRule(new IdPassportRule(context));
        // Third rule on the ID field, after the empty check and IdPassportRule; its error text
        // comes from the validator_id_passport_lenght string.
        RegexpRule lengthRegex = new RegexpRule(context, R.string.validator_id_passport_lenght);
        // 7 to 13 characters: digits with at most one capital letter, e.g. "B1234567".
        lengthRegex.setPattern("^(?=.{7,13}$)\\d*[A-Z]?\\d*$");
        idPassportValidator.addRule(lengthRegex);

        TextViewValidator phoneValidator = new TextViewValidator(phoneEdit);
        phoneValidator.addRule(new EmptyRule(context));

        TextViewValidator emailValidator = new TextViewValidator(emailEdit);
        emailValidator.addRule(new EmptyRule(context));

        validators.addValidator(phoneValidator);
        validators.addValidator(idPassportValidator);
        validators.addValidator(emailValidator);

        GoogleAnalyticHelper.trackScreen("ADD_ID_PASSPORT");
        FirebaseHelper.trackScreen(getActivity(), "ADD_ID_PASSPORT");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_complete) {
            if (validators.isValid()) {
                // The progress dialog opened here is dismissed by whichever of the two listeners
                // below receives the outcome.
                showProgress("", true);
                // Only the ID is trimmed; email and phone are sent exactly as typed, and the
                // fourth argument is always an empty string.
                requestManager.addIdPassport(tag, config.getAccessToken(),
                        idEdit.getText().toString().trim(), "",
                        emailEdit.getText().toString(),
                        phoneEdit.getText().toString(),
                        createSuccessListener(),
                        createErrorListener());
            }
        } else if (id == R.id.btn_back) {
            // Back closes the whole hosting activity rather than popping this fragment.
            getActivity().finish();
        }
    }

    // ADD ID/PASSPORT LISTENERS

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // Hide loading dialog
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // Both keys are required: if either is missing, getInt or getBoolean throws,
                    // and the catch below only prints the trace, so the user sees nothing.
                    int errorCode = response.getInt("error_code");
                    boolean status = response.getBoolean("status");
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("ADD_ID_PASSPORT", "SUCCESS", "");
                        FirebaseHelper.selectContent("ADD_ID_PASSPORT", "SUCCESS", "");
                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công !", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog ends the hosting activity and posts an empty
                                // ContentWrapper on the default EventBus for any subscriber.
                                dialog.dismiss();
                                ((Activity) context).finish();
                                EventBus.getDefault().post(new ContentWrapper(""));
                            }
                        });

                    } else {
                        if (errorCode == -2) {
                            // Session no longer valid: reopen the login screen
                            try {
                                // The login methods come from config.sdk read back from the
                                // package's folder, not from the config field that supplied the
                                // access token.
                                String configJson = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                SdkConfig config = SdkConfig.fromJson(new JSONObject(configJson));
                                Intent i = new Intent(context, AuthenActivity.class);
                                Bundle b = new Bundle();
                                // The cast requires getLoginMethods to return an ArrayList. A
                                // ClassCastException, an unreadable file or bad JSON all land in
                                // the catch below, which only prints the trace.
                                b.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                i.putExtras(b);
                                context.startActivity(i);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // getString throws if message is absent, which sends control to the
                            // outer catch, so no event is tracked and nothing is shown.
                            String message = response.getString("message");
                            GoogleAnalyticHelper.trackEvent("ADD_ID_PASSPORT", "ERROR", message);
                            FirebaseHelper.selectContent("ADD_ID_PASSPORT", "ERROR", message);
                            MessageHelper.showMessage(context, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The Volley error text is used as the event label when present; otherwise the
                // label is empty.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("ADD_ID_PASSPORT", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("ADD_ID_PASSPORT", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("ADD_ID_PASSPORT", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("ADD_ID_PASSPORT", "CONNECTION_ERROR", "");
                }
                // The user sees the same maintenance text whatever caused the failure.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
