/*
 * Renders one chat message row from a NewsModel into the list_chat_scoin_item layout, with the
 * message's HTML markup interpreted and its timestamp shown. A holder caching the two text views
 * is kept on the row's tag, so a recycled row skips the findViewById lookups.
 */
package com.valraren.gamesdk.adapter2;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.NewsModel;
import com.valraren.gamesdk.widgets.ScoinTextView;

public class ChatScoinListItem extends ListItem {

	private NewsModel model;
	
	public ChatScoinListItem(NewsModel model) {
		this.model = model;
		
	}
	
	@Override
	public View getView(LayoutInflater inflater, View view) {
		// With no model, the passed view comes back untouched and unbound, and it may be null.
		if(model == null){
			return view;
		}
		ViewHolder holder;
		if(view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_chat_scoin_item, null);
			holder.messageView = (ScoinTextView)view.findViewById(R.id.chat_message);
			holder.timestampView = (ScoinTextView)view.findViewById(R.id.chat_timestamp);
			view.setTag(holder);
		} else {
			holder =  (ViewHolder)view.getTag();
		}
		holder.messageView.setText(Html.fromHtml(model.message));
		holder.timestampView.setText(model.dateTime);
		
		return view;
	}
	
	@Override
	public Object getItem() {
		return model;
	}
	
	private static class ViewHolder {
		ScoinTextView messageView;
		ScoinTextView timestampView;
		
		ViewHolder() {
			
		}
	}
}
