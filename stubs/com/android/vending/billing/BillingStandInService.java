// Stand-in for the Google Play billing service (bound with action com.android.vending.billing.InAppBillingService.BIND).
// It answers UNPAID: it gives the details of the SKUs asked for, holds no purchases, and every purchase ends
// unpaid (the buy request answers USER_CANCELED). Only a test's own call (recordPurchaseForTest) may record a purchase.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingStandInService extends Service {
    private static final String TAG = "BillingStandIn";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Purchases recorded by tests: [sku, purchase json, signature].
    private static final ArrayList<String[]> purchases = new ArrayList<>();
    private static int purchaseCount;

    private static final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            // Every SKU asked for gets details at one fixed price, unlike the Play service, which
            // omits unknown SKUs.
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    try {
                        details.add(new JSONObject()
                                .put("productId", sku)
                                .put("type", type)
                                .put("price", "22.000 ₫")
                                .put("price_amount_micros", 22000000000L)
                                .put("price_currency_code", "VND")
                                .put("title", "Gói " + sku)
                                .put("description", "Gói " + sku).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Log.i(TAG, "buy " + sku + ": no payment here, the purchase ends unpaid");
            Bundle answer = new Bundle();
            // Always USER_CANCELED, where the Play service answers OK with a BUY_INTENT.
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Ignores packageName, type and continuationToken and returns all recorded purchases
            // at once, unlike the Play service, which filters by app and type.
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (purchases) {
                for (String[] purchase : purchases) {
                    skus.add(purchase[0]);
                    data.add(purchase[1]);
                    signatures.add(purchase[2]);
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (purchases) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (purchases.get(i)[1].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                        purchases.remove(i);
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Tests only: records an owned purchase of sku, with the given signature. Returns its purchase json. */
    public static String recordPurchaseForTest(String packageName, String sku, String signature) {
        synchronized (purchases) {
            purchaseCount++;
            String json;
            try {
                json = new JSONObject()
                        .put("orderId", "standin.order." + purchaseCount)
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", "")
                        .put("purchaseToken", "standin-token-" + purchaseCount).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            purchases.add(new String[]{sku, json, signature});
            return json;
        }
    }
}
