package com.valraren.gamesdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one SKU as the billing service gives them (the SKU-details role: id and price).
 */
public class SessionListener {
    private final String sku;
    private final String price;

    /**
     * Missing "productId" or "price" fields become "". Only malformed JSON throws.
     */
    public SessionListener(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Inventory keys SKU details by this value.
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + price + "}";
    }
}
