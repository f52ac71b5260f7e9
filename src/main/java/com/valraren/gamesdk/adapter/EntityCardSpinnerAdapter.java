/*
 * Adapts a list of IssueType objects for a spinner, showing each entry's name both in the
 * card_item view of the closed spinner and in a checked drop-down row. getCount reports one entry
 * fewer than the list holds, so the last list entry never becomes a row. getEntity, getItem and
 * getItemId also accept a position equal to the full list size and map it to that hidden last
 * entry. Both view methods read their data through getEntity.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.IssueType;
import com.valraren.gamesdk.widgets.ScoinCheckedTextView;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

public class EntityCardSpinnerAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    /**
     * A holder made by getView has only nameText set and one made by getDropDownView has only
     * dropDownNameText, so each view must be recycled by the method that inflated it.
     */
    private static class EntityViewHolder {
        ScoinTextView nameText;
        ScoinCheckedTextView dropDownNameText;
    }

    /**
     * The resource id goes to ArrayAdapter, but both view methods inflate fixed layouts instead.
     */
    public EntityCardSpinnerAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntityViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_item, parent, false);
            holder = new EntityViewHolder();
            holder.nameText = (ScoinTextView) convertView.findViewById(R.id.txt_card_name);
            convertView.setTag(holder);
        } else {
            holder = (EntityViewHolder) convertView.getTag();
        }

        //set data for current view
        IssueType info = getEntity(position);
        holder.nameText.setText(info.name);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        EntityViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
            holder = new EntityViewHolder();
            holder.dropDownNameText = (ScoinCheckedTextView) convertView.findViewById(R.id.txt_card_name);
            convertView.setTag(holder);
        } else {
            holder = (EntityViewHolder) convertView.getTag();
        }

        //set data for current view
        IssueType info = getEntity(position);
        holder.dropDownNameText.setText(info.name);
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return getEntity(position);
    }

    public IssueType getEntity(int position) {
        // With 5 entries getCount returns 4; position 5 returns entry 4, the one hidden from the
        // rows, and every other position is passed to ArrayAdapter as is.
        if (position == super.getCount()) {
            return (IssueType) super.getItem(position - 1);
        } else {
            return (IssueType) super.getItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (position == super.getCount()) {
            return super.getItemId(position - 1);
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getCount() {
        // the last entry of the list is not shown
        int count = super.getCount();
        // A list that is already empty reports 0, not -1.
        return count > 0 ? count - 1 : count;
    }
}
