package com.valraren.gamesdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valraren.gamesdk.callback.TransactionStatusCallback;
import com.valraren.gamesdk.models.ScoinTransResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Client for the game's account and payment server. Every request is a JSON POST to
 * {base url}{path} on VolleySingleton's queue, tagged with the caller's tag (or DEFAULT_TAG) so
 * cancelAll(tag) cancels it. The base URL is the manifest meta-data
 * "com.valraren.gamesdk.api_url"; the api key and sandbox key go in the X-Api-Key and
 * X-Sandbox-Api-Key headers of each request.
 */
public class ServerApiClient {

	/**
	 * This meta-data is read only in init, so a base URL change needs init to run again.
	 */
	public static final String META_API_URL = "com.valraren.gamesdk.api_url";
	public static final String DEFAULT_TAG = "com.valraren.gamesdk.api";

	/** SMS transaction polling: interval and number of checks while the server answers pending. */
	private static final long SMS_CHECK_INTERVAL_MS = 5000;
	/**
	 * 24 checks at 5000 ms apart means 23 waits, so up to 115 s of waiting plus request time
	 * before the last answer is handed over.
	 */
	private static final int SMS_CHECK_MAX = 24;
	/** error_code the server gives while an SMS transaction is still being processed. */
	private static final int SMS_PENDING = -12;

	private static ServerApiClient instance;

	private Context context;
	private String apiKey;
	private String sandboxApiKey;
	private String baseUrl;
	/**
	 * Delayed SMS checks are posted here, so they start on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The instance is created lazily and once. init must run before any request, because context,
	 * keys and baseUrl are only set there.
	 */
	public static ServerApiClient getInstance() {
		if (instance == null) {
			synchronized (ServerApiClient.class) {
				if (instance == null) {
					instance = new ServerApiClient();
				}
			}
		}
		return instance;
	}

	public ServerApiClient init(Context context, String apiKey, String sandboxApiKey) {
		// The application context is kept when available, so the singleton does not hold on to an
		// Activity. Calling init again replaces the keys and reads the URL again.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.apiKey = apiKey;
		this.sandboxApiKey = sandboxApiKey;
		this.baseUrl = readBaseUrl(this.context);
		// This creates the shared queue that send and cancelAll use.
		VolleySingleton.getInstance(this.context);
		return this;
	}

	private static String readBaseUrl(Context context) {
		// A missing meta-data entry or an unknown package yields "/". A trailing slash is added
		// when absent, so "v1" becomes "v1/" and paths join without a double slash.
		String url = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null) {
				url = meta.getString(META_API_URL);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (url == null) {
			url = "";
		}
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}

	public void cancelAll(String tag) {
		// A null tag maps to DEFAULT_TAG, matching how send tags requests, so cancelAll(null)
		// cancels every request sent without a tag.
		VolleySingleton.getRequestQueue().cancelAll(tag == null ? DEFAULT_TAG : tag);
	}

	// ---------------------------------------------------------------- plumbing

	private static JSONObject params(Object... keyValues) {
		// Arguments alternate key and value. A trailing key without a value is ignored. A null
		// value is sent as "" so the field is always present, e.g. params("a", null, "b") gives
		// {"a":""}. A key that is not a String throws ClassCastException, which is not caught
		// here.
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				Object value = keyValues[i + 1];
				json.put((String) keyValues[i], value == null ? "" : value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void send(String tag, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Headers are built on each call from the current keys, so a later init takes effect for
		// queued requests. A null key is sent as an empty header.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, baseUrl + path, body, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Api-Key", apiKey == null ? "" : apiKey);
				headers.put("X-Sandbox-Api-Key", sandboxApiKey == null ? "" : sandboxApiKey);
				return headers;
			}
		};
		// The timeout is 30 s with 0 retries, so Volley never resends a POST. Each request is made
		// exactly once.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.setShouldCache(false);
		request.setTag(tag == null ? DEFAULT_TAG : tag);
		VolleySingleton.getRequestQueue().add(request);
	}

	// ---------------------------------------------------------------- app, device, session

	public void fetchAppConfig(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Requests sent with a null tag all share DEFAULT_TAG and can only be cancelled together.
		send(null, "app/config", params(), listener, errorListener);
	}

