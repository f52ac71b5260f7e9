/*
 * Shows the user's Scoin balance and a list of purchasable amounts, then pays for the tapped
 * amount through requestManager. onCreateView binds the views and reads the arguments: partner
 * info, a PaymentInfo and the package list. setupScreen flattens the packages into rows, then
 * fires the balance and top-up policy requests. A row click disables the list, shows progress and
 * calls fromScoin; the payment listeners re-enable the list, and a successful payment ends with a
 * local broadcast of the transaction result and the activity closing. Each response listener
 * handles error code -2 by opening AuthenActivity with login methods read from the stored config.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.PaymentAmountAdapter;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.AmountOption;
import com.valraren.gamesdk.models.NewsItem;
import com.valraren.gamesdk.models.PaymentInfo;
import com.valraren.gamesdk.models.ProductItem;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.models.UserSession;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinTextView;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoinPaymentFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Holds the bundle readArguments last read; it stays null when the fragment got no arguments.
     */
    private Bundle arguments;
    /**
     * Read from the "icon" argument; the adapter gets it, and its currency fills each payment's
     * success message.
     */
    private PaymentInfo paymentInfo;

    private ScoinTextView balanceText;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ListView amountList;
    private ImageButton topupButton;

    /**
     * One row per (package, amount option) pair, built in setupScreen. UserSession is reused as
     * the row holder: type holds the amount sent to fromScoin, and token holds the value shown as
     * productId in the success text.
     */
    private List<UserSession> amountItems = new ArrayList<>();
    private PaymentAmountAdapter amountAdapter;
    /**
     * Stays empty when the arguments carry no partner info, and is sent to fromScoin as is.
     */
    private String partnerInfo = "";
    /**
     * Set in trackScreen rather than onCreateView; the balance listener formats its text with it,
     * so trackScreen must have run before a balance response is handled.
     */
    private Resources resources;

    /**
     * From the payment.scoin argument; setupScreen expands each item's amounts into rows.
     */
    private ArrayList<ProductItem> scoinPackages;

    private LinearLayout policyContainer;
    /**
     * Replaced wholesale by each successful policy response.
     */
    private List<NewsItem> policies = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scoin_payment, container, false);

        balanceText = (ScoinTextView) rootView.findViewById(R.id.txt_balance);
        policyContainer = (LinearLayout) rootView.findViewById(R.id.policy_info_container);
        amountList = (ListView) rootView.findViewById(R.id.list_scoin_amount);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        topupButton = (ImageButton) rootView.findViewById(R.id.btn_topup_scoin);
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        topupButton.setOnClickListener(this);

        // Fills partnerInfo, paymentInfo and scoinPackages, which setupScreen and onItemClick read
        // later.
        readArguments();

        return rootView;
    }

    @Override
    protected void trackScreen() {
        resources = context.getResources();
        GoogleAnalyticHelper.trackScreen("PAYMENT_SCOIN");
        FirebaseHelper.trackScreen(getActivity(), "PAYMENT_SCOIN");
    }

    @Override
    protected void setupScreen() {
        // Flattens the packages. For example, a package with amounts 10000 and 20000 yields two
        // rows, both with password set to the package name. The amount is cast to int, so any
        // fraction is dropped (20000.0 becomes 20000).
        for (ProductItem item : scoinPackages) {
            for (AmountOption amtOp : item.amounts) {
                UserSession packageItem = new UserSession();
                packageItem.setEmail("scoin");
                packageItem.setType((int) amtOp.amount);
                packageItem.setPassword(item.name);
                packageItem.setToken(String.valueOf(amtOp.value));
                amountItems.add(packageItem);
            }
        }
        amountAdapter = new PaymentAmountAdapter(paymentInfo, context, amountItems);
        amountList.setAdapter(amountAdapter);
        amountList.setOnItemClickListener(this);

        // calling balance query
        loadBalance();
        // The two requests run independently; each of their listeners dismisses the shared
        // progressDialog if it is showing.
        loadTopupPolicies();
    }

    /**
     * Each key is optional: a missing key leaves its field at its declared value (partnerInfo
     * empty, the others null). A fragment with no argument bundle at all keeps every field
     * unchanged.
     */
    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.partner.info")) {
                partnerInfo = arguments.getString("com.valraren.gamesdk.partner.info");
            }
            if (arguments.containsKey("icon")) {
                paymentInfo = arguments.getParcelable("icon");
            }

            if (arguments.containsKey("com.valraren.gamesdk.payment.scoin")) {
                scoinPackages = arguments.getParcelableArrayList("com.valraren.gamesdk.payment.scoin");
            }
        }
    }

    private void loadBalance() {
        // Uses the access token from the shared config. The result updates balanceText only on
        // success; failures are tracked but never shown to the user.
        requestManager.getBalance(tag, config.getAccessToken(), createBalanceListener(), createBalanceErrorListener());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            // Back returns to the previous fragment in this activity, while close finishes the
            // whole activity.
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        } else if (id == R.id.btn_topup_scoin) {
            // Opens the top-up page in whichever app handles ACTION_VIEW. Any exception, such as
            // no app to handle it, is swallowed, so the click then does nothing.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://topup.example/nap-tien"));
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * productId and currency only fill the success message. productId is the row's token (the
     * amount option's value), and currency comes from paymentInfo.
     */
    private Response.Listener<JSONObject> createPaymentListener(final String productId, final String currency) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // Logs the response, dismisses the progress dialog unless the activity is finishing,
            // and re-enables the list before any parsing. Because of that order, even a malformed
            // response frees the list for another tap.
            public void handleResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());

                // dismiss dialog if connecting
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                // re-enable list once the response arrived
                amountList.setEnabled(true);

                try {
                    // Success needs both status true and error_code 0. A missing key throws
                    // JSONException, which is printed and leaves the screen as is, with the list
                    // already re-enabled.
                    boolean isSuccess = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (isSuccess && errorCode == 0) {
                        // payment succeeded
                        GoogleAnalyticHelper.trackEvent("PAYMENT_SCOIN", "SUCCESS", "");
                        FirebaseHelper.selectContent("PAYMENT_SCOIN", "SUCCESS", "");
                        final ScoinTransResult transResult = ScoinTransResult.deserialize(response);
                        // If deserialize returns null, the success is still tracked, but no dialog
                        // appears and the activity stays open.
                        if (transResult != null) {
                            // The format string is filled with the transaction amount, productId
                            // and currency, in that order.
                            DialogHelper.showMessageDialog(context,
                                    context.getResources().getString(R.string.congrats),
                                    String.format(context.getResources().getString(R.string.scoin_payment_success), String.valueOf(transResult.amount), productId, currency),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The broadcast and the activity close both wait for
                                            // the user's tap on the dialog button; the
                                            // trans.result extra carries the deserialized
                                            // ScoinTransResult.
                                            Intent completeIntent = new Intent("com.scoin.payment.success");
                                            Bundle transBundle = new Bundle();
                                            transBundle.putParcelable("com.valraren.gamesdk.trans.result", transResult);
                                            completeIntent.putExtras(transBundle);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(completeIntent);
                                            getActivity().finish();
                                        }
                                    });
                        }
                    } else {
                        // session expired/invalid: start login again

                        if (errorCode == -2) {
                            // Rebuilds an SdkConfig from the encrypted config.sdk file to get the
                            // login methods for AuthenActivity. Any exception while reading,
                            // parsing or casting the list is caught and printed, and in that case
                            // no login screen opens.
                            try {
                                String configData = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                JSONObject configObj = new JSONObject(configData);
                                // This local shadows the fragment's config field only inside this
                                // block; the access token read from the field elsewhere is
                                // untouched.
                                SdkConfig config = SdkConfig.fromJson(configObj);

                                Intent relogin = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                relogin.putExtras(bundle);
                                context.startActivity(relogin);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // optString yields an empty string when message is absent, and that
                            // value is tracked and shown as is.
                            String eMsg = response.optString("message");
                            GoogleAnalyticHelper.trackEvent("PAYMENT_SCOIN", "ERROR", eMsg);
                            FirebaseHelper.selectContent("PAYMENT_SCOIN", "ERROR", eMsg);
                            MessageHelper.showMessage(context, eMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles network-level failures: re-enables the list so another amount can be tried, and
     * shows the generic maintenance message whatever the error text was.
     */
    private Response.ErrorListener createPaymentErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                amountList.setEnabled(true);

                // dismiss dialog if network call error
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The error text goes to analytics only; a VolleyError may carry no message, in
                // which case an empty label is tracked.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("PAYMENT_SCOIN", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("PAYMENT_SCOIN", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("PAYMENT_SCOIN", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("PAYMENT_SCOIN", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    private Response.Listener<JSONObject> createBalanceListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // Dismisses the progress dialog but, unlike the payment listener, touches no list
            // state, since a balance query never disables the list.
            public void handleResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());

                // dismiss dialog if connecting
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    boolean isSuccess = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (isSuccess && errorCode == 0) {
                        GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "SUCCESS", "");
                        FirebaseHelper.selectContent("GET_USER_BALANCE", "SUCCESS", "");
                        // check if balance object is available, then set text into views
                        JSONObject balanceObj = response.getJSONObject("data");
                        if (balanceObj.has("TotalScoin")) {
                            String balance = SdkHelper.formatNumberGerman(Double.valueOf(balanceObj.getString("TotalScoin")));
                            String fullString = String.format(resources.getString(R.string.tv_acc_balance), balance);
                            Spannable span = new SpannableString(fullString);
                            // Colors the balance by position, so the formatted tv_acc_balance text
                            // must place the balance at index 17. For example, a 5-character
                            // balance string colors characters 17 to 21 (end index 22 exclusive).
                            span.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 17, 17 + balance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            balanceText.setText(span);
                        }
                    } else {
                        if (errorCode == -2) {
                            try {
                                String configData = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                JSONObject configObj = new JSONObject(configData);
                                SdkConfig config = SdkConfig.fromJson(configObj);
                                Intent relogin = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                relogin.putExtras(bundle);
                                context.startActivity(relogin);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Unlike the payment and policy paths, a balance error is tracked but
                            // no message is shown.
                            String eMsg = response.optString("message");
                            GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "ERROR", eMsg);
                            FirebaseHelper.selectContent("GET_USER_BALANCE", "ERROR", eMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * On a balance connection error, only the dialog is dismissed and the event tracked;
     * balanceText keeps whatever it showed.
     */
    private Response.ErrorListener createBalanceErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // dismiss dialog if network call error
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Called when amount item is clicked to start making payment
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Progress is shown first, and then the list stays disabled until a payment listener
        // re-enables it, so a second tap can't start a parallel payment.
        showProgress("", false);
        UserSession amountItem = amountItems.get(position);
        amountList.setEnabled(false);
        // The amount sent is the row's type as text, so a type of 20000 goes as "20000".
        requestManager.fromScoin(tag, config.getAccessToken(),
                partnerInfo,
                String.valueOf(amountItem.getType()),
                createPaymentListener(amountItem.getToken(), paymentInfo.currency),
                createPaymentErrorListener());
    }

    private void loadTopupPolicies() {
        // Skipped silently when requestManager is null; loadBalance has no such check.
        if (requestManager != null)
            requestManager.getTopupPolicy(tag, "scoin", createPolicyListener(), createPolicyErrorListener());
    }

    private Response.Listener<JSONObject> createPolicyListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // Same dismiss-then-parse order as the other listeners, with the isFinishing check
            // done before the null check.
            public void handleResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());
                // dismiss dialog if connecting
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    boolean isSuccess = response.getBoolean("status");
                    int errCode = response.getInt("error_code");
                    if (isSuccess && errCode == 0) {
                        GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "SUCCESS", "");
                        FirebaseHelper.selectContent("TOPUP_POLICY", "SUCCESS", "");
                        policies = NewsItem.parseNewsList(response);
                        if (policies != null && policies.size() > 0) {
                            for (NewsItem newsItem : policies) {
                                TExpandableTextView policyView = new TExpandableTextView(context);
                                // Items missing a title or content are skipped, yet the container
                                // is still made visible whenever the parsed list is non-empty.
                                if (!TextUtils.isEmpty(newsItem.title) && !TextUtils.isEmpty(newsItem.content)) {
                                    policyView.setContentText(newsItem.title, newsItem.content);
                                    // adding text to container
                                    policyContainer.addView(policyView);
                                }
                            }
                            policyContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Same re-login path as the payment and balance listeners, reading login
                        // methods from config.sdk.
                        if(errCode == -2) {
                            try {
                                String configData = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                                JSONObject configObj = new JSONObject(configData);
                                SdkConfig config = SdkConfig.fromJson(configObj);

                                Intent relogin = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                relogin.putExtras(bundle);
                                context.startActivity(relogin);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            String eMsg = response.optString("message");
                            GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "ERROR", eMsg);
                            FirebaseHelper.selectContent("TOPUP_POLICY", "ERROR", eMsg);
                            MessageHelper.showMessage(context, eMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
    }

    /**
     * Unlike the balance error path, a policy connection error also shows the generic maintenance
     * message to the user.
     */
    private Response.ErrorListener createPolicyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                    FirebaseHelper.selectContent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                }
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }

        };
    }
}
