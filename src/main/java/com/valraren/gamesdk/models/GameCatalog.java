package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A payment group of the game config, named by its method (PAYMENT_CARD, PAYMENT_SCOIN,
 * PAYMENT_SMS, PAYMENT_INTERNET_BANKING, PAYMENT_GOOGLE_PLAY). items hold its products and
 * options its Google Play SKUs.
 */
public class GameCatalog {

    public String name;
    public String description;
    public ArrayList<ProductItem> items = new ArrayList<>();
    public ArrayList<GgPlayItem> options = new ArrayList<>();

    /**
     * Reads {name, description?, items[]?, options[]?}.
     */
    public static GameCatalog fromJson(JSONObject json) throws JSONException {
        GameCatalog group = new GameCatalog();
        group.name = json.getString("name");
        // A missing or JSON-null description becomes "" rather than the text "null".
        group.description = json.isNull("description") ? "" : json.optString("description");
        // Missing items or options arrays leave the lists empty, never null.
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // A malformed product or SKU throws out of this method, so the whole group fails
                // instead of skipping that entry.
                group.items.add(ProductItem.fromJson(items.getJSONObject(i)));
            }
        }
        JSONArray options = json.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                group.options.add(GgPlayItem.fromJson(options.getJSONObject(i)));
            }
        }
        return group;
    }
}
