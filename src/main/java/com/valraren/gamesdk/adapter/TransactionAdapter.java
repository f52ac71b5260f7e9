/*
 * Binds a list of Transaction records to list rows, one row per element. getView inflates
 * list_transaction_item only when no recycled row is offered. It caches the row's three text views
 * in a ViewHolder stored as the row's tag, then fills them from the item at that position using
 * SdkHelper date and money formatting.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.models.Transaction;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

public class TransactionAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Transaction> items;

    public TransactionAdapter(Context context, List<Transaction> items) {
        this.context = context;
        // The caller's list is kept by reference, not copied, so getCount and getItem see any
        // later change to it.
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order is
        // unchanged.
        return position;
    }

    private static class ViewHolder {
        ScoinTextView nameText;
        ScoinTextView timeText;
        ScoinTextView amountText;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_transaction_item, parent, false);

            holder = new ViewHolder();
            holder.nameText = convertView.findViewById(R.id.txt_sv_name);
            holder.timeText = convertView.findViewById(R.id.txt_trans_time);
            holder.amountText = convertView.findViewById(R.id.txt_trans_amount);
            // The tag lets a recycled row skip the findViewById lookups, which the else branch
            // relies on.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Transaction item = (Transaction) getItem(position);
        holder.nameText.setText(item.serviceName);
        holder.timeText.setText(SdkHelper.formatDate(item.time));
        holder.amountText.setText(SdkHelper.formatMoney(item.amount));
        return convertView;
    }
}
