/*
 * Turns incoming push messages into system notifications and handles the taps and dismissals those
 * notifications send back. onHandleIntent branches on the intent action: any action outside the
 * NOTIFICATION.ACTION.* set is treated as a new message, and showNotification renders its extras.
 * The notification's own PendingIntents point back at this service with DISMISS, APP, OPEN, LIKE,
 * WAP or RATE actions plus the notification id. OPEN and the link actions load the stored API
 * keys, set up the shared ServerApiClient, report a CLICK counter through the Volley listeners
 * built at the bottom, and start an activity. notificationManager and logger are set at the start
 * of every intent, before any branch, and showNotification and both listeners depend on them.
 */
package com.valraren.gamesdk.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.ConfigurableLogger;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.helper.ServerApiClient;
import com.valraren.gamesdk.helper.VolleySingleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the service does its work. When the service is finished, it
 * calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Fetched again for every handled intent; showNotification uses it to create the channel and
	 * post, and the click branches use it to cancel by id.
	 */
	private NotificationManager notificationManager;
	/**
	 * These three are set only by the OPEN and link branches, which read both stored keys and pass
	 * them to ServerApiClient.init before reporting a click.
	 */
	private SdkPreferences sdkConfig;

	private String apiKey,
	sandboxApiKey;

	/**
	 * Sends the CLICK counter requests; replies arrive on the listeners from
	 * createCounterSuccessListener and createCounterErrorListener.
	 */
	private ServerApiClient eventReporter;
	/**
	 * Recreated in each onHandleIntent call; the counter listeners read this field when a reply
	 * arrives, not when they are built.
	 */
	private ConfigurableLogger logger;

	/**
	 * Starts as the bundled game icon, but showNotification replaces it with the host
	 * application's icon before building any notification.
	 */
	private int notificationIcon = R.drawable.icon_game;

	/**
	 * Every notification is posted on this one channel id; on Android 8 and later showNotification
	 * creates the channel before the first notify.
	 */
	private static final String CHANNEL_ID = "scoin_push";

	public GcmIntentService() {
		// The name labels the worker thread that IntentService runs onHandleIntent on; intents are
		// handled there one at a time.
		super("GcmIntentService");
	}

	/**
	 * Runs on the worker thread, so blocking work such as the image download in loadBitmap is
	 * allowed. For example, a tap on an OPEN notification with id 42 arrives with action
	 * NOTIFICATION.ACTION.OPEN and NOTIFICATION_ID 42. It is counted, and the app's launch
	 * activity starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String action = intent.getAction();
			GoogleAnalyticHelper.init(getApplicationContext());
			logger = new ConfigurableLogger(GcmIntentService.this);
			// Only the notification-action intents carry NOTIFICATION_ID; a fresh push message has
			// none, so id is -1 there and showNotification reads its own id from the "id" extra.
			int id = intent.getIntExtra("NOTIFICATION_ID", -1);
			// A null action throws here and is swallowed by the outer catch, so nothing is shown,
			// tracked or cancelled.
			if (action.equals("NOTIFICATION.ACTION.DISMISS")) {
				GoogleAnalyticHelper.trackEvent("PUSH_NOTIFICATION", "DISMISS", "");
				// Sent by the delete intent and by the Later button; cancelling by id is what
				// removes the notification after Later, since action buttons do not dismiss it on
				// their own.
				notificationManager.cancel(id);
			} else if (action.equals("NOTIFICATION.ACTION.APP")) {
				// the APP action needs no handling here
			} else if (action.equals("NOTIFICATION.ACTION.OPEN")) {
				try {
					GoogleAnalyticHelper.trackEvent("PUSH_NOTIFICATION", "OPEN", "" + id);
					// The returned instance is discarded; the call only sets up the shared Volley
					// singleton with the application context before the counter request.
					VolleySingleton.getInstance(getApplicationContext());
					sdkConfig = SdkPreferences.getInstance().init(getApplicationContext());
					apiKey = sdkConfig.getApiKey();
					sandboxApiKey = sdkConfig.getSbApiKey();
					eventReporter = ServerApiClient.getInstance().init(getApplicationContext(), apiKey, sandboxApiKey);
					// getLaunchIntentForPackage returns null when the package has no launcher
					// activity; setFlags then throws and the catch ends the branch with no click
					// reported. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
					// from a service context.
					Intent startMain = getPackageManager().getLaunchIntentForPackage(getPackageName());
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					logger.debug("ID", "" + id);
					// The report is asynchronous: startActivity runs without waiting, and the
					// outcome is only logged and tracked by the listeners.
					eventReporter.reportCounter(String.valueOf(id), "CLICK", createCounterSuccessListener(id), createCounterErrorListener(id));
					startActivity(startMain);

				} catch (Exception e) {
				}
			} else if (action.equals("NOTIFICATION.ACTION.LIKE") || action.equals("NOTIFICATION.ACTION.RATE") || action.equals("NOTIFICATION.ACTION.WAP")) {
				try {
					// LIKE, RATE and WAP share this branch and are all tracked under the LIKE
					// label; each of these intents carries the content link in its "link" extra.
					GoogleAnalyticHelper.trackEvent("PUSH_NOTIFICATION", "LIKE", "" + id);
					VolleySingleton.getInstance(getApplicationContext());
					sdkConfig = SdkPreferences.getInstance().init(getApplicationContext());
					apiKey = sdkConfig.getApiKey();
					sandboxApiKey = sdkConfig.getSbApiKey();
					eventReporter = ServerApiClient.getInstance().init(getApplicationContext(), apiKey, sandboxApiKey);
					String link = intent.getStringExtra("link");
					// An implicit VIEW intent: clearing component and selector leaves resolution
					// to the system, and CATEGORY_BROWSABLE limits it to activities that accept
					// links opened from a browser.
					Intent startGp = new Intent(Intent.ACTION_VIEW);
					startGp.addCategory(Intent.CATEGORY_BROWSABLE);
					startGp.setComponent(null);
					startGp.setSelector(null);
					// A missing link makes Uri.parse throw, which reaches the catch, and the
					// notification is still cancelled there.
					startGp.setData(Uri.parse(link));
					startGp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					logger.debug("ID", "" + id);
					eventReporter.reportCounter(String.valueOf(id), "CLICK", createCounterSuccessListener(id), createCounterErrorListener(id));
					startActivity(startGp);
					// Explicit cancel because these intents also come from action buttons, and
					// auto-cancel applies only to taps on the notification content.
					notificationManager.cancel(id);
				} catch (Exception e) {
					// Cancelled on failure as well, so a link that cannot be opened does not leave
					// the notification behind.
					notificationManager.cancel(id);
				}
			} else {
				// Any other action is taken as a new push message whose extras hold action,
				// message, title, thumb, link_content, id and display.
				Bundle extras = intent.getExtras();
				showNotification(extras);
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds and posts one notification from a push bundle. display "DOC" gives a big-text layout;
	 * any other value gives a big-picture layout with the thumbnail. Within each, action picks the
	 * service action a tap sends back. APP and OPEN are posted whenever the id parses, LIKE and
	 * WAP only with a non-empty link_content, and every other action value, including none,
	 * becomes a RATE notification that also needs the link.
	 */
	private void showNotification(Bundle extras) {
		try {
			String action = extras.getString("action"),
			msg = extras.getString("message"),
			title = extras.getString("title"),
			thumbUrl = extras.getString("thumb"),
			contentLink = extras.getString("link_content");

			// The id is both the notify id and the PendingIntent request code, so a later message
			// with the same id replaces the shown one. A missing or non-numeric id throws
			// NumberFormatException, caught at the end, and nothing is posted.
			int id = Integer.parseInt(extras.getString("id"));
			logger.debug("ID start", "" + id);
			String display = extras.getString("display");
			// Taken from the host app's ApplicationInfo, so the status-bar icon follows the app
			// that embeds this SDK.
			notificationIcon = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).icon;
			// From Android 8 a notification is posted only on a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel whose id already exists does not add a second one, so calling
				// this for every message only registers it once.
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Thông báo", NotificationManager.IMPORTANCE_DEFAULT));
			}
			Bitmap bitmap = null;
			// The thumbnail is downloaded synchronously on this worker thread; without a thumb URL
			// the bundled game icon is decoded instead.
			if (!TextUtils.isEmpty(thumbUrl)) {
				bitmap = loadBitmap(thumbUrl);
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_game);
			}
			// DOC messages use BigTextStyle and never show the bitmap; the else branch below uses
			// BigPictureStyle with it.
			if ("DOC".equals(display)) {
				Intent intent = new Intent(this, GcmIntentService.class);
				intent.setAction("NOTIFICATION.ACTION.DISMISS");
				intent.putExtra("NOTIFICATION_ID", id);
				// Every PendingIntent here takes the notification id as its request code, so each
				// notification keeps its own NOTIFICATION_ID and link; FLAG_UPDATE_CURRENT only
				// refreshes the intents of a later message with the same id.
				PendingIntent deletePendingIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				if ("APP".equals(action)) {
					Intent appIntent = new Intent(this, GcmIntentService.class);
					appIntent.setAction("NOTIFICATION.ACTION.APP");
					appIntent.putExtra("NOTIFICATION_ID", id);
					// The delete and app PendingIntents share request code id but differ in
					// action, so Android keeps them as two separate PendingIntents.
					PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND);
					// setDeleteIntent sends DISMISS when the user swipes the notification away;
					// setAutoCancel removes it when the content is tapped.
					mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
					notificationManager.notify(id, mBuilder.build());
				} else if ("OPEN".equals(action)) {
					// Same layout as APP, but when tapped the APP action does nothing in
					// onHandleIntent, while OPEN counts the click and launches the app.
					Intent appIntent = new Intent(this, GcmIntentService.class);
					appIntent.setAction("NOTIFICATION.ACTION.OPEN");
					appIntent.putExtra("NOTIFICATION_ID", id);
					PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND);
					mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
					notificationManager.notify(id, mBuilder.build());
				} else if ("LIKE".equals(action)) {
					// Without a link there is nothing for the VIEW intent to open, so no
					// notification is posted.
					if (!TextUtils.isEmpty(contentLink)) {
						Intent appIntent = new Intent(this, GcmIntentService.class);
						appIntent.setAction("NOTIFICATION.ACTION.LIKE");
						appIntent.putExtra("link", contentLink);
						appIntent.putExtra("NOTIFICATION_ID", id);
						PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						// Later reuses the delete intent, so it is tracked as DISMISS and cancels
						// by id; Like Us sends the LIKE action with the link, as does a tap on the
						// content.
						NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND).addAction(R.drawable.ic_dialog_close, "Later", deletePendingIntent)
						.addAction(R.drawable.ic_like_mdpi, "Like Us", appPendingIntent).setContentIntent(appPendingIntent);

						mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
						notificationManager.notify(id, mBuilder.build());
					}
				} else if ("WAP".equals(action)) {
					if (!TextUtils.isEmpty(contentLink)) {
						Intent appIntent = new Intent(this, GcmIntentService.class);
						appIntent.setAction("NOTIFICATION.ACTION.WAP");
						appIntent.putExtra("link", contentLink);
						appIntent.putExtra("NOTIFICATION_ID", id);
						PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						// Same as LIKE except that the button reads Open and the action is WAP;
						// onHandleIntent handles both the same way.
						NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND).addAction(R.drawable.ic_dialog_close, "Later", deletePendingIntent).addAction(R.drawable.ic_like_mdpi, "Open", appPendingIntent).setContentIntent(appPendingIntent);
						mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
						notificationManager.notify(id, mBuilder.build());
					}
				} else {
					// Fallback for every action value not matched above; it posts a RATE
					// notification with a Rate Us button and, like LIKE and WAP, needs
					// link_content.
					if (!TextUtils.isEmpty(contentLink)) {
						Intent appIntent = new Intent(this, GcmIntentService.class);
						appIntent.setAction("NOTIFICATION.ACTION.RATE");
						appIntent.putExtra("link", contentLink);
						appIntent.putExtra("NOTIFICATION_ID", id);
						PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND).addAction(R.drawable.ic_dialog_close, "Later", deletePendingIntent).addAction(R.drawable.ic_like_mdpi, "Rate Us", appPendingIntent).setContentIntent(appPendingIntent)
						.setDeleteIntent(deletePendingIntent);

						mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
						notificationManager.notify(id, mBuilder.build());
					}
				}
			} else {
				// The non-DOC branches repeat the DOC ones, swapping in BigPictureStyle with the
				// downloaded or bundled bitmap, the title as big title and the message as summary.
				Intent intent = new Intent(this, GcmIntentService.class);
				intent.setAction("NOTIFICATION.ACTION.DISMISS");
				intent.putExtra("NOTIFICATION_ID", id);
				PendingIntent deletePendingIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				if ("APP".equals(action)) {
					Intent appIntent = new Intent(this, GcmIntentService.class);
					appIntent.setAction("NOTIFICATION.ACTION.APP");
					appIntent.putExtra("NOTIFICATION_ID", id);
					PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND);

					mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
					notificationManager.notify(id, mBuilder.build());
				} else if ("OPEN".equals(action)) {
					Intent appIntent = new Intent(this, GcmIntentService.class);
					appIntent.setAction("NOTIFICATION.ACTION.OPEN");
					appIntent.putExtra("NOTIFICATION_ID", id);
					PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND);
					mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);

					notificationManager.notify(id, mBuilder.build());
				} else if ("LIKE".equals(action)) {
					if (!TextUtils.isEmpty(contentLink)) {
						Intent appIntent = new Intent(this, GcmIntentService.class);
						appIntent.setAction("NOTIFICATION.ACTION.LIKE");
						appIntent.putExtra("link", contentLink);
						appIntent.putExtra("NOTIFICATION_ID", id);
						PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND).addAction(R.drawable.ic_dialog_close, "Later", deletePendingIntent)
						.addAction(R.drawable.ic_like_mdpi, "Like Us", appPendingIntent).setContentIntent(appPendingIntent);
						mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);

						notificationManager.notify(id, mBuilder.build());
					}
				} else if ("WAP".equals(action)) {
					if (!TextUtils.isEmpty(contentLink)) {
						Intent appIntent = new Intent(this, GcmIntentService.class);
						appIntent.setAction("NOTIFICATION.ACTION.WAP");
						appIntent.putExtra("NOTIFICATION_ID", id);
						appIntent.putExtra("link", contentLink);
						PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND).addAction(R.drawable.ic_dialog_close, "Later", deletePendingIntent)
						.addAction(R.drawable.ic_like_mdpi, "Open", appPendingIntent).setContentIntent(appPendingIntent);
						mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
						notificationManager.notify(id, mBuilder.build());
					}
				} else {
					if (!TextUtils.isEmpty(contentLink)) {
						Intent appIntent = new Intent(this, GcmIntentService.class);
						appIntent.setAction("NOTIFICATION.ACTION.RATE");
						appIntent.putExtra("NOTIFICATION_ID", id);
						appIntent.putExtra("link", contentLink);
						PendingIntent appPendingIntent = PendingIntent.getService(this, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND).addAction(R.drawable.ic_dialog_close, "Later", deletePendingIntent).addAction(R.drawable.ic_like_mdpi, "Rate Us", appPendingIntent).setContentIntent(appPendingIntent);
						mBuilder.setContentIntent(appPendingIntent).setAutoCancel(true).setDeleteIntent(deletePendingIntent);
						notificationManager.notify(id, mBuilder.build());
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens an HTTP connection and decodes the response stream. Any IOException, including a
	 * malformed URL, yields null, and BitmapFactory also returns null for data it cannot decode. A
	 * URL whose connection is not an HttpURLConnection throws ClassCastException, which is not
	 * caught here but reaches the catch in showNotification.
	 */
	private Bitmap loadBitmap(String url) {
		URL imageUrl = null;
		Bitmap bitmap = null;
		try {
			imageUrl = new URL(url);
			HttpURLConnection httpConnection = (HttpURLConnection) imageUrl.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.connect();
			InputStream input = httpConnection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The listener captures the notification id so the analytics event records which
	 * notification's counter succeeded; the response body is not read.
	 */
	private Response.Listener<JSONObject> createCounterSuccessListener(final int id) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logSuccess(response);
			}

			public void logSuccess(JSONObject response) {
				GoogleAnalyticHelper.trackEvent("PUSH_NOTIFICATION_COUNTER", "SUCCESS", "" + id);
				logger.error("COUNTER", "SUCCESS");
			}
		};
	}

	/**
	 * Tracks the Volley error message when there is one and an empty label otherwise, so a failure
	 * without a message is still counted.
	 */
	private Response.ErrorListener createCounterErrorListener(final int id) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					GoogleAnalyticHelper.trackEvent("PUSH_NOTIFICATION_COUNTER", "CONNECTION_ERROR", error.getMessage());
				} else {
					GoogleAnalyticHelper.trackEvent("PUSH_NOTIFICATION_COUNTER", "CONNECTION_ERROR", "");
				}
				logger.error("COUNTER", "ERROR");
			}
		};
	}

}
