/*
 * Binds a NotificationModel into a notification row: the service name as the title, the model's
 * title as the summary, a relative time, an unread marker and a service icon loaded by URL. A
 * holder on the row's tag caches the views, so recycled rows skip findViewById.
 */
package com.valraren.gamesdk.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.NotificationModel;
import com.valraren.gamesdk.widgets.RelativeTimeTextView;

public class NotificationListItem extends ListItem {
	private NotificationModel model;
	
	public NotificationListItem(NotificationModel model) {
		this.model = model;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View view) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_notification_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.tv_notification_title);
			holder.summaryView = (TextView) view.findViewById(R.id.tv_notification_summary);
			holder.timeView = (RelativeTimeTextView) view.findViewById(R.id.tv_notification_time);
			holder.thumbView = (NetworkImageView) view.findViewById(R.id.notification_thumb);  
			holder.statusIconView = (ImageView) view.findViewById(R.id.img_notification_status);
	
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// With a null model, a recycled row keeps whatever the previously bound model left in it.
		if (model != null) {
			holder.titleView.setText(model.serviceName);
			holder.summaryView.setText(model.title);
			// The long literal makes the product long, so a value such as 2,000,000,000 becomes
			// 2,000,000,000,000 without int overflow.
			holder.timeView.setReferenceTime(model.timeControl * 1000L);
			if (model.isRead) {
				// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
				// shift between read and unread items.
				holder.statusIconView.setVisibility(View.INVISIBLE);
			} else {
				holder.statusIconView.setVisibility(View.VISIBLE);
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
		TextView titleView;
		TextView summaryView;
		ImageView statusIconView;
		RelativeTimeTextView timeView;
		NetworkImageView thumbView;

	}

}
