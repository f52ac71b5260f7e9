/*
 * Shows each DeviceHistoryItem of the given list as a row with its deviceName and loginTime. Rows
 * are reused through a holder stored in the view's tag, so the two text views are looked up only
 * when a row is first inflated.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.DeviceHistoryItem;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceHistoryItem> devices;
    private LayoutInflater inflater;


    private static class DeviceViewHolder {
        ScoinTextView deviceNameText;
        ScoinTextView loginTimeText;
    }


    public DeviceListAdapter(Context context, List<DeviceHistoryItem> devices) {
        this.context = context;
        // The list is kept by reference, not copied, so the count and rows follow the caller's
        // list each time the ListView asks.
        this.devices = devices;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_device_item, parent, false);
            holder = new DeviceViewHolder();
            holder.deviceNameText = (ScoinTextView) convertView.findViewById(R.id.txt_device_name);
            holder.loginTimeText = (ScoinTextView) convertView.findViewById(R.id.txt_login_time);

            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        //set data for current view
        DeviceHistoryItem info = (DeviceHistoryItem) getItem(position);
        holder.deviceNameText.setText(info.deviceName);
        holder.loginTimeText.setText(info.loginTime);

        return convertView;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id changes when entries before it are added or
        // removed.
        return position;
    }
}
