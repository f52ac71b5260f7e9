package com.valraren.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.helper.ServerApiClient;
import com.valraren.gamesdk.helper.VolleySingleton;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.util.SdkHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.GameServer;

/** Test support for the screen flows: the stand-in server in this process, its SMS gateway, and waits. */
public final class FlowHelper {

	/**
	 * Chosen per start(); http() and the SDK's URLs use it.
	 */
	static int port;
	/**
	 * Requests queued and not yet finished on countedQueue; settle() waits for it to reach zero.
	 */
	private static final AtomicInteger inFlight = new AtomicInteger();
	private static RequestQueue countedQueue;

	private FlowHelper() {
	}

	/** Starts a fresh stand-in and points the SDK (api_url and Google userinfo meta-data, keys, Volley) at it. */
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is closed again so that GameServer can
		// bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		GameServer.start(port);
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		// An app without meta-data in its manifest has a null bundle.
		if (info.applicationInfo.metaData == null) {
			info.applicationInfo.metaData = new Bundle();
		}
		info.applicationInfo.metaData.putString(ServerApiClient.META_API_URL, "http://127.0.0.1:" + port + "/api/");
		info.applicationInfo.metaData.putString("com.valraren.gamesdk.google_userinfo_url", "http://127.0.0.1:" + port + "/google/userinfo/v2/me?access_token=");
		SdkPreferences prefs = SdkPreferences.getInstance().init(context);
		prefs.setApiKey("standin-key");
		prefs.setSbApiKey("standin-sandbox-key");
		prefs.clearSession();
		prefs.setLoginCount(0);
		ServerApiClient.getInstance().init(context, "standin-key", "standin-sandbox-key");
		// Other tests may have made a new request queue: count the requests of the one in use.
		if (countedQueue != VolleySingleton.getRequestQueue()) {
			countedQueue = VolleySingleton.getRequestQueue();
			inFlight.set(0);
			RequestQueue.RequestEventListener counter = new RequestQueue.RequestEventListener() {
				@Override
				public void onRequestEvent(Request<?> request, int event) {
					if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
					if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
				}
			};
			countedQueue.addRequestEventListener(counter);
		}
	}

	public static void stop() {
		// Cancelling every request and then settling lets each one report finished before the
		// server goes away.
		VolleySingleton.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		settle();
		// Zeroes whatever count a cancelled request left behind, so the next test starts from
		// zero.
		inFlight.set(0);
		GameServer.stop();
	}

	/** Runs the main looper until no request to the stand-in is left in flight (bounded). */
	static void settle() {
		// Gives up after 15 seconds without failing; the test's own assertions then show what did
		// not arrive.
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Idles once more after the count reaches zero, because a delivered response can queue
			// a follow-up request; it returns only if the count is still zero.
			if (inFlight.get() <= 0) {
				shadowOf(Looper.getMainLooper()).idle();
				if (inFlight.get() <= 0) return;
			}
			sleep();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds (bounded). */
	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		// Fails with the given description when the condition still does not hold at the deadline.
		assertTrue("timed out waiting: " + what, condition.call());
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- a user's hands

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fails if the view is hidden or disabled, since a user could not press it; the idle then runs
	 * what the click posted.
	 */
	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the latest alert dialog, if it is showing; null otherwise. */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) return null;
		CharSequence message = shadowOf(dialog).getMessage();
		// A showing dialog with no message gives "", which keeps it apart from null, meaning no
		// dialog is showing.
		return message == null ? "" : message.toString();
	}

	/** Presses the latest alert dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
	static void pressDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressOk() {
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Clicks the screen's button, and once the stand-in has answered, OKs the success box and sees the screen close. */
	static void submitAndConfirm(Activity activity, int buttonId, String message) {
		click(activity, buttonId);
		settle();
		assertEquals(message, dialogMessage());
		pressOk();
		assertTrue(activity.isFinishing());
	}

	/** The fragment the screen shows in its container. */
	static Fragment fragment(FragmentActivity activity) {
		// Fragment commits are asynchronous, so pending ones are run before looking up the
		// container.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	// ---------------------------------------------------------------- the stand-in, as phones and the game see it

	/** Logs in through the stand-in and stores the session as the SDK does after a login. */
	static ScoinSession signIn(String user, String password) throws Exception {
		JSONObject answer = post("/api/user/login", new JSONObject().put("username", user).put("password", password));
		ScoinSession session = ScoinSession.fromJson(answer);
		SdkPreferences.getInstance().saveSession(session);
		return session;
	}

	/** Signs in with a Google account (a new account with no phone the first time). */
	static ScoinSession signInGoogle(String googleId, String email) throws Exception {
		JSONObject answer = post("/api/user/login_google", new JSONObject().put("google_id", googleId).put("email", email).put("name", email));
		ScoinSession session = ScoinSession.fromJson(answer);
		SdkPreferences.getInstance().saveSession(session);
		return session;
	}

	/** The OTP in the last SMS or missed call the stand-in sent to the phone. */
	public static String lastOtp(String phone) throws Exception {
		JSONArray messages = new JSONArray(http("GET", "/sms/outbox?phone=" + java.net.URLEncoder.encode(phone, "UTF-8"), null));
		// Throws if the outbox for the phone is empty; only the last message counts.
		JSONObject last = messages.getJSONObject(messages.length() - 1);
		// Without an otp field, all digits in the body are joined: "code: 482 913" gives "482913".
		return last.has("otp") ? last.getString("otp") : last.getString("body").replaceAll("\\D", "");
	}

	/**
	 * Clicks the screen's SMS button, sends the SMS it composes from the phone through the stand-in's
	 * gateway, and returns the OTP texted back.
	 */
	static String smsAsScreenTells(Activity activity, int buttonId, String phone) throws Exception {
		click(activity, buttonId);
		// The SMS button must start an ACTION_SENDTO to an smsto: address; its sms_body is what
		// the phone sends.
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getData().toString().startsWith("smsto:"));
		JSONObject answer = textFrom(phone, sms.getStringExtra("sms_body"));
		assertTrue(answer.toString(), answer.getBoolean("status"));
		return lastOtp(phone);
	}

	/** Stores the game's config (login methods, ...) as config.sdk, as ScoinGameSDK.init does. */
	static void saveConfig() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SdkHelper.writeEncryptedToFolder(post("/api/app/config", new JSONObject()).toString(), context.getPackageName(), "config.sdk");
	}

	/** An SMS from the phone to a short code of the game. */
	static JSONObject textFrom(String phone, String body) throws Exception {
		return post("/sms/incoming", new JSONObject().put("from", phone).put("body", body));
	}

	static JSONObject post(String path, JSONObject body) throws Exception {
		return new JSONObject(http("POST", path, body.toString()));
	}

	private static String http(String method, String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setRequestMethod(method);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// Throws IOException on an error status instead of returning the body.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// read returns -1 at the end of the stream; a read of 0 would also end the loop.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}
}
