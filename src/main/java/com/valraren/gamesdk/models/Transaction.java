package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment in the account's transaction history.
 */
public class Transaction {

    public String serviceName;
    public String time;
    public long amount;

    /**
     * Reads data[] = {service_name, time, amount}. Returns null when the list cannot be read.
     */
    public static List<Transaction> parseTransactions(JSONObject response) {
        // One entry missing a key or with a non-numeric amount makes the whole result null.
        try {
            JSONArray data = response.getJSONArray("data");
            List<Transaction> items = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                Transaction transaction = new Transaction();
                transaction.serviceName = item.getString("service_name");
                transaction.time = item.getString("time");
                // getLong accepts numeric strings and truncates fractions, e.g. 1500.9 becomes
                // 1500.
                transaction.amount = item.getLong("amount");
                items.add(transaction);
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }
}
