package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A policy text shown under the payment screens: a title and its content.
 */
public class NewsItem {

    public String title;
    public String content;

    /**
     * Reads data[] = {title, content}. Returns null when the list cannot be read.
     */
    public static List<NewsItem> parseNewsList(JSONObject response) {
        // Any entry without title or content makes the whole result null, so callers must tell
        // null apart from an empty list.
        try {
            JSONArray data = response.getJSONArray("data");
            List<NewsItem> items = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                NewsItem news = new NewsItem();
                news.title = item.getString("title");
                news.content = item.getString("content");
                items.add(news);
            }
            return items;
        } catch (JSONException e) {
            return null;
        }
    }
}
