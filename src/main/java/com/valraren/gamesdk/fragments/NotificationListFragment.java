/*
 * Shows a pull-to-refresh list of the user's notifications and sends a tapped item to a detail
 * screen in another installed app, or offers a store link when that app is missing. onCreateView
 * wires the views and sends the first notifications request, whose listener rebuilds the two
 * parallel lists `notifications` and `items` and switches between the list, empty and error views.
 * setupScreen sends an app-info check whose listener fills storeLink, scoinPackage, questActivity
 * and newsActivity, and the item click handler reads those fields later. Tapping an unread item
 * marks it read locally and reports that to the server, and a successful update response lowers
 * the floating button's badge by one.
 */
package com.valraren.gamesdk.fragments;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapter.NotificationAdapter;
import com.valraren.gamesdk.adapter2.ListItem;
import com.valraren.gamesdk.adapter2.NotificationListItem;
import com.valraren.gamesdk.adapter2.QuestListItem;
import com.valraren.gamesdk.core.ScoinGameSDK;
import com.valraren.gamesdk.helper.FirebaseHelper;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.MessageHelper;
import com.valraren.gamesdk.models.NotificationModel;
import com.valraren.gamesdk.models.QuestModel;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.BadgeView;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListFragment extends BaseFragment{
	private ListView listView;
	private NotificationAdapter adapter;
	private ScoinSwipeRefreshLayout swipeRefreshLayout;
	private ProgressBarCircularIndeterminate progressBar;
	private View emptyView;
	private View errorView;
	
	private ScoinButton contactButton;
	/**
	 * Models in the order the server returned them; `items` gets one row per model in this same
	 * order, so an adapter position indexes both lists.
	 */
	private List<NotificationModel> notifications = new ArrayList<NotificationModel>();
	
	/**
	 * Start empty and are overwritten only by appInfoResponseListener, so taps before that
	 * response arrives see the initial values.
	 */
	private String storeLink = "";
	private String scoinPackage = "";
	private String questActivity = "";
	private String newsActivity = "";
	
	/**
	 * The list the adapter is built on; it is cleared and refilled in place and never replaced,
	 * which is what lets notifyDataSetChanged show new rows.
	 */
	private List<ListItem> items = new ArrayList<ListItem>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.fragment_list_notification, container, false);

		contactButton = (ScoinButton) rootView.findViewById(R.id.btn_contact);
		contactButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:5550100"));
				startActivity(intent);
			}});
		
		listView = (ListView) rootView.findViewById(R.id.lv_notification);
		progressBar = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.loading);
		emptyView = rootView.findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);
		
		errorView = rootView.findViewById(R.id.error_view);
		errorView.setVisibility(View.GONE);
		
		swipeRefreshLayout = (ScoinSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
		swipeRefreshLayout.setColorSchemeResources(
				R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// refresh cancels requests queued under this fragment's tag, then sends a new
            	// fetch; the spinner stays on until either notifications listener turns it off.
            	refresh();
				swipeRefreshLayout.setRefreshing(true);
            }
        });
		swipeRefreshLayout.setListView(listView);
		// The first fetch goes out before the adapter is created below; Volley delivers responses
		// through the main thread's queue, so the listener cannot run before this method returns
		// and the adapter exists.
		requestNotifications();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reading `notifications` with a row position works because each row in `items`
				// was built from the model at the same index.
				NotificationModel model = notifications.get(position);
				// Only an unread item is updated: the flag flips and the row redraws at once, then
				// the server is told. Tapping an already read item sends no update and so cannot
				// lower the badge a second time.
				if (!model.isRead){
					model.isRead = true;
					adapter.notifyDataSetChanged();
					requestManager.updateNotification(tag, config.getAccessToken(), model.id, updateResponseListener(), updateErrorListener());
				}
				GoogleAnalyticHelper.trackEvent("VIEW_NOTIFICATION", "CLICK", "");
				
				// Three routes are tried in order: the package and activities from the app-info
				// response, then a fixed package with fixed activity names, then a dialog that
				// offers the store link.
				if (SdkHelper.isAppInstalled(scoinPackage, context)){
					Intent intent = new Intent();
					// A "NEWS" item passes its whole model as "notification_item". Any other type,
					// null included, is treated as a quest and passes a new QuestModel that holds
					// only the id and the serviceName, stored as gameName. All three extras name
					// the calling activity class and package for the target.
					if (TextUtils.equals("NEWS", model.type)){
						GoogleAnalyticHelper.trackEvent("VIEW_NEWS", "CLICK", "HAD SCOIN APP");
						intent.setComponent(new ComponentName(scoinPackage, newsActivity));
						intent.putExtra("from_inapp", false);
						intent.putExtra("from_sdk_activity", context.getClass().getName());
						intent.putExtra("from_inapp_package", context.getPackageName());
						
						Bundle bundle = new Bundle();
						bundle.putParcelable("notification_item", model);
						intent.putExtras(bundle);
					} else {
						GoogleAnalyticHelper.trackEvent("DO_QUEST", "CLICK", "HAD SCOIN APP");
						intent.setComponent(new ComponentName(scoinPackage, questActivity));
						intent.putExtra("from_inapp", false);
						intent.putExtra("from_sdk_activity", context.getClass().getName());
						intent.putExtra("from_inapp_package", context.getPackageName());
						
						QuestModel qmodel = new QuestModel();
						qmodel.id = model.id;
						qmodel.gameName = model.serviceName;
						
						Bundle bundle = new Bundle();
						bundle.putParcelable("quest_item", qmodel);
						intent.putExtras(bundle);
					}
					context.startActivity(intent);
				} else {
					// Fallback route with the same NEWS-or-quest split and the same extras as
					// above, but with a hard-coded package and activity names.
					if (SdkHelper.isAppInstalled("com.valraren.scoin", context)){
						Intent intent = new Intent();
						if (TextUtils.equals("NEWS", model.type)){
							GoogleAnalyticHelper.trackEvent("VIEW_NEWS", "CLICK", "HAD SCOIN APP");
							intent.setComponent(new ComponentName("com.valraren.scoin", "com.valraren.scoin.NotificationDetailActivity"));
							intent.putExtra("from_inapp", false);
							intent.putExtra("from_sdk_activity", context.getClass().getName());
							intent.putExtra("from_inapp_package", context.getPackageName());
							
							Bundle bundle = new Bundle();
							bundle.putParcelable("notification_item", model);
							intent.putExtras(bundle);
						} else {
							GoogleAnalyticHelper.trackEvent("DO_QUEST", "CLICK", "HAD SCOIN APP");
							intent.setComponent(new ComponentName("com.valraren.scoin", "com.valraren.scoin.QuestDetailActivity"));
							intent.putExtra("from_inapp", false);
							intent.putExtra("from_sdk_activity", context.getClass().getName());
							intent.putExtra("from_inapp_package", context.getPackageName());
							
							QuestModel qmodel = new QuestModel();
							qmodel.id = model.id;
							qmodel.gameName = model.serviceName;
							
							Bundle bundle = new Bundle();
							bundle.putParcelable("quest_item", qmodel);
							intent.putExtras(bundle);
						}
						context.startActivity(intent);
					} else {
						// The positive button opens storeLink with ACTION_VIEW. Any exception from
						// parsing the link or starting the activity is caught and dropped, so the
						// tap simply does nothing.
						DialogInterface.OnClickListener pBtnListener = new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try{
									GoogleAnalyticHelper.trackEvent("DIALOG_SCOIN", "INSTALL_APP", "OPEN_GGPLAY");
									
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(storeLink));
									context.startActivity(intent);
								} catch (Exception e){
									
								}
							}};
							
							// Cancelling the dialog only records an analytics event.
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface dialog) {
									GoogleAnalyticHelper.trackEvent("DIALOG_SCOIN", "INSTALL_APP", "CANCEL");
								}};
								
							DialogHelper.showConfirmDialog(context, 
									"Thông báo", 
									"Bạn chưa cài app Scoin.", 
									pBtnListener, 
									cancelListener);
					}
				}
			}});
		
		// The adapter holds the `items` list itself, so the response listener's in-place edits
		// reach it.
		adapter = new NotificationAdapter(context, items);
		listView.setAdapter(adapter);
		return rootView;
	}
	
	@Override
	protected void trackScreen() {
		GoogleAnalyticHelper.trackScreen("LIST_NOTIFICATION");
		FirebaseHelper.trackScreen(this.getActivity(), "LIST_NOTIFICATION");
	}

	@Override
	protected void setupScreen() {
		// The response fills the routing fields that the item click handler uses; failures leave
		// them as they were.
		requestManager.checkScoinApp(appInfoResponseListener(), appInfoErrorListener());
	}
	
	/**
	 * INVISIBLE rather than GONE keeps each view's layout space, so switching between states does
	 * not reflow the layout.
	 */
	private void showList()
	{
		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	private void showEmpty()
	{
		listView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		emptyView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A status above 0 means success. The old models and rows are cleared before the new list is
	 * appended.
	 */
	private Response.Listener<JSONObject> notificationsResponseListener(){
		return new Response.Listener<JSONObject>() {
	    	@Override
	    	public void onResponse(JSONObject response) {
	    		logHelper.debug(tag, response.toString());
	    		swipeRefreshLayout.setRefreshing(false);
	    		try {
	    			int status = response.getInt("Status");
	    			if (status > 0){
	    				GoogleAnalyticHelper.trackEvent("GET_NOTIFICATION","SUCCESS", "");
	    				FirebaseHelper.selectContent("GET_NOTIFICATION","SUCCESS", "");
	    				
	    				notifications.clear();
	    				items.clear();
	    				// A null result from getList leaves both lists empty, and the adapter
	    				// count check below then shows the empty view.
	    				if (NotificationModel.getList(response) != null){
	    					notifications.addAll(NotificationModel.getList(response));
	    				}
	    				
	    				if (notifications != null && notifications.size() > 0){
	    					for (NotificationModel model : notifications){
	    						// TextUtils.equals accepts null, so a model with no type becomes a
	    						// quest row. Example: types ["NEWS", "QUEST", null] give a
	    						// notification row, a quest row and a quest row.
	    						if (TextUtils.equals("NEWS", model.type)){
	    							NotificationListItem item = new NotificationListItem(model);
	    							items.add(item);
	    						} else {
	    							QuestListItem item = new QuestListItem(model);
	    							items.add(item);
	    						}
	    					}
	    				}
	    				adapter.notifyDataSetChanged();
	    			} else {
	    				// A status of 0 or below shows the error view and returns before the
	    				// list-or-empty switch. The old rows were not cleared, and the list view's
	    				// visibility is not touched.
	    				errorView.setVisibility(View.VISIBLE);
	    		    	progressBar.setVisibility(View.GONE);
	    		    	emptyView.setVisibility(View.GONE);
	    		    	return;
	    			}
	    			
	    			// The state shown follows the adapter's count after the rebuild: 0 rows shows
	    			// the empty view, and any rows show the list.
	    			if (adapter.getCount() == 0){
	    				showEmpty();
	    			} else {
	    				showList();
	    			}
				} catch (JSONException e) {
					// A missing or non-integer "Status" lands here after the spinner has already
					// stopped, and the views stay as they were.
					e.printStackTrace();
				}
	    	}
	    };
    }
	
	private Response.ErrorListener notificationsErrorListener(){
		return new Response.ErrorListener() {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		swipeRefreshLayout.setRefreshing(false);
	    		progressBar.setVisibility(View.GONE);
	    		// Attaching emptyView lets the ListView itself show it whenever the adapter has no
	    		// rows; rows already loaded stay in place.
	    		listView.setEmptyView(emptyView);
	    		if (error != null && !TextUtils.isEmpty(error.getMessage())){
	    			GoogleAnalyticHelper.trackEvent("GET_NOTIFICATION","CONNECTION_ERROR", error.getMessage());
	    			FirebaseHelper.selectContent("GET_NOTIFICATION","CONNECTION_ERROR", error.getMessage());
	    		} else {
	    			GoogleAnalyticHelper.trackEvent("GET_NOTIFICATION","CONNECTION_ERROR", "");
	    			FirebaseHelper.selectContent("GET_NOTIFICATION","CONNECTION_ERROR", "");
	    		}
	    		
	    		MessageHelper.showMessage(context, context.getString(R.string.maintain_error_message));
	    	}
	    };
    }
	
	/**
	 * Only a status above 0 lowers the badge by one. Null checks let this run when the floating
	 * button or its badge does not exist.
	 */
	private Response.Listener<JSONObject> updateResponseListener(){
		return new Response.Listener<JSONObject>() {
	    	@Override
	    	public void onResponse(JSONObject response) {
	    		logHelper.debug(tag, response.toString());
	    		try{
	    			int status = response.getInt("Status");
	    			if (status > 0){
	    				if (ScoinGameSDK.getInstance().getFloatButton() != null){
	    					BadgeView badge = ScoinGameSDK.getInstance().getFloatButton().getBadgeView();
	    					if (badge != null){
	    						badge.decrement(1);
	    					}
	    				}
	    				
	    				GoogleAnalyticHelper.trackEvent("UPDATE_NOTIFICATION", "SUCCESS", "");
	    				FirebaseHelper.selectContent("UPDATE_NOTIFICATION", "SUCCESS", "");
	    			} else {
	    				// The status number is logged as the event label; the model keeps isRead
	    				// true locally either way.
	    				GoogleAnalyticHelper.trackEvent("UPDATE_NOTIFICATION", "ERROR", "" + status);
	    				FirebaseHelper.selectContent("UPDATE_NOTIFICATION", "ERROR", "" + status);
	    			}
	    		} catch (JSONException e){
	    			e.printStackTrace();
				}
	    	}
	    };
    }
	
	/**
	 * A failed update is only recorded in analytics: there is no retry and the local read flag
	 * stays set.
	 */
	private Response.ErrorListener updateErrorListener(){
		return new Response.ErrorListener() {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		if (error != null && !TextUtils.isEmpty(error.getMessage())){
	    			GoogleAnalyticHelper.trackEvent("UPDATE_NOTIFICATION","CONNECTION_ERROR", error.getMessage());
	    		} else {
	    			GoogleAnalyticHelper.trackEvent("UPDATE_NOTIFICATION","CONNECTION_ERROR", "");
	    		}
	    	}
	    };
    }
	
	private void refresh() {
		// Cancelling by tag before re-requesting means the fetch in flight is dropped in favour of
		// the new one.
		requestManager.cancelAll(tag);
		requestNotifications();
	}
	
	private void requestNotifications(){
		// Each call builds new listener instances and uses the access token current at call time.
		requestManager.getNotifications(tag, config.getAccessToken(), notificationsResponseListener(), notificationsErrorListener());
	}
	
	/**
	 * A top-level "Link" is read first, and a non-empty Data.Link overrides it. The Data fields
	 * are read only when "Status", "ErrorCode" and "Data" are all present; their values are not
	 * checked. Example: {"Link":"a","Status":1,"ErrorCode":0,"Data":{"Link":""}} leaves storeLink
	 * as "a".
	 */
	private Response.Listener<JSONObject> appInfoResponseListener(){
		return new Response.Listener<JSONObject>() {
	    	@Override
	    	public void onResponse(JSONObject response) {
	    		try {
	    			if (response.has("Link")){ 
		                storeLink = response.getString("Link");
		            }
		            
		            if (response.has("Status") && response.has("ErrorCode") && response.has("Data")){
		            	JSONObject jData = response.getJSONObject("Data");
		            	if (jData.has("Link") && !TextUtils.isEmpty(jData.getString("Link"))){
		            		storeLink = jData.getString("Link");
		            	}
		            	
		            	if (jData.has("PackageName")){
		            		scoinPackage = jData.getString("PackageName");
		            	}
		            	
		            	if (jData.has("ActivityQuest")){
		            		questActivity = jData.getString("ActivityQuest");
		            	}
		            	
		            	if (jData.has("ActivityNews")){
		            		newsActivity = jData.getString("ActivityNews");
		            	}
		            }
		            
		            GoogleAnalyticHelper.trackEvent("CHECK_APP_SCOIN_UPDATE", "SUCCESS", "");
		            FirebaseHelper.selectContent("CHECK_APP_SCOIN_UPDATE", "SUCCESS", "");
				} catch (JSONException e) {
					// If Data is not an object or a field is not a string, the fields assigned
					// before the failure keep their new values and the rest keep their old ones.
					e.printStackTrace();
				}
	    		
	    	}
	    };
    }
	
	private Response.ErrorListener appInfoErrorListener(){
		return new Response.ErrorListener() {
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		// An error only records analytics, so the routing fields keep their earlier values
	    		// and taps use the fallback routes.
	    		if (error != null && !TextUtils.isEmpty(error.getMessage())){
	    			GoogleAnalyticHelper.trackEvent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", error.getMessage());
	    			FirebaseHelper.selectContent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", error.getMessage());
	    		} else {
	    			GoogleAnalyticHelper.trackEvent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", "");
	    			FirebaseHelper.selectContent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", "");
	    		}
	    	}
	    };
	}
}
