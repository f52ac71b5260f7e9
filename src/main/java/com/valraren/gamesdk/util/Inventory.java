package com.valraren.gamesdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: SKU details and owned (verified) purchases, by SKU.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so a later entry for the same SKU replaces the earlier one.
     */
    private final Map<String, SessionListener> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /**
     * Null when no details for that SKU were added.
     */
    public SessionListener getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addSkuDetails(SessionListener details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void erasePurchase(String sku) {
        purchases.remove(sku);
    }
}
