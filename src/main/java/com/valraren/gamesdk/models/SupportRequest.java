package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A support ticket. chatId stays text because it goes into the "chat_id" string extra.
 */
public class SupportRequest {

    public String id;
    public String chatId;
    public String title;
    public String message;
    public String status;
    public String thumbnailUrl;

    /**
     * Reads Data[] = {Id, ChatId, Title, Message, Status, Thumbnail?}. Returns an empty list when
     * the list cannot be read.
     */
    public static List<SupportRequest> parseList(JSONObject response) {
        // The returned list is never null, unlike the other list parsers.
        List<SupportRequest> items = new ArrayList<>();
        try {
            // Keys here are capitalized ("Data", "Id", ...). JSON keys are case-sensitive, so
            // "data" would not match.
            JSONArray data = response.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                SupportRequest request = new SupportRequest();
                request.id = item.getString("Id");
                // getString coerces a numeric ChatId to text, e.g. 42 becomes "42".
                request.chatId = item.getString("ChatId");
                request.title = item.getString("Title");
                request.message = item.getString("Message");
                request.status = item.getString("Status");
                request.thumbnailUrl = item.isNull("Thumbnail") ? "" : item.optString("Thumbnail");
                items.add(request);
            }
        } catch (JSONException e) {
            // Clearing drops tickets already parsed, so one bad entry yields an empty list, not a
            // partial one.
            items.clear();
        }
        return items;
    }
}
