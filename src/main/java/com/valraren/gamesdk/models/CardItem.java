package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A scratch-card type accepted for top-up, with its face values.
 */
public class CardItem {

    public int cardType;
    public String cardName;
    public String notice;
    public List<CardAmountItem> amounts = new ArrayList<>();

    public CardItem(int cardType, String cardName) {
        this.cardType = cardType;
        this.cardName = cardName;
    }

    /**
     * Reads data[] = {card_type, card_name, notice?, amounts[] = {amount, ingame_amount,
     * promotion_amount?}}. Returns null when the list cannot be read.
     */
    public static List<CardItem> parseCards(JSONObject response) {
        // Any malformed card or amount discards the whole list. The caller gets null, not the
        // cards read so far.
        try {
            JSONArray data = response.getJSONArray("data");
            List<CardItem> cards = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // getInt truncates a fractional card_type, e.g. 2.7 becomes 2. A missing card_type
                // or card_name throws.
                CardItem card = new CardItem(item.getInt("card_type"), item.getString("card_name"));
                // A missing or JSON-null notice becomes "". optString alone would turn a JSON null
                // into the text "null".
                card.notice = item.isNull("notice") ? "" : item.optString("notice");
                // A card without an amounts array is kept, with an empty list.
                JSONArray amounts = item.optJSONArray("amounts");
                if (amounts != null) {
                    for (int j = 0; j < amounts.length(); j++) {
                        JSONObject a = amounts.getJSONObject(j);
                        CardAmountItem amount = new CardAmountItem();
                        amount.amount = a.getDouble("amount");
                        amount.ingameAmount = a.getDouble("ingame_amount");
                        // A missing or non-numeric promotion_amount counts as 0.
                        amount.promotionAmount = a.optDouble("promotion_amount", 0);
                        card.amounts.add(amount);
                    }
                }
                cards.add(card);
            }
            return cards;
        } catch (JSONException e) {
            return null;
        }
    }
}
