// Part of the stand-in for the game's account/payment server (see GameServer): the /api/ requests
// that the SDK's ServerApiClient makes, answered from an in-memory store that the requests change,
// and the SMS gateway (/sms/) that gives out and receives the SMS OTPs and SMS payments.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class GameApi {

	// error_code values of the {status, error_code, message, data} answers
	static final int OK = 0;
	static final int EXPIRED = -2;
	static final int NOT_FOUND = 1;
	static final int WRONG_PASSWORD = 2;
	static final int WRONG_OTP = 3;
	static final int LOCKED = 4;
	static final int EXISTS = 5;
	static final int INVALID = 6;
	static final int NO_BALANCE = 7;
	static final int SMS_FAILED = -3;
	static final int SMS_PENDING = -12;

	static final long SESSION_TTL_MS = 7L * 24 * 3600 * 1000;
	static final long OTP_TTL_MS = 5L * 60 * 1000;
	static final long SMS_PAYMENT_TTL_MS = 10L * 60 * 1000;

	static final class Account {
		String userId, username, password, phone = "", idNumber = "", email = "";
		String facebookId, facebookName, facebookEmail, googleId, googleEmail, googleName;
		boolean locked;
		long balance;
		byte[] avatar;

		boolean openIdOnly() {
			return username == null;
		}

		String displayName() {
			if (username != null) return username;
			if (facebookName != null) return facebookName;
			if (googleEmail != null) return googleEmail;
			return "user" + userId;
		}
	}

	static final class Session {
		String token, userId, deviceId;
		long expiresAt;
	}

	static final class Otp {
		String code, phone, userId, keyMatch;
		long expiresAt;
		boolean used;
	}

	static final class Ticket {
		long id;
		String userId, type, title, status, thumbnail = "";
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
	}

	static final class ChatMessage {
		long id, time;
		String text, image;
		boolean fromUser;
	}

	static final class Notification {
		String id, title, summary, contents, serviceName, type, currency;
		int amount;
		long time;
	}

	static final class Card {
		int type;
		String serial, code;
		int value;
		boolean used;
	}

	static final class SmsPayment {
		long id, createdAt;
		String userId, partnerInfo;
		Map<String, Integer> syntaxAmounts = new LinkedHashMap<String, Integer>();
		int paidAmount = -1;
	}

	static final class Transaction {
		long id, time;
		String userId, serviceName, type, currency, partnerInfo;
		long amount;
	}

	static final class DeviceLogin {
		String userId, deviceId, deviceName;
		long time;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, String> deviceSessions = new HashMap<String, String>();
	final List<DeviceLogin> deviceLogins = new ArrayList<DeviceLogin>();
	final List<Otp> otps = new ArrayList<Otp>();
	final Map<String, String> pendingPhones = new HashMap<String, String>();
	final List<Map<String, Object>> outbox = new ArrayList<Map<String, Object>>();
	final Map<Long, Ticket> tickets = new LinkedHashMap<Long, Ticket>();
	final List<Notification> notifications = new ArrayList<Notification>();
	final Set<String> readMarks = new HashSet<String>();
	final Map<String, Integer> notificationCounters = new HashMap<String, Integer>();
	final List<Card> cards = new ArrayList<Card>();
	final Map<Long, SmsPayment> smsPayments = new HashMap<Long, SmsPayment>();
	final List<Transaction> transactions = new ArrayList<Transaction>();
	final Set<String> inAppOrders = new HashSet<String>();
	final Map<String, List<String>> facebookInvites = new HashMap<String, List<String>>();
	final List<String> referrers = new ArrayList<String>();
	final Map<String, Object> appConfig;

	private final Random random = new Random();
	private long nextId = 5000;

	GameApi() {
		long now = System.currentTimeMillis();
		Account demo = account("1001", "demo", "123abc", "0912345678");
		demo.idNumber = "001099012345";
		demo.email = "demo@example.com";
		demo.balance = 200000;
		Account foreigner = account("1002", "john", "123abc", "+14155550100");
		foreigner.email = "john@example.com";
		foreigner.balance = 50000;
		Account locked = account("1003", "locked", "123abc", "0987654321");
		locked.idNumber = "079088001234";
		locked.locked = true;
		Account facebookOnly = account("1004", null, null, "");
		facebookOnly.facebookId = "1000000000001";
		facebookOnly.facebookName = "Facebook Demo";
		facebookOnly.facebookEmail = "fbdemo@example.com";

		// A session of demo's that has run out (for the session-expiry rule).
		Session expired = new Session();
		expired.token = "expired-session-demo";
		expired.userId = "1001";
		expired.deviceId = "old-device";
		expired.expiresAt = now - 3600 * 1000;
		sessions.put(expired.token, expired);
		DeviceLogin oldLogin = new DeviceLogin();
		oldLogin.userId = "1001";
		oldLogin.deviceId = "old-device";
		oldLogin.deviceName = "Samsung Galaxy A50";
		oldLogin.time = now - 8L * 24 * 3600 * 1000;
		deviceLogins.add(oldLogin);

		notification("N1", "Sự kiện nạp đầu", "Nhận quà khi nạp lần đầu", "Nạp lần đầu trong tuần này để nhận gói quà tân thủ.", "EVENT", 0, now - 3600 * 1000);
		notification("N2", "Bảo trì máy chủ", "Bảo trì lúc 2 giờ sáng", "Máy chủ sẽ bảo trì từ 2 giờ đến 4 giờ sáng mai.", "NEWS", 0, now - 2 * 3600 * 1000);
		notification("N3", "Quà đăng nhập", "Nhận 100 Kim cương", "Đăng nhập 7 ngày liên tiếp để nhận 100 Kim cương.", "GIFT", 100, now - 26 * 3600 * 1000);

		card(1, "10000000001", "200000000001", 50000);
		card(1, "10000000002", "200000000002", 100000);
		card(2, "20000000001", "300000000001", 100000);
		card(3, "30000000001", "400000000001", 20000);

		Ticket ticket = new Ticket();
		ticket.id = 301;
		ticket.userId = "1001";
		ticket.type = "ACCOUNT";
		ticket.title = "Không nhận được vật phẩm";
		ticket.status = "Đã trả lời";
		chat(ticket, true, "Tôi đã nạp thẻ nhưng chưa nhận được vật phẩm.", "", now - 5 * 3600 * 1000);
		chat(ticket, false, "Chúng tôi đã kiểm tra và bổ sung vật phẩm cho bạn.", "", now - 4 * 3600 * 1000);
		tickets.put(ticket.id, ticket);

		Transaction t = new Transaction();
		t.id = nextId++;
		t.userId = "1001";
		t.serviceName = "Nạp thẻ Viettel";
		t.type = "CARD";
		t.currency = "VND";
		t.amount = 50000;
		t.time = now - 3L * 24 * 3600 * 1000;
		transactions.add(t);

		appConfig = Json.obj(
				"app_status", "Release",
				"rating", "5",
				"reminder", "Đừng quên đăng nhập mỗi ngày để nhận quà!",
				"login_methods", list("LOGIN_SCOIN", "LOGIN_GG", "LOGIN_CHANNEL"),
				"sdk_button", Boolean.TRUE,
				"enable_log", Boolean.TRUE,
				"check_version", Boolean.TRUE,
				"payment_info", Json.obj("currency_type", "STRING", "currency_value", "Kim cương", "currency", "Kim cương"),
				"payment_groups", list(
						Json.obj("name", "PAYMENT_CARD", "description", "Nạp bằng thẻ cào điện thoại"),
						Json.obj("name", "PAYMENT_SCOIN", "description", "Thanh toán bằng Scoin", "items", list(
								Json.obj("name", "Gói Kim cương", "amounts", list(
										Json.obj("amount", 10000, "value", "100"),
										Json.obj("amount", 20000, "value", "200"),
										Json.obj("amount", 50000, "value", "550"))))),
						Json.obj("name", "PAYMENT_SMS", "description", "Nạp bằng tin nhắn SMS"),
						Json.obj("name", "PAYMENT_INTERNET_BANKING", "description", "Chuyển khoản ngân hàng"),
						Json.obj("name", "PAYMENT_GOOGLE_PLAY", "description", "Google Play", "options", list(
								Json.obj("sku", "com.valraren.diamond100", "price", 22000, "amount", "100"),
								Json.obj("sku", "com.valraren.diamond500", "price", 109000, "amount", "500")))));
	}

	private Account account(String userId, String username, String password, String phone) {
		Account a = new Account();
		a.userId = userId;
		a.username = username;
		a.password = password;
		a.phone = phone;
		accounts.put(userId, a);
		return a;
	}

	private void notification(String id, String title, String summary, String contents, String type, int amount, long time) {
		Notification n = new Notification();
		n.id = id;
		n.title = title;
		n.summary = summary;
		n.contents = contents;
		n.serviceName = "Vũ Điệu";
		n.type = type;
		n.amount = amount;
		n.currency = amount > 0 ? "Kim cương" : "";
		n.time = time;
		notifications.add(n);
	}

	private void card(int type, String serial, String code, int value) {
		Card c = new Card();
		c.type = type;
		c.serial = serial;
		c.code = code;
		c.value = value;
		cards.add(c);
	}

	private ChatMessage chat(Ticket ticket, boolean fromUser, String text, String image, long time) {
		ChatMessage m = new ChatMessage();
		m.id = nextId++;
		m.fromUser = fromUser;
		m.text = text;
		m.image = image == null ? "" : image;
		m.time = time;
		ticket.messages.add(m);
		return m;
	}

	private static List<Object> list(Object... items) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : items) {
			l.add(o);
		}
		return l;
	}

	// ------------------------------------------------------------------ answers

	static Map<String, Object> ok(String message, Object data) {
		Map<String, Object> m = Json.obj("status", Boolean.TRUE, "error_code", OK, "message", message);
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	static Map<String, Object> fail(int code, String message) {
		return Json.obj("status", Boolean.FALSE, "error_code", code, "message", message);
	}

	static Map<String, Object> okB(String message, Object data) {
		return Json.obj("Status", 1, "ErrorCode", 0, "message", message, "Data", data == null ? new ArrayList<Object>() : data);
	}

	static Map<String, Object> failB(int code, String message) {
		return Json.obj("Status", 0, "ErrorCode", code, "message", message, "Data", new ArrayList<Object>());
	}

	/**
	 * Google's userinfo answer for an OAuth token: the stand-in Google user the token names (the
	 * token is the account's email, "@gmail.com" added when it has none); null for an empty token.
	 */
	static Map<String, Object> googleProfile(String token, String base) {
		if (token == null || token.isEmpty()) return null;
		String email = token.contains("@") ? token : token + "@gmail.com";
		return Json.obj("id", "10" + Math.abs((long) email.hashCode()), "email", email, "verified_email", Boolean.TRUE,
				"name", email.substring(0, email.indexOf('@')), "picture", base + "api/img/google.png");
	}

	static Map<String, Object> expired() {
		return fail(EXPIRED, "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.");
	}

	static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? "" : String.valueOf(v).trim();
	}

	static boolean bool(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
	}

	static long num(String text) {
		StringBuilder digits = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isDigit(c)) digits.append(c);
			else if (c == '.' || c == ',') break;
		}
		try {
			return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Vietnamese numbers are stored as 0xxxxxxxxx; others keep their digits and a leading '+'. */
	static String normalizePhone(String phone) {
		String p = phone == null ? "" : phone.replaceAll("[\\s.()-]", "");
		if (p.startsWith("+84")) return "0" + p.substring(3);
		if (p.startsWith("84") && p.length() >= 11) return "0" + p.substring(2);
		return p;
	}

	static boolean isForeignPhone(String phone) {
		return phone != null && !phone.isEmpty() && !phone.startsWith("0");
	}

	private static String time(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	// ------------------------------------------------------------------ store helpers

	private Account byUsername(String username) {
		for (Account a : accounts.values()) {
			if (a.username != null && a.username.equalsIgnoreCase(username)) return a;
		}
		return null;
	}

	private Account byPhone(String phone) {
		String p = normalizePhone(phone);
		if (p.isEmpty()) return null;
		for (Account a : accounts.values()) {
			if (p.equals(a.phone)) return a;
		}
		return null;
	}

	/** The account of a live session; null when the token is unknown or has expired. */
	private Account auth(Map<String, Object> p) {
		Session s = sessions.get(str(p, "token"));
		if (s == null || s.expiresAt < System.currentTimeMillis()) return null;
		return accounts.get(s.userId);
	}

	private Map<String, Object> newSession(Account a, String deviceId, int accountType) {
		long now = System.currentTimeMillis();
		boolean firstLogin = true;
		for (DeviceLogin d : deviceLogins) {
			if (d.userId.equals(a.userId)) firstLogin = false;
		}
		Session s = new Session();
		s.token = Long.toHexString(random.nextLong()) + Long.toHexString(now);
		s.userId = a.userId;
		s.deviceId = deviceId;
		s.expiresAt = now + SESSION_TTL_MS;
		sessions.put(s.token, s);
		if (!deviceId.isEmpty()) {
			deviceSessions.put(deviceId, s.token);
		}
		DeviceLogin login = new DeviceLogin();
		login.userId = a.userId;
		login.deviceId = deviceId;
		login.deviceName = "Android (" + (deviceId.isEmpty() ? "không rõ" : deviceId) + ")";
		login.time = now;
		deviceLogins.add(login);
		Map<String, Object> r = ok("Đăng nhập thành công", Json.obj(
				"user_id", a.userId,
				"user_name", a.displayName(),
				"access_token", s.token,
				"refresh_token", Long.toHexString(random.nextLong()),
				"expire_date", time(s.expiresAt, "yyyy-MM-dd HH:mm:ss"),
				"account_type", accountType,
				"mobile", a.phone));
		r.put("first_login", firstLogin ? 1 : 0);
		return r;
	}

	private String newCode(int digits) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < digits; k++) sb.append(random.nextInt(10));
		return sb.toString();
	}

	private Otp giveOtp(String phone, String userId, String keyMatch, String code) {
		Otp o = new Otp();
		o.code = code;
		o.phone = normalizePhone(phone);
		o.userId = userId;
		o.keyMatch = keyMatch;
		o.expiresAt = System.currentTimeMillis() + OTP_TTL_MS;
		otps.add(o);
		return o;
	}

	/**
	 * Uses up an OTP that was given out: with a key match, the missed-call OTP given for that key
	 * and phone; without, an SMS OTP given to the user. False for any OTP not given out, used or
	 * expired.
	 */
	private boolean takeOtp(String phone, Account user, String keyMatch, String code) {
		long now = System.currentTimeMillis();
		String p = normalizePhone(phone);
		for (Otp o : otps) {
			if (o.used || o.expiresAt < now || !o.code.equals(code)) continue;
			boolean match;
			if (keyMatch != null && !keyMatch.isEmpty()) {
				match = keyMatch.equals(o.keyMatch) && o.phone.equals(p);
			} else {
				match = o.keyMatch == null && user != null && user.userId.equals(o.userId);
			}
			if (match) {
				o.used = true;
				return true;
			}
		}
		return false;
	}

	private void sms(String to, String body) {
		outbox.add(Json.obj("to", to, "type", "sms", "body", body, "time", time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")));
		System.out.println("[standin] SMS to " + to + ": " + body);
	}

	private Transaction record(Account a, String serviceName, String type, long amount, String currency, String partnerInfo) {
		Transaction t = new Transaction();
		t.id = nextId++;
		t.userId = a.userId;
		t.serviceName = serviceName;
		t.type = type;
		t.amount = amount;
		t.currency = currency;
		t.partnerInfo = partnerInfo;
		t.time = System.currentTimeMillis();
		transactions.add(t);
		return t;
	}

	private static Map<String, Object> transData(Transaction t) {
		return Json.obj("amount", t.amount, "time", time(t.time, "yyyy-MM-dd HH:mm:ss"), "type", t.type,
				"transaction_id", t.id, "currency", t.currency);
	}

	private Map<String, Object> userData(Account a) {
		return Json.obj(
				"user_id", a.userId,
				"username", a.openIdOnly() ? "" : a.username,
				"mobile", a.phone,
				"email", a.email,
				"id_number", a.idNumber,
				"facebook", a.facebookId == null ? "" : a.facebookEmail,
				"google", a.googleId == null ? "" : a.googleEmail,
				"is_locked", a.locked,
				"is_foreigner", isForeignPhone(a.phone),
				"is_openid_only", a.openIdOnly(),
				"advance_security", !a.phone.isEmpty());
	}

	private boolean phoneTakenByOther(String phone, Account me) {
		Account owner = byPhone(phone);
		return owner != null && owner != me;
	}

	// ------------------------------------------------------------------ requests

	/** Answers one /api/ request; path is the part after /api/. */
	synchronized Map<String, Object> handle(String path, Map<String, Object> p, String baseUrl) {
		switch (path) {
			case "app/config":
				return ok("", appConfig);
			case "app/version":
				Map<String, Object> r = ok("", null);
				r.put("update", Json.obj("version", GameServer.UPDATE_SETTINGS.getOrDefault("sdk_version", "1"), "type", "normal_update", "install_url", "market://details?id=com.alterio.lovedance.auditionmobile"));
				return r;
			case "app/scoin": {
				Map<String, Object> data = Json.obj("Link", "market://details?id=com.valraren.scoin", "PackageName", "com.valraren.scoin",
						"ActivityQuest", "com.valraren.scoin.QuestActivity", "ActivityNews", "com.valraren.scoin.NewsActivity");
				Map<String, Object> b = okB("", data);
				b.put("Link", "market://details?id=com.valraren.scoin");
				return b;
			}
			case "app/referrer":
				referrers.add(str(p, "referrer"));
				return okB("", null);
			case "device/check": {
				String token = deviceSessions.get(str(p, "device_id"));
				Session s = token == null ? null : sessions.get(token);
				if (s == null || s.expiresAt < System.currentTimeMillis() || !accounts.containsKey(s.userId)) {
					return fail(NOT_FOUND, "Thiết bị chưa đăng nhập.");
				}
				return newSession(accounts.get(s.userId), str(p, "device_id"), 0);
			}
			case "device/register":
				return ok("Đăng ký thiết bị thành công", null);
			case "device/history": {
				Account a = auth(p);
				if (a == null) return expired();
				List<Object> items = new ArrayList<Object>();
				for (int k = deviceLogins.size() - 1; k >= 0; k--) {
					DeviceLogin d = deviceLogins.get(k);
					if (d.userId.equals(a.userId)) {
						items.add(Json.obj("device_name", d.deviceName, "login_time", time(d.time, "dd/MM/yyyy HH:mm")));
					}
				}
				return items.isEmpty() ? fail(NOT_FOUND, "Chưa có lịch sử đăng nhập.") : ok("", items);
			}
			case "user/login": {
				Account a = byUsername(str(p, "username"));
				if (a == null || !a.password.equals(str(p, "password"))) {
					return fail(WRONG_PASSWORD, "Tên đăng nhập hoặc mật khẩu không đúng.");
				}
				return newSession(a, str(p, "device_id"), 0);
			}
			case "user/login_google": {
				String googleId = str(p, "google_id");
				if (googleId.isEmpty()) return fail(INVALID, "Thiếu tài khoản Google.");
				Account a = null;
				for (Account x : accounts.values()) {
					if (googleId.equals(x.googleId)) a = x;
				}
				if (a == null) {
					a = account(String.valueOf(nextId++), null, null, "");
					a.googleId = googleId;
					a.googleEmail = str(p, "email");
					a.googleName = str(p, "name");
					a.email = str(p, "email");
				}
				return newSession(a, str(p, "device_id"), 2);
			}
			case "user/logout": {
				String deviceId = str(p, "device_id");
				String token = deviceSessions.remove(deviceId);
				if (token != null) sessions.remove(token);
				return Json.obj("_code", "1", "message", "Đăng xuất thành công");
			}
			case "user/info": {
				Account a = auth(p);
				return a == null ? expired() : ok("", userData(a));
			}
			case "user/check": {
				Account a = byUsername(str(p, "username"));
				if (a == null) return fail(NOT_FOUND, "Tài khoản không tồn tại.");
				if (a.phone.isEmpty()) return fail(INVALID, "Tài khoản chưa đăng ký số điện thoại nên không thể lấy lại mật khẩu.");
				return ok("", userData(a));
			}
			case "user/password": {
				Account a = auth(p);
				if (a == null) return expired();
				if (a.locked) return fail(LOCKED, "Tài khoản đang bị khóa bảo mật.");
				if (a.openIdOnly() || !a.password.equals(str(p, "old_password"))) return fail(WRONG_PASSWORD, "Mật khẩu cũ không đúng.");
				a.password = str(p, "new_password");
				return ok("Đổi mật khẩu thành công", null);
			}
			case "user/reset_password": {
				Account a = byUsername(str(p, "username"));
				if (a == null) return fail(NOT_FOUND, "Tài khoản không tồn tại.");
				if (a.locked) return fail(LOCKED, "Tài khoản đang bị khóa bảo mật.");
				if (!takeOtp(a.phone, a, str(p, "keymatch"), str(p, "otp"))) return fail(WRONG_OTP, "Mã OTP không đúng hoặc đã hết hạn.");
				a.password = str(p, "new_password");
				return ok("Đặt lại mật khẩu thành công", null);
			}
			case "user/create_openid_account": {
				Account a = auth(p);
				if (a == null) return expired();
				if (!a.openIdOnly()) return fail(INVALID, "Tài khoản đã có tên đăng nhập.");
				String username = str(p, "username");
				if (username.isEmpty() || str(p, "password").isEmpty()) return fail(INVALID, "Vui lòng nhập tên đăng nhập và mật khẩu.");
				if (byUsername(username) != null) return fail(EXISTS, "Tên đăng nhập đã tồn tại.");
				a.username = username;
				a.password = str(p, "password");
				return ok("Tạo tài khoản thành công", null);
			}
			case "user/id_number": {
				Account a = auth(p);
				if (a == null) return expired();
				if (a.locked) return fail(LOCKED, "Tài khoản đang bị khóa bảo mật.");
				String id = str(p, "id_number");
				if (id.isEmpty()) return fail(INVALID, "Vui lòng nhập số CMND/Hộ chiếu.");
				if (!a.idNumber.isEmpty() && !a.idNumber.equals(str(p, "current_id"))) return fail(INVALID, "Số CMND/Hộ chiếu hiện tại không đúng.");
				String phone = normalizePhone(str(p, "phone"));
				if (!phone.isEmpty() && !phone.equals(a.phone)) return fail(INVALID, "Số điện thoại không khớp với tài khoản.");
				a.idNumber = id;
				if (!str(p, "email").isEmpty()) a.email = str(p, "email");
				return ok("Cập nhật CMND/Hộ chiếu thành công", null);
			}
			case "user/lock": {
				Account a = auth(p);
				if (a == null) return expired();
				if (!takeOtp(a.phone, a, str(p, "keymatch"), str(p, "otp"))) return fail(WRONG_OTP, "Mã OTP không đúng hoặc đã hết hạn.");
				a.locked = "lock".equals(str(p, "action"));
				return ok(a.locked ? "Khóa tài khoản thành công" : "Mở khóa tài khoản thành công", null);
			}
			case "user/avatar": {
				Account a = auth(p);
				if (a == null) return expired();
				try {
					a.avatar = Base64.getMimeDecoder().decode(str(p, "image"));
				} catch (IllegalArgumentException e) {
					return fail(INVALID, "Ảnh không hợp lệ.");
				}
				return ok(baseUrl + "avatar/" + a.userId + "?v=" + System.currentTimeMillis(), null);
			}
			case "otp/sms": {
				Account a = auth(p);
				if (a == null) return expired();
				String phone = normalizePhone(str(p, "phone"));
				if (phone.isEmpty()) return fail(INVALID, "Vui lòng nhập số điện thoại.");
				if (phoneTakenByOther(phone, a)) return fail(EXISTS, "Số điện thoại đã tồn tại");
				pendingPhones.put(a.userId, phone);
				Otp o = giveOtp(phone, a.userId, null, newCode(6));
				sms(phone, "Ma OTP cua ban la " + o.code);
				return ok("Mã OTP đã được gửi tới số " + phone, null);
			}
			case "otp/missed_call": {
				String phone = normalizePhone(str(p, "phone"));
				if (phone.isEmpty()) return fail(INVALID, "Vui lòng nhập số điện thoại.");
				String caller = "0899" + newCode(6);
				String keyMatch = Long.toHexString(random.nextLong());
				Otp o = giveOtp(phone, null, keyMatch, caller.substring(caller.length() - 4));
				outbox.add(Json.obj("to", phone, "type", "missed_call", "body", caller, "otp", o.code,
						"time", time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")));
				System.out.println("[standin] missed call to " + phone + " from " + caller + " (OTP " + o.code + ")");
				return ok("Hệ thống sẽ gọi nhỡ tới số " + phone + ". Nhập 4 số cuối của số gọi đến.", Json.obj("keymatch", keyMatch));
			}
			case "user/phone/add": {
				Account a = auth(p);
				if (a == null) return expired();
				String phone = normalizePhone(str(p, "phone"));
				if (phoneTakenByOther(phone, a)) return fail(EXISTS, "Số điện thoại đã tồn tại");
				if (!takeOtp(phone, a, str(p, "keymatch"), str(p, "otp"))) return fail(WRONG_OTP, "Mã OTP không đúng hoặc đã hết hạn.");
				a.phone = phone;
				return ok("Cập nhật số điện thoại thành công", null);
			}
			case "user/phone/sms": {
				Account a = auth(p);
				if (a == null) return expired();
				String phone = pendingPhones.get(a.userId);
				if (phone == null || !takeOtp(phone, a, "", str(p, "otp"))) return fail(WRONG_OTP, "Mã OTP không đúng hoặc đã hết hạn.");
				if (phoneTakenByOther(phone, a)) return fail(EXISTS, "Số điện thoại đã tồn tại");
				a.phone = phone;
				pendingPhones.remove(a.userId);
				return ok("Cập nhật số điện thoại thành công", null);
			}
			case "user/phone/change": {
				Account a = auth(p);
				if (a == null) return expired();
				if (a.locked) return fail(LOCKED, "Tài khoản đang bị khóa bảo mật.");
				if (!normalizePhone(str(p, "current_phone")).equals(a.phone)) return fail(INVALID, "Số điện thoại hiện tại không đúng.");
				if (!a.idNumber.isEmpty() && !a.idNumber.equals(str(p, "id_number"))) return fail(INVALID, "Số CMND/Hộ chiếu không đúng.");
				String keyMatch = str(p, "keymatch");
				String phone = keyMatch.isEmpty() ? pendingPhones.get(a.userId) : normalizePhone(str(p, "phone"));
				if (phone == null || phone.isEmpty()) return fail(WRONG_OTP, "Mã OTP không đúng hoặc đã hết hạn.");
				if (phoneTakenByOther(phone, a)) return fail(EXISTS, "Số điện thoại đã tồn tại");
				if (!takeOtp(phone, a, keyMatch, str(p, "otp"))) return fail(WRONG_OTP, "Mã OTP không đúng hoặc đã hết hạn.");
				a.phone = phone;
				pendingPhones.remove(a.userId);
				return ok("Cập nhật số điện thoại thành công", null);
			}
			case "user/link_facebook":
			case "user/link_google":
				return link(path.endsWith("facebook"), p);
			case "user/remove_openid": {
				Account a = auth(p);
				if (a == null) return expired();
				if (a.locked) return fail(LOCKED, "Tài khoản đang bị khóa bảo mật.");
				if (a.openIdOnly()) return fail(INVALID, "Hãy tạo tên đăng nhập trước khi gỡ liên kết.");
				if (!takeOtp(a.phone, a, str(p, "keymatch"), str(p, "otp"))) return fail(WRONG_OTP, "Mã OTP không đúng hoặc đã hết hạn.");
				String type = str(p, "type").toLowerCase(Locale.US);
				if (type.contains("face") || type.startsWith("fb")) {
					a.facebookId = a.facebookName = a.facebookEmail = null;
				} else if (type.contains("goog") || type.startsWith("gg")) {
					a.googleId = a.googleEmail = a.googleName = null;
				} else {
					return fail(INVALID, "Loại tài khoản không hợp lệ.");
				}
				return ok("Gỡ liên kết thành công", null);
			}
			case "facebook/friends": {
				List<String> invited = facebookInvites.get(str(p, "user_id"));
				StringBuilder ids = new StringBuilder();
				if (invited != null) {
					for (String id : invited) {
						if (ids.length() > 0) ids.append(',');
						ids.append(id);
					}
				}
				Map<String, Object> b = okB("", null);
				b.put("DataFB", ids.toString());
				return b;
			}
			case "facebook/invite": {
				List<String> invited = facebookInvites.get(str(p, "user_id"));
				if (invited == null) {
					invited = new ArrayList<String>();
					facebookInvites.put(str(p, "user_id"), invited);
				}
				for (String id : str(p, "recipients").replaceAll("[\\[\\]\\s]", "").split(",")) {
					if (!id.isEmpty() && !invited.contains(id)) invited.add(id);
				}
				return okB("", null);
			}
			case "notification/events": {
				Account a = accounts.get(str(p, "user_id"));
				return a == null ? failB(NOT_FOUND, "Tài khoản không tồn tại.") : okB("", notificationList(a, baseUrl));
			}
			case "notification/list": {
				Account a = auth(p);
				return a == null ? failB(EXPIRED, "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.") : okB("", notificationList(a, baseUrl));
			}
			case "notification/read": {
				Account a = auth(p);
				if (a == null) return failB(EXPIRED, "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.");
				readMarks.add(a.userId + ":" + str(p, "id"));
				return okB("", null);
			}
			case "notification/counter": {
				String key = str(p, "id") + ":" + str(p, "action");
				Integer n = notificationCounters.get(key);
				notificationCounters.put(key, n == null ? 1 : n + 1);
				return okB("", null);
			}
			case "support/list": {
				List<Object> items = new ArrayList<Object>();
				for (Ticket t : tickets.values()) {
					if (t.userId.equals(str(p, "user_id"))) {
						String last = t.messages.isEmpty() ? "" : t.messages.get(t.messages.size() - 1).text;
						items.add(Json.obj("Id", String.valueOf(t.id), "ChatId", String.valueOf(t.id), "Title", t.title,
								"Message", last, "Status", t.status, "Thumbnail", t.thumbnail));
					}
				}
				return okB("", items);
			}
			case "support/delete": {
				Ticket t = tickets.get(num(str(p, "id")));
				if (t == null || !t.userId.equals(str(p, "user_id"))) return failB(NOT_FOUND, "Yêu cầu không tồn tại.");
				tickets.remove(t.id);
				return okB("Đã xóa yêu cầu", null);
			}
			case "support/create": {
				Account a = auth(p);
				if (a == null) return failB(EXPIRED, "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.");
				if (str(p, "title").isEmpty() || str(p, "content").isEmpty()) return failB(INVALID, "Vui lòng nhập tiêu đề và nội dung.");
				Ticket t = new Ticket();
				t.id = nextId++;
				t.userId = a.userId;
				t.type = str(p, "type");
				t.title = str(p, "title");
				t.status = "Đang xử lý";
				long now = System.currentTimeMillis();
				ChatMessage m = chat(t, true, str(p, "content"), "", now);
				if (!str(p, "image").isEmpty()) {
					images.put("chat" + m.id, str(p, "image"));
					m.image = baseUrl + "img/chat" + m.id + ".png";
					t.thumbnail = m.image;
				}
				chat(t, false, "Chúng tôi đã nhận được yêu cầu của bạn và sẽ trả lời sớm nhất.", "", now + 1000);
				tickets.put(t.id, t);
				return okB("Gửi yêu cầu hỗ trợ thành công", Json.obj("Id", String.valueOf(t.id)));
			}
			case "support/conversation": {
				Ticket t = tickets.get(num(str(p, "id")));
				if (t == null || !t.userId.equals(str(p, "user_id"))) return failB(NOT_FOUND, "Yêu cầu không tồn tại.");
				List<Object> items = new ArrayList<Object>();
				for (ChatMessage m : t.messages) {
					items.add(Json.obj("Id", String.valueOf(m.id), "PathFile", m.image, "Title", t.title, "Message", m.text,
							"DateTimeFormat", time(m.time, "yyyy-MM-dd'T'HH:mm:ss"), "UserActive", m.fromUser ? "Unknow" : "Admin"));
				}
				return okB("", items);
			}
			case "support/send": {
				Ticket t = tickets.get(num(str(p, "id")));
				if (t == null || !t.userId.equals(str(p, "user_id"))) return failB(NOT_FOUND, "Yêu cầu không tồn tại.");
				if (str(p, "message").isEmpty() && str(p, "image").isEmpty()) return failB(INVALID, "Vui lòng nhập nội dung.");
				ChatMessage m = chat(t, true, str(p, "message"), "", System.currentTimeMillis());
				if (!str(p, "image").isEmpty()) {
					images.put("chat" + m.id, str(p, "image"));
					m.image = baseUrl + "img/chat" + m.id + ".png";
				}
				t.status = "Đang xử lý";
				return okB("Đã gửi", null);
			}
			case "payment/balance": {
				Account a = auth(p);
				return a == null ? expired() : ok("", Json.obj("TotalScoin", String.valueOf(a.balance)));
			}
			case "payment/history": {
				Account a = auth(p);
				if (a == null) return expired();
				List<Object> items = new ArrayList<Object>();
				for (int k = transactions.size() - 1; k >= 0; k--) {
					Transaction t = transactions.get(k);
					if (t.userId.equals(a.userId)) {
						items.add(Json.obj("service_name", t.serviceName, "time", time(t.time, "yyyy-MM-dd HH:mm:ss"), "amount", t.amount));
					}
				}
				return items.isEmpty() ? fail(NOT_FOUND, "Bạn chưa có giao dịch nào.") : ok("", items);
			}
			case "payment/scoin": {
				Account a = auth(p);
				if (a == null) return expired();
				long amount = num(str(p, "amount"));
				if (amount <= 0) return fail(INVALID, "Số tiền không hợp lệ.");
				if (a.balance < amount) return fail(NO_BALANCE, "Số dư Scoin không đủ.");
				a.balance -= amount;
				Transaction t = record(a, "Thanh toán Scoin", "SCOIN", amount, "Scoin", str(p, "partner_info"));
				return ok("Thanh toán thành công", transData(t));
			}
			case "payment/policy":
				return ok("", list(
						Json.obj("title", "Lưu ý khi nạp", "content", "Giao dịch đã thành công không thể hoàn lại."),
						Json.obj("title", "Hỗ trợ", "content", "Liên hệ bộ phận hỗ trợ nếu chưa nhận được vật phẩm sau 15 phút.")));
			case "payment/cards": {
				Account a = auth(p);
				if (a == null) return expired();
				return ok("", list(
						cardType(1, "Viettel"), cardType(2, "Mobifone"), cardType(3, "Vinaphone")));
			}
			case "payment/card": {
				Account a = auth(p);
				if (a == null) return expired();
				Card found = null;
				for (Card c : cards) {
					if (String.valueOf(c.type).equals(str(p, "card_type")) && c.serial.equals(str(p, "serial")) && c.code.equals(str(p, "code"))) found = c;
				}
				if (found == null) return fail(INVALID, "Mã thẻ hoặc số serial không đúng.");
				if (found.used) return fail(INVALID, "Thẻ đã được sử dụng.");
				found.used = true;
				Transaction t = record(a, "Nạp thẻ", "CARD", found.value, "VND", str(p, "partner_info"));
				return ok("Nạp thẻ thành công", transData(t));
			}
			case "payment/sms": {
				Account a = auth(p);
				if (a == null) return expired();
				SmsPayment s = new SmsPayment();
				s.id = nextId++;
				s.userId = a.userId;
				s.partnerInfo = str(p, "partner_info");
				s.createdAt = System.currentTimeMillis();
				List<Object> telcos = new ArrayList<Object>();
				String[][] telcoCodes = {{"VIETTEL", "8730"}, {"MOBIFONE", "8630"}, {"VINAPHONE", "8530"}};
				for (String[] tc : telcoCodes) {
					List<Object> options = new ArrayList<Object>();
					for (int amount : new int[]{10000, 20000, 50000}) {
						String syntax = "GSC " + s.id + " " + amount / 1000;
						s.syntaxAmounts.put(syntax, amount);
						options.add(Json.obj("amount", amount, "currency", "VND", "short_code", tc[1], "syntax", syntax, "game_currency", amount / 100));
					}
					telcos.add(Json.obj("telco", tc[0], "option", options));
				}
				smsPayments.put(s.id, s);
				return ok("", Json.obj("transaction_id", s.id, "options", telcos));
			}
			case "payment/sms/check": {
				Account a = auth(p);
				if (a == null) return expired();
				SmsPayment s = smsPayments.get(num(str(p, "transaction_id")));
				if (s == null || !s.userId.equals(a.userId)) return fail(SMS_FAILED, "Giao dịch không tồn tại.");
				if (s.paidAmount < 0) {
					return System.currentTimeMillis() - s.createdAt > SMS_PAYMENT_TTL_MS
							? fail(SMS_FAILED, "Không nhận được tin nhắn thanh toán.")
							: fail(SMS_PENDING, "Giao dịch đang được xử lý.");
				}
				Transaction t = null;
				for (Transaction x : transactions) {
					if (x.id == s.id) t = x;
				}
				return ok("Thanh toán thành công", transData(t));
			}
			case "payment/inapp": {
				Account a = auth(p);
				if (a == null) return expired();
				String orderId = str(p, "order_id");
				if (orderId.isEmpty()) return fail(INVALID, "Thiếu mã giao dịch.");
				if (!inAppOrders.add(orderId)) return fail(EXISTS, "Giao dịch đã được ghi nhận.");
				Transaction t = record(a, "Google Play", "INAPP", num(str(p, "amount")), "Kim cương", str(p, "partner_info"));
				return ok("Thanh toán thành công", transData(t));
			}
			case "payment/facebook_latest": {
				Account a = auth(p);
				return a == null ? expired() : ok("", new ArrayList<Object>());
			}
			case "payment/facebook_notify":
				return okB("", null);
			default:
				return null;
		}
	}

	private static Map<String, Object> cardType(int type, String name) {
		List<Object> amounts = new ArrayList<Object>();
		for (int value : new int[]{10000, 20000, 50000, 100000, 200000, 500000}) {
			amounts.add(Json.obj("amount", value, "ingame_amount", value / 100, "promotion_amount", 0));
		}
		return Json.obj("card_type", type, "card_name", name, "notice", "", "amounts", amounts);
	}

	private List<Object> notificationList(Account a, String baseUrl) {
		List<Object> items = new ArrayList<Object>();
		for (Notification n : notifications) {
			items.add(Json.obj("Id", n.id, "Thumbnail", baseUrl + "img/notification_" + n.id + ".png", "Title", n.title,
					"Summary", n.summary, "Contents", n.contents, "ServiceName", n.serviceName,
					"IconService", baseUrl + "img/service.png", "TimeControl", n.time / 1000,
					"IsRead", readMarks.contains(a.userId + ":" + n.id) ? 1 : 0, "Type", n.type, "Amount", n.amount,
					"Currency", n.currency));
		}
		return items;
	}

	private Map<String, Object> link(boolean facebook, Map<String, Object> p) {
		Account a = auth(p);
		if (a == null) return expired();
		String socialId = str(p, facebook ? "facebook_id" : "google_id");
		String what = facebook ? "Facebook" : "Google";
		if (socialId.isEmpty()) return fail(INVALID, "Thiếu tài khoản " + what + ".");
		String linked = facebook ? a.facebookId : a.googleId;
		if (bool(p, "remove")) {
			if (a.locked) return fail(LOCKED, "Tài khoản đang bị khóa bảo mật.");
			if (linked == null) return fail(NOT_FOUND, "Tài khoản chưa liên kết " + what + ".");
			if (!linked.equals(socialId)) return fail(INVALID, "Tài khoản " + what + " không khớp với tài khoản đã liên kết.");
			if (a.openIdOnly()) return fail(INVALID, "Hãy tạo tên đăng nhập trước khi gỡ liên kết.");
			if (facebook) {
				a.facebookId = a.facebookName = a.facebookEmail = null;
			} else {
				a.googleId = a.googleEmail = a.googleName = null;
			}
			return ok("Gỡ liên kết " + what + " thành công", null);
		}
		for (Account x : accounts.values()) {
			if (x != a && socialId.equals(facebook ? x.facebookId : x.googleId)) {
				return fail(EXISTS, "Tài khoản " + what + " đã được liên kết với tài khoản khác.");
			}
		}
		if (linked != null && !linked.equals(socialId)) return fail(EXISTS, "Tài khoản đã liên kết " + what + ".");
		if (facebook) {
			a.facebookId = socialId;
			a.facebookName = str(p, "name");
			a.facebookEmail = str(p, "email");
		} else {
			a.googleId = socialId;
			a.googleEmail = str(p, "email");
			a.googleName = str(p, "full_name");
		}
		return ok("Liên kết " + what + " thành công", null);
	}

	// ------------------------------------------------------------------ images and web login

	/** Uploaded images (base64) by name; served at /api/img/NAME.png. */
	final Map<String, String> images = new HashMap<String, String>();

	synchronized byte[] image(String name) {
		String b64 = images.get(name);
		if (b64 != null) {
			try {
				return Base64.getMimeDecoder().decode(b64);
			} catch (IllegalArgumentException e) {
				// fall through to a plain picture
			}
		}
		return Png.solid(64, 64, 0xFF000000 | (name.hashCode() & 0x7F7F7F) | 0x404040);
	}

	synchronized byte[] avatar(String userId) {
		Account a = accounts.get(userId);
		if (a != null && a.avatar != null) return a.avatar;
		return Png.solid(96, 96, 0xFF3F7FBF);
	}

	static String loginPage(String apiKey, String deviceId, String error) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Đăng nhập</title></head><body style=\"font-family:sans-serif;padding:16px\">"
				+ "<h3>Đăng nhập tài khoản</h3>"
				+ (error == null ? "" : "<p style=\"color:#c00\">" + html(error) + "</p>")
				+ "<form method=\"post\" action=\"login_result\">"
				+ "<input type=\"hidden\" name=\"api_key\" value=\"" + html(apiKey) + "\">"
				+ "<input type=\"hidden\" name=\"device_id\" value=\"" + html(deviceId) + "\">"
				+ "<p><input name=\"username\" placeholder=\"Tên đăng nhập\"></p>"
				+ "<p><input name=\"password\" type=\"password\" placeholder=\"Mật khẩu\"></p>"
				+ "<p><button type=\"submit\">Đăng nhập</button></p></form></body></html>";
	}

	/** The result page: its body text is the login answer's JSON. */
	static String resultPage(Map<String, Object> answer) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html(Json.write(answer)) + "</body></html>";
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------ SMS gateway

	/**
	 * An SMS sent by a phone to one of the game's short codes. "MID OTP <username>" and
	 * "MID DT <username>" get the account's OTP texted back, "MOB OTP ..." gets the OTP for the phone
	 * being added, and a payment syntax pays the SMS transaction it names.
	 */
	synchronized Map<String, Object> incomingSms(String from, String body) {
		String phone = normalizePhone(from);
		String text = body == null ? "" : body.trim().replaceAll("\\s+", " ");
		String upper = text.toUpperCase(Locale.US);
		Account a = null;
		if (upper.startsWith("MID OTP ")) {
			a = byUsername(text.substring(8).trim());
			if (a != null && !phone.equals(a.phone)) a = null;
		} else if (upper.startsWith("MID DT ")) {
			a = byUsername(text.substring(7).trim());
			if (a != null && !phone.equals(a.phone)) a = null;
		} else if (upper.startsWith("MOB OTP")) {
			for (Map.Entry<String, String> e : pendingPhones.entrySet()) {
				if (e.getValue().equals(phone)) a = accounts.get(e.getKey());
			}
		} else {
			for (SmsPayment s : smsPayments.values()) {
				Integer amount = s.syntaxAmounts.get(upper);
				if (amount != null && s.paidAmount < 0) {
					s.paidAmount = amount;
					Transaction t = new Transaction();
					t.id = s.id;
					t.userId = s.userId;
					t.serviceName = "Nạp SMS";
					t.type = "SMS";
					t.amount = amount;
					t.currency = "VND";
					t.partnerInfo = s.partnerInfo;
					t.time = System.currentTimeMillis();
					transactions.add(t);
					sms(phone, "Giao dich " + s.id + " thanh cong: " + amount + " VND");
					return ok("Đã nhận thanh toán", null);
				}
			}
			sms(phone, "Cu phap khong hop le");
			return fail(INVALID, "Cú pháp không hợp lệ.");
		}
		if (a == null) {
			sms(phone, "So dien thoai khong khop voi tai khoan");
			return fail(NOT_FOUND, "Số điện thoại không khớp với tài khoản.");
		}
		Otp o = giveOtp(phone, a.userId, null, newCode(6));
		sms(phone, "Ma OTP cua ban la " + o.code);
		return ok("Đã gửi OTP", null);
	}

	synchronized List<Map<String, Object>> outbox(String phone) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String p = normalizePhone(phone);
		for (Map<String, Object> m : outbox) {
			if (p.isEmpty() || p.equals(m.get("to"))) list.add(m);
		}
		return list;
	}
}
