/*
 * Lists ListItem entries whose wrapped NotificationModel decides the row type: type "NEWS" is view
 * type 0 and every other type is 1. Each ListItem builds its own row from the inflater and the
 * recycled view that ListView passes back for that type.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valraren.gamesdk.adapter2.ListItem;
import com.valraren.gamesdk.models.NotificationModel;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private Context context;
    private List<ListItem> items;
    private LayoutInflater inflater;

    public NotificationAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);
        return item.getView(inflater, convertView);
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

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < items.size()) {
            NotificationModel notificationModel = (NotificationModel) items.get(position).getItem();
            // TextUtils.equals accepts null, so a notification with no type falls into view type
            // 1.
            if(TextUtils.equals("NEWS", notificationModel.type)) {
                return 0;
            } else {
                return 1;
            }
        }
        // Positions outside the list report -1, the value ListView treats as a row it does not
        // recycle.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
