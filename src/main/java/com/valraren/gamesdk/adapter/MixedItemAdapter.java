/*
 * Lists ListItem entries, letting each entry build its own row from the shared inflater and the
 * recycled view. Rows fall into two view types, chosen by the userActive value of the NewsModel
 * that each entry wraps.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valraren.gamesdk.adapter2.ListItem;
import com.valraren.gamesdk.models.NewsModel;

import java.util.ArrayList;
import java.util.List;

public class MixedItemAdapter extends BaseAdapter {

    private Context context;
    private List<ListItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    public MixedItemAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);
        // ListView hands back only a convertView of the same view type, so each ListItem gets a
        // row built for its own type.
        return item.getView(inflater, convertView);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < items.size()) {
            NewsModel notificationModel = (NewsModel) items.get(position).getItem();
            // userActive becomes the view type directly, so with getViewTypeCount returning 2 it
            // has to be 0 or 1.
            return notificationModel.userActive;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : -1;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
