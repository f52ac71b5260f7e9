package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A device the account has signed in from, with the time of that login.
 */
public class DeviceHistoryItem {

    public String deviceName;
    public String loginTime;

    /**
     * Reads data[] = {device_name, login_time}. Returns null when the list cannot be read.
     */
    public static List<DeviceHistoryItem> parseList(JSONObject response) {
        // One entry missing device_name or login_time makes the whole result null, not a shorter
        // list. An empty data array gives an empty list.
        try {
            JSONArray data = response.getJSONArray("data");
            List<DeviceHistoryItem> items = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                DeviceHistoryItem device = new DeviceHistoryItem();
                device.deviceName = item.getString("device_name");
                // Kept as the server's text; no date parsing happens here.
                device.loginTime = item.getString("login_time");
                items.add(device);
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }
}
