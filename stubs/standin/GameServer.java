// Stand-in for the game's account/payment server and its resource server. One small HTTP server
// (JDK com.sun.net.httpserver) on a port of its own:
//   /api/     the SDK's requests (ServerApiClient): JSON POST bodies, JSON answers, from an in-memory
//             store that the requests change (GameApi); /api/web/login is the web login page,
//             /api/avatar/<userId> and /api/img/<name>.png are pictures.
//   /sms/     the SMS gateway: POST /sms/incoming {from, body} is an SMS sent to a short code
//             ("MID OTP <user>", "MOB OTP ..", "MID DT <user>", an SMS payment syntax);
//             GET /sms/outbox?phone=.. lists the SMS and missed calls the server sent (OTPs).
//   /google/  Google's userinfo for the SDK's Google sign-in: GET /google/userinfo/v2/me?access_token=T
//             answers the stand-in Google user the token T names (GameApi.googleProfile); no token: 401.
//   /update/  the shell's update: version.xml, resource zips, APK, splash pictures, with
//             Content-Length and byte ranges (206) (UpdateSite). UPDATE_SETTINGS replaces values of
//             the version document, for the shell's branches (maintenance, closed server, ...).
// Run: java -cp <classes> standin.GameServer [port]   (default port 18080)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServer {

	public static final int DEFAULT_PORT = 18080;

	/**
	 * Version-document keys a test sets (e.g. ismaintain=1, isopen=0, apkver=2, a wrong md5res2); each
	 * replaces the value the document would have. Read whenever the document is served; cleared by stop(),
	 * which start() runs first, so a test sets them after start(). sdk_version replaces the version the
	 * SDK's update check (api/app/version) is answered with.
	 */
	public static final Map<String, String> UPDATE_SETTINGS = new ConcurrentHashMap<String, String>();

	private static HttpServer server;
	private static ExecutorService executor;

	private GameServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("[standin] game server on http://127.0.0.1:" + port + "/ (api: /api/, update: /update/version.xml)");
	}

	/** Starts a fresh server (new store) on the port; a running one is stopped first. */
	public static synchronized void start(int port) throws IOException {
		stop();
		final GameApi api = new GameApi();
		final UpdateSite update = new UpdateSite();
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					String path = ex.getRequestURI().getPath();
					if (path.startsWith("/api/")) {
						handleApi(api, ex);
					} else if (path.startsWith("/sms/")) {
						handleSms(api, ex);
					} else if (path.startsWith("/google/")) {
						handleGoogle(ex);
					} else if (path.startsWith("/update/")) {
						handleUpdate(update, ex);
					} else {
						ex.sendResponseHeaders(404, -1);
					}
				} finally {
					ex.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		UPDATE_SETTINGS.clear();
	}

	// ------------------------------------------------------------------ /api/

	private static void handleApi(GameApi api, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/api/".length());
		String base = "http://" + host(ex) + "/api/";
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		if (path.equals("web/login")) {
			send(ex, 200, "text/html; charset=utf-8", GameApi.loginPage(nz(query.get("api_key")), nz(query.get("device_id")), null).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.equals("web/login_result")) {
			Map<String, Object> params = new LinkedHashMap<String, Object>(query);
			params.putAll(form(body(ex)));
			Map<String, Object> answer = api.handle("user/login", params, base);
			send(ex, 200, "text/html; charset=utf-8", GameApi.resultPage(answer).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.startsWith("avatar/")) {
			send(ex, 200, "image/png", api.avatar(path.substring("avatar/".length())));
			return;
		}
		if (path.startsWith("img/")) {
			String name = path.substring("img/".length()).replaceAll("\\.png$", "");
			send(ex, 200, "image/png", api.image(name));
			return;
		}
		Map<String, Object> params = new LinkedHashMap<String, Object>(query);
		String body = body(ex);
		params.putAll(parseBody(body));
		Map<String, Object> answer = api.handle(path, params, base);
		if (answer == null) {
			json(ex, 404, GameApi.fail(404, "Không tìm thấy: " + path));
		} else {
			json(ex, 200, answer);
		}
	}

	// ------------------------------------------------------------------ /sms/

	private static void handleSms(GameApi api, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, Object> params = new LinkedHashMap<String, Object>(form(ex.getRequestURI().getRawQuery()));
		String body = body(ex);
		params.putAll(parseBody(body));
		if (path.equals("/sms/incoming")) {
			json(ex, 200, api.incomingSms(GameApi.str(params, "from"), GameApi.str(params, "body")));
		} else if (path.equals("/sms/outbox")) {
			json(ex, 200, api.outbox(GameApi.str(params, "phone")));
		} else {
			json(ex, 404, GameApi.fail(404, "Không tìm thấy: " + path));
		}
	}

	// ------------------------------------------------------------------ /google/

	private static void handleGoogle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/google/userinfo/v2/me")) {
			json(ex, 404, Json.obj("error", Json.obj("code", 404, "message", "Not Found")));
			return;
		}
		// Only the access_token query parameter is read, so a token sent as an "Authorization:
		// Bearer" header gets the 401 here, unlike Google's userinfo endpoint, which also accepts
		// the token in that header.
		String token = form(ex.getRequestURI().getRawQuery()).get("access_token");
		Map<String, Object> profile = GameApi.googleProfile(token, "http://" + host(ex) + "/");
		if (profile == null) {
			json(ex, 401, Json.obj("error", Json.obj("code", 401, "message", "Invalid Credentials", "status", "UNAUTHENTICATED")));
		} else {
			json(ex, 200, profile);
		}
	}

	// ------------------------------------------------------------------ /update/

	private static void handleUpdate(UpdateSite update, HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/update/".length());
		byte[] data;
		String type;
		if (name.equals("version.xml")) {
			data = update.versionXml(host(ex));
			type = "application/xml; charset=utf-8";
		} else {
			data = update.files.get(name);
			type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip";
		}
		if (data == null) {
			send(ex, 404, "text/plain; charset=utf-8", ("Không tìm thấy: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=")) {
			String spec = range.trim().substring("bytes=".length());
			int dash = spec.indexOf('-');
			long start;
			long end;
			try {
				if (dash == 0) {
					long suffix = Long.parseLong(spec.substring(1).trim());
					start = Math.max(0, data.length - suffix);
					end = data.length - 1;
				} else {
					start = Long.parseLong(spec.substring(0, dash).trim());
					String e = spec.substring(dash + 1).trim();
					end = e.isEmpty() ? data.length - 1 : Math.min(Long.parseLong(e), data.length - 1);
				}
			} catch (NumberFormatException e) {
				start = 0;
				end = data.length - 1;
			}
			if (start >= data.length || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(ex, 416, type, new byte[0]);
				return;
			}
			byte[] part = new byte[(int) (end - start + 1)];
			System.arraycopy(data, (int) start, part, 0, part.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			send(ex, 206, type, part);
			return;
		}
		send(ex, 200, type, data);
	}

	// ------------------------------------------------------------------ plumbing

	private static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			host = "127.0.0.1:" + ex.getLocalAddress().getPort();
		} else if (!host.contains(":")) {
			host = host + ":" + ex.getLocalAddress().getPort();
		}
		return host;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A JSON object body, or else a form body. */
	private static Map<String, ?> parseBody(String body) {
		return body.trim().startsWith("{") ? Json.parseObject(body) : form(body);
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq < 0) {
					map.put(URLDecoder.decode(pair, "UTF-8"), "");
				} else {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// skip a pair that cannot be decoded
			}
		}
		return map;
	}

	private static void json(HttpExchange ex, int code, Object answer) throws IOException {
		send(ex, code, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		if (head || data.length == 0) {
			// -1: no body; for HEAD the length header still says what a GET would send
			ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
