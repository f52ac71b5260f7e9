/*
 * Shows the SMS top-up screen: it loads the carriers and their SMS price options for the partner,
 * lets the user pick a carrier and then an amount, and opens the phone's messaging app with the
 * chosen short code and syntax. trackScreen reads the arguments and builds the amount adapter, and
 * setupScreen then starts two network requests: one for the SMS syntax list and one for the SMS
 * top-up policy texts. Picking a carrier in the spinner refills the shared smsItems list that the
 * amount list shows. Tapping an amount starts a server-side status check for that option's
 * transaction, and the result decides which dialog is shown and which local broadcast is sent
 * before the host activity finishes.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.KeyCardSpinnerAdapter;
import com.valraren.gamesdk.adapter.PaymentAmountAdapter;
import com.valraren.gamesdk.callback.TransactionStatusCallback;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.AnalyticsHelper;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.NewsItem;
import com.valraren.gamesdk.models.PaymentInfo;
import com.valraren.gamesdk.models.PaymentOption;
import com.valraren.gamesdk.models.PaymentOptionsResult;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.models.TelcoGroup;
import com.valraren.gamesdk.models.UserSession;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsPaymentFragment extends BaseFragment implements View
        .OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    //data
    private Bundle arguments;
    /**
     * Sent with both the syntax request and the transaction check; it stays empty when the
     * arguments carry no partner info.
     */
    private String partnerInfo = "";
    /**
     * Stays null when the arguments have no "icon" parcelable, and is handed to the amount adapter
     * as it is.
     */
    private PaymentInfo paymentItem;
    private Resources resources;

    //adapter
    private KeyCardSpinnerAdapter cardAdapter;
    /**
     * Built in trackScreen over smsItems, and only attached to amountList once the syntax response
     * has parsed successfully.
     */
    private PaymentAmountAdapter smsAdapter;

    //list
    private List<UserSession> smsItems = new ArrayList<>();
    /**
     * Replaced by the parsed policy list in policyListener, so the empty list here only matters
     * before that response arrives.
     */
    private List<NewsItem> policies = new ArrayList<>();
    /**
     * Null until a successful syntax response; onItemSelected checks for null so that spinner
     * callbacks fired before then do nothing.
     */
    private List<TelcoGroup> carriers;

    //views
    private ListView amountList;
    private LinearLayout policyContainer;
    private ImageButton backButton, closeButton;
    private Spinner cardSpinner;

    /**
     * Only inflates the layout, finds the views and wires the listeners; the data and adapters are
     * set up later by trackScreen and setupScreen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sms_payment, container, false);

        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        amountList = (ListView) rootView.findViewById(R.id.list_sms_amount);
        policyContainer = (LinearLayout) rootView.findViewById(R.id.policy_info_container);
        cardSpinner = (Spinner) rootView.findViewById(R.id.spn_card);

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        cardSpinner.setOnItemSelectedListener(this);
        amountList.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Does this fragment's setup as well as the screen tracking, and it must run before
     * setupScreen, because loadSmsSyntax calls notifyDataSetChanged on the smsAdapter created
     * here.
     */
    @Override
    protected void trackScreen() {
        // Must come before the adapter is built, so that paymentItem holds its parcelled value
        // when it is passed in.
        readArguments();
        resources = context.getResources();
        smsAdapter = new PaymentAmountAdapter(paymentItem, context, smsItems);
        GoogleAnalyticHelper.trackScreen("PAYMENT_SMS");
    }

    @Override
    protected void setupScreen() {
        // Both requests run at the same time, and either response can dismiss the progress dialog
        // that loadSmsSyntax shows.
        loadSmsSyntax();
        loadPolicy();
    }

    /**
     * Each key is read only when present, so the field initial values ("" and null) stay as they
     * are for missing keys or a missing bundle.
     */
    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.partner.info")) {
                partnerInfo = arguments.getString("com.valraren.gamesdk.partner.info");
            }

            if (arguments.containsKey("icon")) {
                paymentItem = arguments.getParcelable("icon");
            }
        }
    }

    /**
     * Clears the old options and notifies the adapter before the request, so a reload never shows
     * stale amounts while it waits.
     */
    private void loadSmsSyntax() {
        smsItems.clear();
        showProgress("", true);
        smsAdapter.notifyDataSetChanged();
        requestManager.getSmsSyntax(tag, config.getAccessToken(), partnerInfo, smsSyntaxListener(), smsSyntaxErrorListener());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back returns to the previous fragment on the back stack, while close finishes the whole host
     * activity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }

    /**
     * Handles the syntax response. It dismisses the progress dialog only if it is showing and the
     * host activity is not finishing, then branches on the status and error_code fields.
     */
    private Response.Listener<JSONObject> smsSyntaxListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    // Success needs both status true and error_code 0. A missing field throws a
                    // JSONException, which is caught below, so nothing is shown to the user.
                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("GET_SMS_SYNTAX", "SUCCESS", "");
                        PaymentOptionsResult result = PaymentOptionsResult.fromJson(response);
                        if (result != null) {
                            carriers = result.getTelcos();
                            // placeholder entry used as the spinner's initial selection
                            carriers.add(new TelcoGroup("Chọn nhà mạng"));
                            cardAdapter = new KeyCardSpinnerAdapter(context, R.layout.card_item, carriers);
                            cardSpinner.setAdapter(cardAdapter);
                            // The index passed here equals the list size after the placeholder is
                            // added, and onItemSelected skips any position equal to
                            // carriers.size().
                            cardSpinner.setSelection(carriers.size());
                            // The amounts adapter is attached only here, so the list stays without
                            // an adapter when the request fails or fromJson returns null.
                            amountList.setAdapter(smsAdapter);
                        }

                    } else {
                        if (errorCode == -2) {
                            // session no longer valid: send the user back to login
                            try{
                                // Reads the stored SDK config to get the login methods for the
                                // login screen. Any failure, including a read or parse error or a
                                // getLoginMethods result that is not an ArrayList, is caught and
                                // only printed, and then no login screen opens.
                                String configData = SdkHelper.readEncryptedFromFolder(
                                        context.getPackageName(), "config.sdk");
                                SdkConfig config = SdkConfig.fromJson(new JSONObject(configData));
                                Intent intent = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Any other error code shows the server's message. If the "message"
                            // field is missing, the JSONException skips both the tracking and the
                            // message.
                            String message = response.getString("message");
                            GoogleAnalyticHelper.trackEvent("GET_SMS_SYNTAX", "ERROR", message);
                            MessageHelper.showMessage(context, message);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * On a network or parse failure of the syntax request, it tracks the error text, or "" when
     * there is none, and always shows the generic maintenance message rather than the error
     * itself.
     */
    private Response.ErrorListener smsSyntaxErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_SMS_SYNTAX", "CONNECTION_ERROR", error.getMessage());
                }
                else
                    GoogleAnalyticHelper.trackEvent("GET_SMS_SYNTAX", "CONNECTION_ERROR", "");
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Turns the chosen carrier's options into rows for the amount list.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        if(carriers != null && carriers.size() > 0 && position != carriers.size()) {
            TelcoGroup card = carriers.get(position);
            smsItems.clear();
            // Each PaymentOption is copied into a UserSession used as a plain row holder. The
            // short code goes into username, the SMS syntax into sessionId, the transaction id
            // into timestamp, the amount into type, the currency into password, and the game
            // currency into token as a string. onItemClick reads username, sessionId and timestamp
            // back, so this mapping must match there.
            for(PaymentOption option : card.getOptions()) {
                UserSession itemView = new UserSession();
                itemView.setEmail("sms");
                itemView.setType(option.getAmount());
                itemView.setPassword(option.getCurrency());
                itemView.setUsername(option.getShortCode());
                itemView.setToken(String.valueOf(option.getGameCurrency()));
                itemView.setSessionId(option.getSyntax());
                itemView.setTimestamp(option.getTransactionId());
                smsItems.add(itemView);
            }
            smsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Left empty: the last carrier's options stay in the list when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Sends the chosen option by SMS and then asks the server for its transaction status.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // position comes from amountList, whose adapter is built over smsItems, so it indexes the
        // same rows built in onItemSelected.
        final UserSession item = smsItems.get(position);
        if(SdkHelper.hasSmsApp(context)) {
            if (!((Activity) context).isFinishing()) {
                // The dialog is shown only while the activity is alive, and each callback below
                // checks isShowing before it dismisses the dialog.
                progressDialog.show();
                progressDialog.setContentView(progressView);
            }

            // Opens the SMS composer prefilled with the short code as the recipient and the syntax
            // as the body; the user still has to send the message there.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("address", item.getUsername());
            sendIntent.putExtra("sms_body", item.getSessionId());
            sendIntent.setType("vnd.android-dir/mms-sms");
            context.startActivity(sendIntent);

            // The status check starts right after the composer opens and does not wait for the SMS
            // to be sent; timestamp carries the option's transaction id.
            requestManager.checkSmsTransaction(item.getTimestamp(), config.getAccessToken(), partnerInfo, new TransactionStatusCallback() {
                @Override
                public void onTransactionError(String msg) {
                    // On a check error the user only sees the generic maintenance message, while
                    // the callback's own message goes to analytics.
                    if (!((Activity) context).isFinishing() && progressDialog.isShowing()) progressDialog.dismiss();
                    MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
                    GoogleAnalyticHelper.trackEvent("PAYMENT_CHECKSMS_STATUS", "ERROR", msg);
                }

                @Override
                public void onTransactionSuccess(final ScoinTransResult result) {
                    if (!((Activity) context).isFinishing() && progressDialog.isShowing()) progressDialog.dismiss();
                    GoogleAnalyticHelper.trackEvent("PAYMENT_CHECKSMS_STATUS", "SUCCESS", "ERROR_CODE: "
                            + result.errorCode + " MESSAGE: " + result.message);
                    // -3 shows the server's message in an error dialog, and the fragment stays
                    // open so that another amount can be tried.
                    if(result.errorCode == -3) {
                        DialogHelper.showMessageDialog(context, resources.getString(R.string.error), result.message
                                , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                    }

                    else if(result.errorCode == 0) {
                        // The amount is logged as a purchase; it is passed both as a string and as
                        // the numeric value.
                        AnalyticsHelper.logPurchaseEvent(String.valueOf(result.amount), "SMS", result.amount);
                        // pay_success is filled with three arguments: the amount, the transaction
                        // id and an empty string.
                        DialogHelper.showMessageDialog(context, resources.getString(R.string.congrats),
                                String.format(resources.getString(R.string.pay_success),
                                        String.valueOf(result.amount),
                                        result.transId,
                                        "")
                                , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                // The result goes out by local broadcast only when the success
                                // dialog is dismissed, and the activity finishes right after, so
                                // listeners must be registered in the same process.
                                Intent intent = new Intent("com.scoin.payment.success");
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("com.valraren.gamesdk.trans.result", result);
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                getActivity().finish();
                            }
                        });
                    }

                    // -12 shows a notice and then sends the result on the separate
                    // "com.scoin.payment.sms" action, so receivers can tell this outcome apart
                    // from the success action.
                    if(result.errorCode == -12) {
                        DialogHelper.showMessageDialog(context, resources.getString(R.string.notice),
                                resources.getString(R.string.sms_payment_error_4)
                                , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                Intent intent = new Intent("com.scoin.payment.sms");
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("com.valraren.gamesdk.trans.result", result);
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                getActivity().finish();
                            }
                        });
                    }
                }
            });
        }

        else {
            // Shown when SdkHelper.hasSmsApp reports no SMS app; no request is made and no
            // progress dialog is shown.
            DialogHelper.showMessageDialog(context, resources.getString(R.string.error),
                    resources.getString(R.string.error_cant_send_sms),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * When requestManager is null, no request is made and the policy container keeps its layout
     * visibility.
     */
    private void loadPolicy() {
        if (requestManager != null) {
            requestManager.getTopupPolicy(tag, "sms", policyListener(), policyErrorListener());
        }
    }

    /**
     * Adds one expandable text view per policy item to the container. Like the syntax listener, it
     * dismisses the progress dialog and handles error_code -2 by reopening login.
     */
    private Response.Listener<JSONObject> policyListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                if (!((Activity) context).isFinishing() && progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (status && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "SUCCESS", "");
                        // Reassigns the field, so a null result from parseNewsList leaves policies
                        // null and skips the block below.
                        policies = NewsItem.parseNewsList(response);
                        if (policies != null && policies.size() > 0) {
                            for(NewsItem item : policies) {
                                TExpandableTextView view = new TExpandableTextView(context);
                                // Items with an empty title or empty content are skipped, yet the
                                // container is still made visible whenever the list is non-empty,
                                // even if every item was skipped.
                                if(!TextUtils.isEmpty(item.title) && !TextUtils.isEmpty(item.content)) {
                                    view.setContentText(item.title, item.content);
                                    // Views are appended without clearing the container first, so
                                    // a second successful response would add its items after the
                                    // first ones.
                                    policyContainer.addView(view);
                                }
                            }
                            policyContainer.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (errorCode == -2) {
                            // session no longer valid: send the user back to login
                            try{
                                String configData = SdkHelper.readEncryptedFromFolder(
                                        context.getPackageName(), "config.sdk");
                                SdkConfig config = SdkConfig.fromJson(new JSONObject(configData));
                                Intent intent = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String message = response.getString("message");
                            GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "ERROR", message);
                            MessageHelper.showMessage(context, message);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Unlike the syntax error listener, it also reports the failure through FirebaseHelper with
     * the same event names. The user again sees only the maintenance message.
     */
    private Response.ErrorListener policyErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                }
                else {
                    GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
