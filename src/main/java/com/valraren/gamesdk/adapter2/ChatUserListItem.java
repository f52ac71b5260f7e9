/*
 * Renders a user chat row: an avatar loaded from a URL built from the stored user id, the message
 * with HTML markup interpreted, a timestamp, and an optional attachment image. Views are cached in
 * a holder on the row's tag. On a recycled row the attachment is reset first, then filled from a
 * remote path or an in-memory bitmap, or hidden.
 */
package com.valraren.gamesdk.adapter2;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.ServerApiClient;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.NewsModel;
import com.valraren.gamesdk.widgets.ScoinTextView;

public class ChatUserListItem extends ListItem {
	private NewsModel model;
	private String userId;
	
	public ChatUserListItem(NewsModel model, String userId) {
		this.model = model;
		this.userId = userId;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View view) {
		// With no model, the given view, possibly null, is returned unbound.
		if(model == null) {
			return view;
		}
		ViewHolder holder;
		if(view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_chat_user_item, null);
			holder.avatarView = (NetworkImageView)view.findViewById(R.id.avatar);
			holder.messageView = (ScoinTextView)view.findViewById(R.id.chat_message);
			holder.timestampView = (ScoinTextView)view.findViewById(R.id.chat_timestamp);
			holder.attachmentView = (NetworkImageView)view.findViewById(R.id.img_attachfile);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
			// Resets the attachment image that a recycled row still carries from its previous
			// message, so it cannot appear beside this one.
			holder.attachmentView.setImageUrl(null, VolleySingleton.getImageLoader());
		}
		holder.messageView.setText(Html.fromHtml(model.message));
		holder.timestampView.setText(model.dateTime);
		holder.avatarView.setImageUrl(ServerApiClient.getInstance().buildAvatarUrl(userId), VolleySingleton.getImageLoader());
		
		
		// A non-empty remote path wins over a bitmap, and model.image is used only when the path
		// is null or empty. With neither, the attachment is hidden.
		if(holder.attachmentView != null && !TextUtils.isEmpty(model.pathFile)) {
			holder.attachmentView.setImageUrl(model.pathFile, VolleySingleton.getImageLoader());
			holder.attachmentView.setVisibility(View.VISIBLE);
		} else if (holder.attachmentView != null && model.image != null) {
			holder.attachmentView.setImageBitmap(model.image);
			holder.attachmentView.setVisibility(View.VISIBLE);
		} else {
			holder.attachmentView.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public Object getItem() {
		return model;
	}
	
	private class ViewHolder {
		public ViewHolder() {}
		
		NetworkImageView avatarView;
		ScoinTextView messageView;
		ScoinTextView timestampView;
		NetworkImageView attachmentView;
	}
}