	public void checkVersion(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "app/version", params(), listener, errorListener);
	}

	public void checkScoinApp(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "app/scoin", params(), listener, errorListener);
	}

	public void receiveTaskSetup(String referrer, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "app/referrer", params("referrer", referrer), listener, errorListener);
	}

	public void checkDevice(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "device/check", params("device_id", deviceId()), listener, errorListener);
	}

	public void sendDeviceContent(String regId, String userName, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "device/register", params("reg_id", regId, "username", userName, "user_id", userId, "device_id", deviceId()), listener, errorListener);
	}

	public void getDeviceHistory(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "device/history", params("token", token), listener, errorListener);
	}

	public void login(String tag, String userName, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/login", params("username", userName, "password", password, "device_id", deviceId()), listener, errorListener);
	}

	public void loginWithGoogle(String tag, String googleId, String email, String name, String avatarUrl, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/login_google", params("google_id", googleId, "email", email, "name", name, "avatar", avatarUrl, "device_id", deviceId()), listener, errorListener);
	}

	public void logout(String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "user/logout", params("user_id", userId, "device_id", deviceId()), listener, errorListener);
	}

	/** Web login page shown by VtcIdFragment. */
	public String getLoginUrl() {
		// Both query values are encoded with Uri.encode. The device id falls back to "unknown" as
		// in deviceId.
		return baseUrl + "web/login?api_key=" + Uri.encode(apiKey == null ? "" : apiKey) + "&device_id=" + Uri.encode(deviceId());
	}

	/** The page the web login ends on; its body is the login JSON. */
	public boolean isLoginResultUrl(String url) {
		// This is a prefix match, so a login_result URL with any query string counts. A null URL
		// returns false.
		return url != null && url.startsWith(baseUrl + "web/login_result");
	}

	private String deviceId() {
		// Before init, context is null and the id is "unknown". An empty ANDROID_ID also gives
		// "unknown".
		String id = null;
		if (context != null) {
			id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		return TextUtils.isEmpty(id) ? "unknown" : id;
	}

	// ---------------------------------------------------------------- account

	public void getUserInfo(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/info", params("token", token), listener, errorListener);
	}

	public void checkUserInfo(String tag, String userName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/check", params("username", userName), listener, errorListener);
	}

	public void updatePassword(String tag, String token, String oldPassword, String newPassword, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/password", params("token", token, "old_password", oldPassword, "new_password", newPassword), listener, errorListener);
	}

	public void resetPasswordByOtp(String tag, String userName, String newPassword, String otp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/reset_password", params("username", userName, "new_password", newPassword, "otp", otp), listener, errorListener);
	}

	public void resetPasswordByMissedCall(String tag, String userName, String newPassword, String otp, String keyMatch, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// This uses the same endpoint as resetPasswordByOtp. The extra keymatch field marks the
		// missed-call check.
		send(tag, "user/reset_password", params("username", userName, "new_password", newPassword, "otp", otp, "keymatch", keyMatch), listener, errorListener);
	}

	public void createOpenIdAccount(String tag, String token, String userName, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/create_openid_account", params("token", token, "username", userName, "password", password), listener, errorListener);
	}

	public void addIdPassport(String tag, String token, String idNumber, String currentId, String email, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/id_number", params("token", token, "id_number", idNumber, "current_id", currentId, "email", email, "phone", phone), listener, errorListener);
	}

	public void updateIdPassport(String tag, String token, String newId, String currentId, String email, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// This uses the same endpoint and body layout as addIdPassport. Only the id_number value
		// differs in meaning.
		send(tag, "user/id_number", params("token", token, "id_number", newId, "current_id", currentId, "email", email, "phone", phone), listener, errorListener);
	}

	/** action is "lock" or "unlock"; keyMatch is empty for an SMS OTP. */
	public void lockAccount(String tag, String token, String otp, String action, String keyMatch, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/lock", params("token", token, "otp", otp, "action", action, "keymatch", keyMatch), listener, errorListener);
	}

	public String buildAvatarUrl(String userId) {
		return baseUrl + "avatar/" + userId;
	}

	public void uploadImage(String token, String base64Image, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "user/avatar", params("token", token, "image", base64Image), listener, errorListener);
	}

	// ---------------------------------------------------------------- phone and OTP

	/** Sends an OTP by SMS to the phone. */
	public void getOtp(String tag, String token, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "otp/sms", params("token", token, "phone", phone), listener, errorListener);
	}

	/** Asks for a missed call to the phone; data.keymatch pairs the later OTP with this call. */
	public void getMissedCall(String tag, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "otp/missed_call", params("phone", phone), listener, errorListener);
	}

	/** Adds a phone verified by a missed call (the OTP is the caller number's last digits). */
	public void updatePhone(String tag, String token, String phone, String keyMatch, String otp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/phone/add", params("token", token, "phone", phone, "keymatch", keyMatch, "otp", otp), listener, errorListener);
	}

	/** Changes the phone, checked by the ID number (may be empty) and an SMS OTP. */
	public void changePhone(String tag, String token, String currentPhone, String idNumber, String otp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/phone/change", params("token", token, "current_phone", currentPhone, "id_number", idNumber, "otp", otp), listener, errorListener);
	}

	/** Changes the phone of a foreigner, checked by a missed call to the current phone. */
	public void updatePhone(String tag, String token, String currentPhone, String idNumber, String otp, String keyMatch, String newPhone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// This shares user/phone/change with changePhone, but also sends keymatch and the new
		// phone.
		send(tag, "user/phone/change", params("token", token, "current_phone", currentPhone, "id_number", idNumber, "otp", otp, "keymatch", keyMatch, "phone", newPhone), listener, errorListener);
	}

	/** Adds the phone from which the user sent the "MOB OTP" SMS; otp is the code the server texted back. */
	public void updatePhoneNumber(String tag, String token, String otp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/phone/sms", params("token", token, "otp", otp), listener, errorListener);
	}

	// ---------------------------------------------------------------- open id (Facebook, Google)

	public void linkFacebook(String tag, String token, String facebookId, String email, String name, String fullName, String gender, String tokenForBusiness, boolean remove, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// remove is sent as a JSON boolean, not a string.
		send(tag, "user/link_facebook", params("token", token, "facebook_id", facebookId, "email", email, "name", name, "full_name", fullName, "gender", gender, "token_for_business", tokenForBusiness, "remove", remove), listener, errorListener);
	}

	public void linkGoogle(String tag, String token, String googleId, String email, String fullName, String genderOrAvatar, Boolean remove, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null remove is sent as false.
		send(tag, "user/link_google", params("token", token, "google_id", googleId, "email", email, "full_name", fullName, "extra", genderOrAvatar, "remove", remove != null && remove), listener, errorListener);
	}

	/** Removes the Facebook/Google login, checked by a missed call OTP. */
	public void removeOpenIdByPhone(String tag, String token, String otp, String type, String keyMatch, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "user/remove_openid", params("token", token, "otp", otp, "type", type, "keymatch", keyMatch), listener, errorListener);
	}

	/** Removes the Facebook/Google login, checked by an SMS OTP. */
	public void removeOpenIdByPhone(String tag, String token, String otp, String type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// This uses the same endpoint as the missed-call overload, with keymatch sent empty.
		send(tag, "user/remove_openid", params("token", token, "otp", otp, "type", type, "keymatch", ""), listener, errorListener);
	}

	public void getOldFacebook(String userId, String facebookAppId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "facebook/friends", params("user_id", userId, "fb_app_id", facebookAppId), listener, errorListener);
	}

	public void sendInviteResult(String requestId, String recipients, String userId, String facebookAppId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "facebook/invite", params("request_id", requestId, "recipients", recipients, "user_id", userId, "fb_app_id", facebookAppId), listener, errorListener);
	}

	// ---------------------------------------------------------------- notifications

	public void listInforEvents(String tag, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "notification/events", params("user_id", userId), listener, errorListener);
	}

	public void getNotifications(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "notification/list", params("token", token), listener, errorListener);
	}

	/** Marks the notification read. */
	public void updateNotification(String tag, String token, String notificationId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "notification/read", params("token", token, "id", notificationId), listener, errorListener);
	}

	public void reportCounter(String notificationId, String action, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(null, "notification/counter", params("id", notificationId, "action", action), listener, errorListener);
	}

	// ---------------------------------------------------------------- support

	public void getSupportList(String tag, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "support/list", params("user_id", userId), listener, errorListener);
	}

	public void deleteSupport(String tag, long id, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The id is sent as a JSON number.
		send(tag, "support/delete", params("id", id, "user_id", userId), listener, errorListener);
	}

	public void submitIssue(String tag, String type, String roleName, String serverName, String token, String title, String content, String imageBase64, String platform, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "support/create", params("type", type, "role_name", roleName, "server_name", serverName, "token", token, "title", title, "content", content, "image", imageBase64, "platform", platform), listener, errorListener);
	}

	public void getConversation(String tag, int id, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "support/conversation", params("id", id, "user_id", userId), listener, errorListener);
	}

	public void sendChat(String tag, int id, String message, String imageBase64, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "support/send", params("id", id, "message", message, "image", imageBase64, "user_id", userId), listener, errorListener);
	}

	// ---------------------------------------------------------------- payment

	public void getBalance(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/balance", params("token", token), listener, errorListener);
	}

	public void requestTransactionHistory(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/history", params("token", token), listener, errorListener);
	}

	/** Pays the game from the Scoin balance. */
	public void fromScoin(String tag, String token, String partnerInfo, String amount, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/scoin", params("token", token, "partner_info", partnerInfo, "amount", amount), listener, errorListener);
	}

	/** type: "card", "sms", "scoin", "inapp". */
	public void getTopupPolicy(String tag, String type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/policy", params("type", type), listener, errorListener);
	}

	public void getCardList(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/cards", params("token", token), listener, errorListener);
	}

	public void chargeCard(String tag, String token, String partnerInfo, String cardType, String serial, String code, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/card", params("token", token, "partner_info", partnerInfo, "card_type", cardType, "serial", serial, "code", code), listener, errorListener);
	}

	public void getSmsSyntax(String tag, String token, String partnerInfo, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/sms", params("token", token, "partner_info", partnerInfo), listener, errorListener);
	}

	/**
	 * Asks the server for the SMS transaction's outcome every SMS_CHECK_INTERVAL_MS while it answers
	 * "being processed" (-12; at most SMS_CHECK_MAX times), then hands the last answer to the
	 * callback. A network
	 * error or an unreadable answer goes to onTransactionError.
	 */
	public void checkSmsTransaction(final long transactionId, final String token, final String partnerInfo, final TransactionStatusCallback callback) {
		checkSmsTransaction(transactionId, token, partnerInfo, callback, 1);
	}

	/**
	 * attempt counts from 1, and each delayed retry adds 1. These checks carry DEFAULT_TAG, so
	 * cancelAll cancels a check in flight but not one already posted to the handler.
	 */
	private void checkSmsTransaction(final long transactionId, final String token, final String partnerInfo, final TransactionStatusCallback callback, final int attempt) {
		send(null, "payment/sms/check", params("token", token, "partner_info", partnerInfo, "transaction_id", transactionId),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ScoinTransResult result = ScoinTransResult.deserialize(response);
						if (result == null) {
							// An answer that does not deserialize is passed on raw as the error
							// text.
							callback.onTransactionError(response.toString());
						} else if (result.errorCode == SMS_PENDING && attempt < SMS_CHECK_MAX) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									checkSmsTransaction(transactionId, token, partnerInfo, callback, attempt + 1);
								}
							}, SMS_CHECK_INTERVAL_MS);
						} else {
							// partnerInfo is copied onto the result, since the server answer is
							// not relied on to carry it.
							result.partnerInfo = partnerInfo;
							callback.onTransactionSuccess(result);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onTransactionError(error.toString());
					}
				});
	}

	public void logInAppPurchase(String tag, String token, String partnerInfo, String amount, String orderId, String receipt, String purchaseKey, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/inapp", params("token", token, "partner_info", partnerInfo, "amount", amount, "order_id", orderId, "receipt", receipt, "purchase_key", purchaseKey), listener, errorListener);
	}

	public void getLatestFacebookPurchase(String tag, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/facebook_latest", params("token", token), listener, errorListener);
	}

	public void notifyPurchase(String tag, String token, String productId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, "payment/facebook_notify", params("token", token, "product_id", productId), listener, errorListener);
	}
}
