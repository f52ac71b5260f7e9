package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase made through Facebook, reported to analytics after login.
 */
public class PurchaseModel {

    public String productId;
    public String contentType;
    public String amount;

    /**
     * Reads data[] = {product_id, content_type, amount}. Returns null when the list cannot be
     * read.
     */
    public static List<PurchaseModel> getList(JSONObject response) {
        // Any purchase missing one of the three keys makes the whole result null rather than a
        // partial list.
        try {
            JSONArray data = response.getJSONArray("data");
            List<PurchaseModel> items = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                PurchaseModel purchase = new PurchaseModel();
                purchase.productId = item.getString("product_id");
                purchase.contentType = item.getString("content_type");
                // Kept as text. A numeric JSON value is coerced, e.g. 9.99 becomes "9.99".
                purchase.amount = item.getString("amount");
                items.add(purchase);
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }
}
