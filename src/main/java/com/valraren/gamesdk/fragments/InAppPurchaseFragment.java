/*
 * Shows a list of in-app purchase amounts, buys the chosen one through IabHelper, and reports each
 * purchase to the SDK server. trackScreen reads the billing key and the fragment arguments, sets
 * up the helper and queries inventory. The inventory listener consumes purchases already owned and
 * builds the list rows, while setupScreen separately loads top-up policy texts. Tapping a row
 * launches the purchase flow, whose result reaches the helper through onActivityResult. A
 * successful purchase is consumed, and each consume is logged to the server, whose reply shows a
 * success dialog, broadcasts the result and finishes the activity.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.PaymentAmountAdapter;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.AnalyticsHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.GgPlayItem;
import com.valraren.gamesdk.models.NewsItem;
import com.valraren.gamesdk.models.PaymentInfo;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.models.UserSession;
import com.valraren.gamesdk.util.IabHelper;
import com.valraren.gamesdk.util.IabResult;
import com.valraren.gamesdk.util.Inventory;
import com.valraren.gamesdk.util.Purchase;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.util.SessionListener;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView amountListView;
    private PaymentAmountAdapter amountAdapter;
    private LinearLayout policyContainer;
    private ImageButton backButton;
    private ImageButton closeButton;

    /**
     * Read from the "icon" argument; it is passed to the adapter, and its currency fills the
     * success message after a logged purchase.
     */
    private PaymentInfo selectedPayment;
    /**
     * Rows shown by the amount list, one per payments entry and added in payments order. This
     * keeps a list position equal to the payments index that onItemClick reads.
     */
    private List<UserSession> purchaseItems = new ArrayList<>();
    /**
     * Purchasable items from the "com.valraren.gamesdk.payment.gp" argument; it stays null if that
     * argument is absent.
     */
    private List<GgPlayItem> payments;
    private IabHelper iabHelper;
    private Bundle arguments;
    /**
     * Stays "" unless the partner-info argument is present; it is sent with every purchase log
     * request.
     */
    private String partnerInfo = "";
    private Resources resources;
    private List<NewsItem> policies = new ArrayList<>();

    FirebaseAnalytics analytics;

    /**
     * Filled once in trackScreen with each payments sku, in order, and handed to the inventory
     * query.
     */
    final ArrayList<String> skuList = new ArrayList<>();

    @Override
    protected void trackScreen() {
        final String ggKey = readGgKey();

        analytics = FirebaseAnalytics.getInstance(context);
        // Must run before the loop below, because payments only comes from the arguments; without
        // the payment argument payments is null and the loop throws.
        loadArguments();
        AnalyticsHelper.sendScreenView("PAYMENT_INAPP", getActivity());
        resources = context.getResources();

        for (GgPlayItem ggPlayItem : payments) {
            skuList.add(ggPlayItem.sku);
        }

        logHelper.debug(tag, "Creating IAB helper.");
        iabHelper = new IabHelper(getActivity(), ggKey);

        iabHelper.enableDebugLogging(true);

        // Kept open until setup fails or the inventory listener finishes, since both paths dismiss
        // it.
        showProgress("", false);

        logHelper.debug(tag, "Starting setup.");
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            public void onSetupFinished(IabResult result) {
                logHelper.debug(tag, "Setup finished.");

                if (!result.isSuccess()) {

                    AnalyticsHelper.sendEvent(
                            "INAPP_SETUP",
                            "ERROR",
                            result.getMessage());
                    if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                // onDestroy may have disposed and nulled the helper while setup was running, so
                // the query is skipped then.
                if (iabHelper == null)
                    return;

                logHelper.debug(tag, "Setup successful. Querying inventory.");
                // Passes skuList so the inventory result carries details for every item the list
                // will show.
                iabHelper.queryInventoryAsync(true, skuList, inventoryListener);
            }
        });
    }

    private void loadArguments() {
        if (getArguments() != null) {
            arguments = getArguments();

            if (arguments.containsKey("com.valraren.gamesdk.partner.info")) {
                partnerInfo = arguments.getString("com.valraren.gamesdk.partner.info");
            }

            if (arguments.containsKey("com.valraren.gamesdk.payment.gp")) {
                payments = arguments.getParcelableArrayList("com.valraren.gamesdk.payment.gp");
            }

            if (arguments.containsKey("icon")) {
                selectedPayment = arguments.getParcelable("icon");
            }
        }
    }

    /**
     * Returns the reversed "ggkey" meta-data value. It returns "" when the package lookup fails or
     * there is no meta-data bundle, and null when the bundle lacks the entry, since
     * TextUtils.isEmpty skips the reversal for null.
     */
    private String readGgKey() {
        String ggKey = "";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if (bundle != null) {
                ggKey = bundle.getString("ggkey");
                // The key is stored reversed in the manifest meta-data
                if (!TextUtils.isEmpty(ggKey)) {
                    // For example, a stored value of "abc" yields "cba".
                    ggKey = new StringBuilder(ggKey).reverse().toString();
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Failures are only logged; the caller still gets "" and creates the helper with it.
            Log.e(tag, "Cant load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(tag, "Cant to load meta-data, NullPointer: " + e.getMessage());
        }

        return ggKey;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logHelper.debug(tag, "Destroying helper.");
        // Nulling the field is what makes every billing callback below return early after
        // destruction.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Handles the inventory query started in trackScreen. On failure it only sends an event and
     * closes the dialog, so the list stays empty.
     */
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            logHelper.debug(tag, "Query inventory finished.");

            if (iabHelper == null) return;

            if (result.isFailure()) {
                AnalyticsHelper.sendEvent(
                        "INAPP_QUERY_INVENTORU",
                        "ERROR",
                        result.getMessage());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }

            try {

                AnalyticsHelper.sendEvent(
                        "INAPP_QUERY_INVENTORY",
                        "SUCCESS",
                        "");

                // Walks payments in order, so purchaseItems ends up matching payments index for
                // index.
                for (GgPlayItem gp : payments) {
                    Purchase purchase = inventory.getPurchase(gp.sku);
                    if (purchase != null) {

                        Log.e("Status", purchase.getPurchaseState() + "");
                    }
                    // An owned purchase is consumed only while no other async helper operation is
                    // running. Each consume leads to a server log through consumeListener.
                    if (purchase != null && verifyPurchase(purchase) && !iabHelper.isAsyncInProgress()) {

                        logHelper.debug(tag, "We have item. Consuming it." + gp.sku);
                        iabHelper.consumeAsync(purchase, consumeListener);
                    }
                    // The row is packed into a UserSession. Token holds the configured price,
                    // username the price from the sku details, password the amount, nickname the
                    // sku and email the fixed "gp".
                    SessionListener sessionListener = inventory.getSkuDetails(gp.sku);
                    UserSession userSession = new UserSession();
                    userSession.setToken(String.valueOf(gp.price));
                    userSession.setUsername(sessionListener.getPrice());
                    userSession.setListener(sessionListener);
                    userSession.setEmail("gp");
                    userSession.setPassword(gp.amount);
                    userSession.setNickname(gp.sku);
                    purchaseItems.add(userSession);
                }

                // Requires onCreateView to have created amountAdapter; otherwise the exception
                // falls into the catch below.
                amountAdapter.notifyDataSetChanged();

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                logHelper.debug(tag, "Initial inventory query finished; enabling main UI.");

            } catch (Exception e) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Runs after consumes started by the inventory listener and by purchaseListener. A failed
     * consume only sends an error event and nothing is logged to the server.
     */
    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logHelper.debug(tag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isSuccess()) {

                logHelper.debug(tag, "Consumption successful. Provisioning.");

                String sku = purchase.getSku();
                // Every payments entry whose sku matches gets its own log request, so duplicate
                // skus would log the purchase more than once.
                if (payments != null && payments.size() > 0) {

                    for (GgPlayItem gp : payments) {

                        String amount = gp.amount;
                        if (TextUtils.equals(gp.sku, sku)) {

                            AnalyticsHelper.sendEvent(
                                    "INAPP_COMSUME",
                                    "SUCCESS",
                                    "");

                            // The amount string is parsed as a double, so "50000" gives 50000.0; a
                            // non-numeric amount throws NumberFormatException here.
                            AnalyticsHelper.logPurchaseEvent(
                                    purchase.getSku(),
                                    "IAP",
                                    Double.valueOf(amount));

                            // Kept open until purchaseResponseListener or purchaseErrorListener
                            // handles the server reply.
                            progressDialog.show();

                            // Sends the item amount, the order id, the original JSON with
                            // ",TransID: <orderId>" appended, and "<packageName>|<sku>|<token>".
                            // The success message uses the configured price and selectedPayment's
                            // currency.
                            requestManager.logInAppPurchase(
                                    tag,
                                    config.getAccessToken(),
                                    partnerInfo,
                                    gp.amount,
                                    purchase.getOrderId(),
                                    purchase.getOriginalJson() + ",TransID: " + purchase.getOrderId(),
                                    purchase.getPackageName() + "|" + purchase.getSku() + "|" + purchase.getToken(),
                                    purchaseResponseListener(String.valueOf(gp.price), selectedPayment.currency),
                                    purchaseErrorListener());
                        }
                    }
                }

            } else {
                AnalyticsHelper.sendEvent(
                        "INAPP_COMSUME",
                        "ERROR",
                        result.getMessage());
            }

            logHelper.debug(tag, "End consumption flow.");
        }
    };

    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Receives the outcome of launchPurchaseFlow once onActivityResult hands the result to the
     * helper.
     */
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {

        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            logHelper.debug(tag, "Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null) return;

            if (result.isFailure()) {

                AnalyticsHelper.sendEvent(
                        "INAPP_PURCHASE",
                        "ERROR",
                        result.getMessage());

                return;
            }

            if (!verifyPurchase(purchase)) {

                AnalyticsHelper.sendEvent(
                        "INAPP_PURCHASE",
                        "ERROR_VERIFY",
                        result.getMessage());

                return;
            }

            // Consuming, not this callback, triggers the server log; see consumeListener.
            iabHelper.consumeAsync(purchase, consumeListener);

            logHelper.debug(tag, "Purchase successful.");
        }
    };

    @Override
    protected void setupScreen() {
        requestPolicy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's root layout params are not applied against a
        // container.
        rootView = inflater.inflate(R.layout.fragment_inapp_purchase, null);

        amountListView = (ListView) rootView.findViewById(R.id.list_ggplay_amount);
        // The inventory listener later fills purchaseItems and calls notifyDataSetChanged on this
        // adapter.
        amountAdapter = new PaymentAmountAdapter(selectedPayment, context, purchaseItems);
        amountListView.setAdapter(amountAdapter);
        amountListView.setOnItemClickListener(this);

        policyContainer = (LinearLayout) rootView.findViewById(R.id.policy_info_container);

        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes payments directly, which relies on purchaseItems having been built
        // in payments order.
        GgPlayItem gp = (GgPlayItem) payments.get(position);

        // While another async operation runs, no purchase flow starts, yet the START event below
        // is still sent.
        if (!iabHelper.isAsyncInProgress()) {
            // Request code 10001 returns through onActivityResult, which forwards it to the helper
            // so purchaseListener fires. The developer payload is empty.
            iabHelper.launchPurchaseFlow(getActivity(), gp.sku, 10001, purchaseListener, "");
        }

        AnalyticsHelper.sendEvent(
                "INAPP_PURCHASE",
                "START",
                new StringBuilder()
                        .append("ITEM: ")
                        .append(gp.sku)
                        .append("  AMOUNT: ")
                        .append(gp.amount).toString());
    }

    /**
     * Parses the server reply to a purchase log. price and currency are captured for the success
     * message.
     */
    private Response.Listener<JSONObject> purchaseResponseListener(final String price, final String currency) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.debug(tag, response.toString());

                // Closed before parsing, so a JSONException from missing "status" or "error_code"
                // leaves no dialog and shows no message.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (status && errorCode == 0) {

                        AnalyticsHelper.sendEvent(
                                "INAPP_LOG",
                                "SUCCESS",
                                "");

                        // If deserialization returns null, the success event is still sent but no
                        // dialog appears and the activity stays open.
                        final ScoinTransResult result = ScoinTransResult.deserialize(response);
                        if (result != null) {

                            // The message format receives the server-reported amount, then the
                            // configured price, then the currency, in that order.
                            DialogHelper.showMessageDialog(context,
                                    context.getResources().getString(R.string.congrats),
                                    String.format(context.getResources().getString(R.string.ggplay_payment_success), String.valueOf(result.amount), price, currency),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // The result is broadcast under
                                            // "com.valraren.gamesdk.trans.result" before
                                            // finishing, so local receivers get it only after the
                                            // user taps OK.
                                            Intent intent = new Intent("com.scoin.payment.success");
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("com.valraren.gamesdk.trans.result", result);
                                            intent.putExtras(bundle);

                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                            getActivity().finish();
                                        }
                                    });
                        }

                    } else {
                        // A failed log shows the server's "message"; if that key is missing, the
                        // JSONException is only printed.
                        String msg = response.getString("message");
                        MessageHelper.showMessage(context, msg);

                        AnalyticsHelper.sendEvent(
                                "INAPP_LOG",
                                "ERROR",
                                msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Unlike policyErrorListener, this only closes the dialog and sends an event; the user sees no
     * message.
     */
    private Response.ErrorListener purchaseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    AnalyticsHelper.sendEvent(
                            "INAPP_LOG",
                            "CONNECTION_ERROR",
                            error.getMessage());
                } else {

                    AnalyticsHelper.sendEvent(
                            "INAPP_LOG",
                            "CONNECTION_ERROR",
                            "");
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logHelper.debug(tag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // With a disposed helper the result is dropped and super is not called either.
        if (iabHelper != null) {
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                logHelper.debug(tag, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Back pops this fragment off the back stack; close finishes the whole hosting activity.
        if (id == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }

    private void requestPolicy() {
        // Without a requestManager no policy request is made and the policy container stays
        // hidden.
        if (requestManager != null) {
            requestManager.getTopupPolicy(tag,
                    "inapp",
                    policyResponseListener(),
                    policyErrorListener());
        }
    }

    /**
     * Shows the top-up policies, or reopens login when the server answers with error_code -2.
     */
    private Response.Listener<JSONObject> policyResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logHelper.info(tag, response.toString());

                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (status && errorCode == 0) {

                        AnalyticsHelper.sendEvent(
                                "TOPUP_POLICY",
                                "SUCCESS",
                                "");

                        // The parsed list replaces the policies field rather than adding to it.
                        policies = NewsItem.parseNewsList(response);
                        if (policies != null && policies.size() > 0) {

                            for (NewsItem item : policies) {

                                TExpandableTextView expandableView = new TExpandableTextView(context);

                                // A view is built for every item, but only items with both title
                                // and content are added. The container is still made visible when
                                // the list is non-empty, even if all items were skipped.
                                if (!TextUtils.isEmpty(item.title) && !TextUtils.isEmpty(item.content)) {
                                    expandableView.setContentText(item.title, item.content);
                                    policyContainer.addView(expandableView);
                                }
                            }

                            policyContainer.setVisibility(View.VISIBLE);
                        }

                    } else if (errorCode == -2) {

                        // Session expired: reopen the login screen with the configured login methods
                        try {
                            // This branch is reached whenever error_code is -2, whatever "status"
                            // is. It reads the encrypted "config.sdk" for the login methods to
                            // pass along.
                            String configContent = SdkHelper.readEncryptedFromFolder(context.getPackageName(), "config.sdk");
                            final SdkConfig sdkConfig = SdkConfig.fromJson(new JSONObject(configContent));
                            Intent intent = new Intent(context, AuthenActivity.class);
                            Bundle args = new Bundle();
                            // The cast requires getLoginMethods to return an ArrayList; any
                            // failure here, cast or parse, is only printed and login does not
                            // open.
                            args.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) sdkConfig.getLoginMethods());
                            intent.putExtras(args);
                            context.startActivity(intent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // A missing "message" key throws JSONException, which is only printed, so
                        // the user then sees nothing.
                        String msg = response.getString("message");

                        AnalyticsHelper.sendEvent(
                                "TOPUP_POLICY",
                                "ERROR",
                                msg);

                        MessageHelper.showMessage(context, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener policyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    AnalyticsHelper.sendEvent(
                            "TOPUP_POLICY",
                            "CONNECTION_ERROR",
                            error.getMessage());
                } else {

                    AnalyticsHelper.sendEvent(
                            "TOPUP_POLICY",
                            "CONNECTION_ERROR",
                            "");
                }
                // Shown for every connection error, whether or not the error carries a message.
                MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
