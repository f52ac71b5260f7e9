/*
 * Loads the app configuration when the screen is tracked and turns its payment groups into a list
 * of payment methods. When exactly one group is configured it opens that method directly instead
 * of listing it. trackScreen reads the partner info argument, shows progress and calls
 * requestManager.fetchAppConfig. The success listener persists the response, parses SdkConfig and
 * stores the icon and groups that the open methods later read. The failure listener finishes the
 * activity. Rows carry a localized label and are routed back to a screen by matching that label,
 * while the single-group path routes by group code; an "InReview" app status limits both paths to
 * Google Play.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.PaymentMethodAdapter;
import com.valraren.gamesdk.core.SdkConfig;
import com.valraren.gamesdk.helper.ConfigurableLogger;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.GameCatalog;
import com.valraren.gamesdk.models.GgPlayItem;
import com.valraren.gamesdk.models.PaymentInfo;
import com.valraren.gamesdk.models.ProductItem;
import com.valraren.gamesdk.models.StatusMessage;
import com.valraren.gamesdk.util.SdkHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentMethodFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Built in onCreateView over paymentItems and refreshed by buildPaymentItems after rows are
     * appended.
     */
    private PaymentMethodAdapter adapter;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ListView paymentList;
    private SdkConfig gameConfig;
    /**
     * Display rows, one per recognised payment group; filled only by buildPaymentItems and passed
     * to the adapter when it is constructed.
     */
    private List<StatusMessage> paymentItems = new ArrayList<>();
    /**
     * Payment info from the parsed config, forwarded under the key "icon" to the SMS, card, Google
     * Play and Scoin screens.
     */
    private PaymentInfo icon;
    /**
     * Null until a config response is parsed; the open methods search it by group name to pick the
     * products they forward.
     */
    private List<GameCatalog> paymentGroups;
    /**
     * Defaults to empty so the forwarded value is a string even when the fragment received no
     * partner info argument.
     */
    private String partnerInfo = "";
    private Bundle args;
    /**
     * Assigned in trackScreen; the same string resources label rows in buildPaymentItems and are
     * matched again in openPaymentMethod, so both sides must use the same resource ids.
     */
    private Resources resources;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_payment, null);
        paymentList = (ListView) rootView.findViewById(R.id.list_payment_method);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        // Hidden on this screen; onClick reacts only to the close button.
        backButton.setVisibility(View.INVISIBLE);
        logHelper = new ConfigurableLogger(context);
        adapter = new PaymentMethodAdapter(context, paymentItems);
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // A non-selectable empty header shifts list positions by one, so the first payment row is
        // at position 1; onItemClick uses parent.getItemAtPosition, which accounts for the header,
        // rather than indexing paymentItems.
        paymentList.addHeaderView(new View(context), null, false);
        paymentList.setAdapter(adapter);
        paymentList.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    protected void trackScreen() {
        // Arguments are read before the request starts, so partnerInfo is set before any open
        // method can run from the response.
        readArguments();
        // Must be set before the response arrives, because buildPaymentItems and openPaymentMethod
        // dereference it.
        resources = context.getResources();
        showProgress("", false);
        this.requestManager.fetchAppConfig(createConfigListener(), createErrorListener());
    }

    @Override
    protected void setupScreen() {

    }

    // read arguments passed to the fragment
    private void readArguments() {
        if (getArguments() != null) {
            this.args = getArguments();
            if (args.containsKey("com.valraren.gamesdk.partner.info")) {
                this.partnerInfo = args.getString("com.valraren.gamesdk.partner.info");
            }
        }
    }

    private Response.Listener<JSONObject> createConfigListener() {
        // A raw Listener is used, so the response arrives as Object and is cast to JSONObject
        // before handling.
        return new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleConfig((JSONObject) o);
            }

            public void handleConfig(JSONObject jsonObject) {
                logHelper.info(tag, jsonObject.toString());
                // The raw response is persisted through SdkHelper under the name config.sdk before
                // parsing, so it is written even if fromJson later yields null.
                SdkHelper.writeEncryptedToFolder(jsonObject.toString(), context.getPackageName(), "config.sdk");

                // The dialog is dismissed only while the hosting activity is not finishing and the
                // dialog is still showing.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                GoogleAnalyticHelper.trackEvent("GET_CONFIG", "SUCCESS", "");
                FirebaseHelper.selectContent("GET_CONFIG", "SUCCESS", "");

                gameConfig = SdkConfig.fromJson(jsonObject);
                // When parsing yields null, or the config has no groups, nothing is opened and the
                // list stays empty after the progress dialog has been dismissed.
                if (gameConfig != null) {
                    icon = gameConfig.getPaymentInfo();
                    paymentGroups = gameConfig.getPaymentGroups(); // list payment method groups
                    if (paymentGroups != null) {
                        // Example: groups [PAYMENT_CARD] skip the list and call
                        // openPaymentByCode("PAYMENT_CARD"), which opens the card screen; two or
                        // more groups, or an empty list, go through buildPaymentItems.
                        if (paymentGroups.size() == 1) {
                            String code = paymentGroups.get(0).name;
                            openPaymentByCode(code);
                        } else {
                            buildPaymentItems();
                        }
                    }
                }
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (!((Activity) context).isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", volleyError.getMessage());
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", volleyError.getMessage());
                } else {
                    GoogleAnalyticHelper.trackEvent("GET_CONFIG", "CONNECTION_ERROR", "");
                    FirebaseHelper.selectContent("GET_CONFIG", "CONNECTION_ERROR", "");
                }

                Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại sau !", Toast.LENGTH_SHORT).show();
                ((Activity) context).finish();
            }
        };
        return errorListener;
    }

    /**
     * Maps group codes to rows in config order; codes outside the five handled ones add nothing,
     * and a code listed twice adds two rows.
     */
    private void buildPaymentItems() {
        try {
            // In review only Google Play rows are added; with no such group the maintenance notice
            // is shown and the activity finishes.
            if (TextUtils.equals(gameConfig.getAppStatus(), "InReview")) {
                for (GameCatalog paymentGroup : paymentGroups) {
                    if (TextUtils.equals("PAYMENT_GOOGLE_PLAY", paymentGroup.name)) {
                        StatusMessage paymentItem = new StatusMessage(R.drawable.ic_payment_ggplay, resources.getString(R.string.payment_method_gp));
                        this.paymentItems.add(paymentItem);
                    }
                }
                if (paymentItems.size() == 0) {
                    Toast.makeText(context, context.getString(R.string.notify_payment_maintain), Toast.LENGTH_LONG).show();
                    ((Activity) this.context).finish();
                }
            } else {
                // Example: groups [PAYMENT_SMS, PAYMENT_CARD, OTHER] give two rows, SMS then card,
                // because each group is tested against every handled code and OTHER matches none.
                for (GameCatalog paymentGroup : paymentGroups) {
                    if (TextUtils.equals("PAYMENT_CARD", paymentGroup.name)) {
                        StatusMessage paymentItem = new StatusMessage(R.drawable.ic_payment_card, resources.getString(R.string.payment_method_card));
                        this.paymentItems.add(paymentItem);
                    }
                    if (TextUtils.equals("PAYMENT_SCOIN", paymentGroup.name)) {
                        StatusMessage paymentItem = new StatusMessage(R.drawable.ic_payment_scoin, resources.getString(R.string.payment_method_scoin));
                        this.paymentItems.add(paymentItem);
                    }
                    if (TextUtils.equals("PAYMENT_SMS", paymentGroup.name)) {
                        StatusMessage paymentItem = new StatusMessage(R.drawable.ic_payment_sms, resources.getString(R.string.payment_method_sms));
                        this.paymentItems.add(paymentItem);
                    }
                    if (TextUtils.equals("PAYMENT_INTERNET_BANKING", paymentGroup.name)) {
                        StatusMessage paymentItem = new StatusMessage(R.drawable.ic_payment_bank, resources.getString(R.string.payment_method_bank));
                        this.paymentItems.add(paymentItem);
                    }
                    if (TextUtils.equals("PAYMENT_GOOGLE_PLAY", paymentGroup.name)) {
                        StatusMessage paymentItem = new StatusMessage(R.drawable.ic_payment_ggplay, resources.getString(R.string.payment_method_gp));
                        this.paymentItems.add(paymentItem);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's label is the only thing used to pick the payment screen.
        StatusMessage selectedItem = (StatusMessage) parent.getItemAtPosition(position);
        openPaymentMethod(selectedItem.getMessage());
    }

    /**
     * Routes by case-insensitive comparison with the same label resources used in
     * buildPaymentItems; a label matching none of them does nothing.
     */
    private void openPaymentMethod(String methodName) {
        if (methodName.equalsIgnoreCase(resources.getString(R.string.payment_method_sms))) {
            openSmsPayment();
        } else if (methodName.equalsIgnoreCase(resources.getString(R.string.payment_method_card))) {
            openCardPayment();
        } else if (methodName.equalsIgnoreCase(resources.getString(R.string.payment_method_bank))) {
            openBankPayment();
        } else if (methodName.equalsIgnoreCase(resources.getString(R.string.payment_method_gp))) {
            openGooglePlayPayment();
        } else if (methodName.equalsIgnoreCase(resources.getString(R.string.payment_method_scoin))) {
            openScoinPayment();
        }
    }

    /**
     * Routes by group code for the single-group case; in review any code other than
     * PAYMENT_GOOGLE_PLAY finishes the activity with the maintenance notice, otherwise an
     * unhandled code opens nothing.
     */
    private void openPaymentByCode(String code) {
        if (TextUtils.equals(gameConfig.getAppStatus(), "InReview")) {
            if (TextUtils.equals(code, "PAYMENT_GOOGLE_PLAY")) {
                openGooglePlayPayment();
            } else {
                Toast.makeText(context, context.getString(R.string.notify_payment_maintain), Toast.LENGTH_LONG).show();
                ((Activity) this.context).finish();
            }
        } else {
            if (TextUtils.equals(code, "PAYMENT_SMS")) {
                openSmsPayment();
            } else if (TextUtils.equals(code, "PAYMENT_CARD")) {
                openCardPayment();
            } else if (TextUtils.equals(code, "PAYMENT_INTERNET_BANKING")) {
                openBankPayment();
            } else if (TextUtils.equals(code, "PAYMENT_GOOGLE_PLAY")) {
                openGooglePlayPayment();
            } else if (TextUtils.equals(code, "PAYMENT_SCOIN")) {
                openScoinPayment();
            }
        }
    }

    /**
     * The SMS screen receives the API keys, icon and partner info but no product list.
     */
    private void openSmsPayment() {
        Fragment fragment = new SmsPaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.valraren.gamesdk.pref.apikey", config.getApiKey());
        bundle.putString("com.valraren.gamesdk.pref.sb_apikey", config.getSbApiKey());
        bundle.putParcelable("icon", icon);
        bundle.putString("com.valraren.gamesdk.partner.info", this.partnerInfo);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    private void openCardPayment() {
        Fragment fragment = new CardPaymentFragment();
        GameCatalog cardPaymentGroup = null;
        // The loop does not stop at the first match, so if several groups are named PAYMENT_CARD
        // the last one supplies the products and notice.
        for (GameCatalog paymentGroup : paymentGroups) {
            if (TextUtils.equals(paymentGroup.name, "PAYMENT_CARD")) {
                cardPaymentGroup = paymentGroup;
            }
        }
        // Card products come from the group's items, and its description is forwarded as the
        // payment notice.
        ArrayList<ProductItem> productList = cardPaymentGroup.items;
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("com.valraren.gamesdk.payment.card", productList);
        bundle.putString("com.valraren.gamesdk.pref.apikey", config.getApiKey());
        bundle.putString("com.valraren.gamesdk.pref.sb_apikey", config.getSbApiKey());
        bundle.putParcelable("icon", icon);
        bundle.putString("com.valraren.gamesdk.partner.info", this.partnerInfo);
        bundle.putString("com.valraren.gamesdk.payment.notice", cardPaymentGroup.description);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    /**
     * The bank screen is opened with no arguments.
     */
    private void openBankPayment() {
        Fragment fragment = new BankPaymentFragment();
        showFragment(fragment);
    }

    private void openGooglePlayPayment() {
        // When the services check fails, checkGooglePlayServices has already shown a dialog or
        // message and this screen stays in place.
        if (checkGooglePlayServices()) {
            GameCatalog googlePaymentGroup = null;
            for (GameCatalog paymentGroup : paymentGroups) {
                if (TextUtils.equals(paymentGroup.name, "PAYMENT_GOOGLE_PLAY")) {
                    googlePaymentGroup = paymentGroup;
                }
            }
            // Google Play products come from the group's options rather than its items, unlike the
            // card and Scoin groups.
            ArrayList<GgPlayItem> productList = googlePaymentGroup.options;
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("com.valraren.gamesdk.payment.gp", productList);
            bundle.putString("com.valraren.gamesdk.pref.apikey", config.getApiKey());
            bundle.putString("com.valraren.gamesdk.pref.sb_apikey", config.getSbApiKey());
            bundle.putParcelable("icon", icon);
            bundle.putString("com.valraren.gamesdk.partner.info", this.partnerInfo);
            Fragment baseFragment = new InAppPurchaseFragment();
            baseFragment.setArguments(bundle);
            showFragment(baseFragment);
        }
    }

    private void openScoinPayment() {
        Bundle scoinPaymentBundle = new Bundle();
        GameCatalog scoinPaymentGroup = null;
        // As with the card group, the last group named PAYMENT_SCOIN wins, and its items become
        // the product list.
        for (GameCatalog paymentGroup : paymentGroups) {
            if (TextUtils.equals(paymentGroup.name, "PAYMENT_SCOIN")) {
                scoinPaymentGroup = paymentGroup;
            }
        }
        scoinPaymentBundle.putParcelableArrayList("com.valraren.gamesdk.payment.scoin", scoinPaymentGroup.items);
        scoinPaymentBundle.putString("com.valraren.gamesdk.pref.apikey", config.getApiKey());
        scoinPaymentBundle.putString("com.valraren.gamesdk.pref.sb_apikey", config.getSbApiKey());
        scoinPaymentBundle.putParcelable("icon", icon);
        Fragment scoinPaymentFragment = new ScoinPaymentFragment();
        scoinPaymentBundle.putString("com.valraren.gamesdk.partner.info", this.partnerInfo);
        scoinPaymentFragment.setArguments(scoinPaymentBundle);
        showFragment(scoinPaymentFragment);
    }

    /**
     * Replaces the content of R.id.container with a fade and records a back stack entry, so Back
     * returns to this fragment.
     */
    private void showFragment(android.support.v4.app.Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; it finishes the hosting activity.
        if (v.getId() == R.id.btn_close) {
            getActivity().finish();
        }
    }

    /**
     * Returns true only when Google Play services report SUCCESS; a user-recoverable code shows
     * the services error dialog, and any other code shows a not-supported message.
     */
    private boolean checkGooglePlayServices() {
        int googlePlayResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean isSupported = true;
        if (googlePlayResultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayResultCode)) {
                showGooglePlayErrorDialog(googlePlayResultCode);
            } else {
                MessageHelper.showMessage(context, context.getString(R.string.notify_device_not_support));
            }
            isSupported = false;
        }
        return isSupported;
    }

    /**
     * Shows the Google Play services error dialog for the given code, passing 1001 as the request
     * code for any resolution the user starts from it.
     */
    void showGooglePlayErrorDialog(int resultCode) {
        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                getActivity(), 1001);
        errorDialog.show();
    }
}
