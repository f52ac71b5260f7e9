/*
 * Builds a quest row from a NotificationModel, showing the title and a service icon. For a
 * positive reward amount it also shows a button labelled with the amount and an icon chosen from
 * the currency string. A fresh layout and holder are created on every call, so the passed view is
 * never reused and no earlier row's state carries over.
 */
package com.valraren.gamesdk.adapter2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.NotificationModel;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinTextView;

public class QuestListItem extends ListItem {

	private NotificationModel model;
	
	public QuestListItem(NotificationModel model) {
		this.model = model;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View view) {
		view = inflater.inflate(R.layout.list_quest_item, null);
		
		ViewHolder holder = new ViewHolder();
		holder.titleView = (ScoinTextView) view.findViewById(R.id.tv_quest_title);
		holder.thumbView = (NetworkImageView) view.findViewById(R.id.quest_thumb);
		holder.statusView = (ScoinTextView) view.findViewById(R.id.tv_quest_status);
		holder.actionButton = (ScoinButton) view.findViewById(R.id.btn_quest_action);
		view.setTag(holder);
		
		if (model != null) {
			holder.titleView.setText(model.title);
			
			// Example: amount 50 with currency "HEART" gives the label "+50" with the heart
			// drawable on the right. A currency string not listed sets no drawable.
			if (model.amount > 0) {
				holder.actionButton.setText("+" + model.amount);
				if(TextUtils.equals(model.currency, "INGAME")){
					holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_diamond, 0);
				} else if(TextUtils.equals(model.currency, "HEART")){
					holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_heart, 0); 
				} else if(TextUtils.equals(model.currency, "SCOIN")){
					holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_scoin_white, 0); 
				} else if(TextUtils.equals(model.currency, "GIFTCODE")){
					holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_giftcode_white, 0); 
				}
				holder.actionButton.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the button's space, so zero or negative amounts do not shift the
				// row layout.
				holder.actionButton.setVisibility(View.INVISIBLE);
			}
			
			holder.thumbView.setImageUrl(model.iconService, VolleySingleton.getImageLoader());
		}
		
		return view;
	}

	@Override
	public Object getItem() {
		return model;
	}

	private static class ViewHolder {
		ScoinTextView titleView;
		ScoinTextView statusView;
		NetworkImageView thumbView;
		ScoinButton actionButton;
	}
}
