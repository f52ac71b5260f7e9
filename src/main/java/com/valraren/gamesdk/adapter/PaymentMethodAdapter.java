/*
 * Shows a list of StatusMessage entries as payment-method rows. Each entry's code serves as the
 * drawable resource for the icon and its message as the name. Rows are reused through a holder
 * kept in the view's tag.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.StatusMessage;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

public class PaymentMethodAdapter extends BaseAdapter {

    private Context context;
    private List<StatusMessage> methods;
    private LayoutInflater inflater;

    public PaymentMethodAdapter(Context context, List<StatusMessage> methods) {
        this.methods = methods;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentMethodViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.payment_method_item, parent, false);
            holder = new PaymentMethodViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.payment_icon);
            holder.nameText = (ScoinTextView) convertView.findViewById(R.id.payment_name);

            convertView.setTag(holder);
        } else {
            holder = (PaymentMethodViewHolder) convertView.getTag();
        }

        //set data for current view
        StatusMessage status = (StatusMessage) getItem(position);
        // getCode() is used directly as a drawable resource id, not as a status value.
        holder.iconView.setImageResource(status.getCode());
        holder.nameText.setText(status.getMessage());
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list reports no rows, so the ListView never asks getItem, which reads the list
        // without a check.
        return methods != null ? methods.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return methods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when earlier entries change.
        return position;
    }

    /**
     * Caches the icon and name views so that findViewById runs only when a row is first inflated.
     */
    private static class PaymentMethodViewHolder {
        ImageView iconView;
        ScoinTextView nameText;
    }
}
