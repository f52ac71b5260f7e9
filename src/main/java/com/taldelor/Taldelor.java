package com.taldelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.taldelor.platform.AndroidAbsContext;
import com.taldelor.platform.AndroidAbsHandler;
import com.taldelor.absl.AbsBundle;
import com.taldelor.absl.AbsContext;
import com.taldelor.absl.AbsHandler;
import com.taldelor.absl.AbsHttpQueue;
import com.taldelor.config.ConfigStore;
import com.taldelor.impl.TaldelorApiImpl;
import com.taldelor.system.DefaultHttpQueueFactory;
import com.taldelor.system.SystemAbsContext;
import com.taldelor.system.SystemHandler;
import com.taldelor.exception.TaldelorInitializedException;
import com.taldelor.media.MediaService;
import com.taldelor.net.HttpQueueFactory;
import com.taldelor.net.login.LoginConfig;
import com.taldelor.utils.Log;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gotye语音系统入口
 * 
 */
public class Taldelor {
	private boolean initialized;
	private Map<String, TaldelorAPI> apiByUser;

	private String userName;

	private static Taldelor instance = new Taldelor();

	private String system;
	private AbsContext context;
	AbsHandler handler;

	private AbsBundle bundle;

	private String appKey;
	private TaldelorAPI currentApi;

	private Taldelor() {
		initialized = false;

		apiByUser = new HashMap<String, TaldelorAPI>();
	}

	public static Taldelor getInstance() {
		return instance;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            ,android的上下文环境
	 * @param b
	 *            配置
	 */
	public void init(Context context, Bundle b) {
		// Only the first init call does any work; the flag is set under the lock, so concurrent or
		// repeated calls return at once, whichever overload they use.
		synchronized (this) {
			if (initialized) {
				return;
			}
			initialized = true;
		}

		bundle = new AbsBundle(b);
		system = bundle.getString("system");

		// The app key read here is the prefix of every key in apiByUser, so it must be set before
		// makeTaldelorAPIForUser builds one, and before the registration thread reads it.
		appKey = bundle.getString("taldelor.app.appkey");

		// With no "system" key in the bundle, this runs the Android path: it loads saved config
		// and may start the background machine registration. With the key, it uses SystemHandler,
		// and registration is skipped.
		if (system == null) {
			this.context = new AndroidAbsContext(context.getApplicationContext());
			handler = new AndroidAbsHandler();

			// 从sharedperference加载配置
			ConfigStore.getInstance(context.getApplicationContext()).load();

			registerIfNeeded();
		} else {
			this.context = new AndroidAbsContext(context.getApplicationContext());
			handler = new SystemHandler();
		}

		// 设置语音
		MediaService.getInstance().setContext(this.context);
		MediaService.getInstance().setBundle(bundle);

		MediaService.getInstance().start();

		Log.init(this.context, "TaldelorAPI");

		bundle.getString("taldelor_version");
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            ,android的上下文环境
	 * @param b
	 *            配置
	 */
	public void init(Context context, Properties b) {
		synchronized (this) {
			if (initialized) {
				return;
			}
			initialized = true;
		}

		bundle = new AbsBundle(b);
		system = bundle.getString("system");

		appKey = bundle.getString("taldelor.app.appkey");

		if (system == null) {
			this.context = new AndroidAbsContext(context.getApplicationContext());
			handler = new AndroidAbsHandler();

			// 从sharedperference加载配置
			ConfigStore.getInstance(context.getApplicationContext()).load();

			registerIfNeeded();
		} else {
			this.context = new SystemAbsContext();
			handler = new SystemHandler();
		}

		// 设置语音
		MediaService.getInstance().setContext(this.context);
		MediaService.getInstance().setBundle(bundle);

		MediaService.getInstance().start();

		Log.init(this.context, "TaldelorAPI");

		bundle.getString("taldelor_version");
	}

	/**
	 * 获取API对象
	 * 
	 * @param userName
	 *            用户名
	 */
	public TaldelorAPI makeTaldelorAPIForUser(String userName) {
		// Throws TaldelorInitializedException until one of the init overloads has run.
		checkInitialized();

		TaldelorAPI api = null;

		// 如果当前socket已经连接，就返回当前的对象
		if (currentApi != null && currentApi.isOnline()) {
			return currentApi;
		}

		// 如果切换用户，就把原来的用户logout掉
		if (currentApi != null) {
			// Switching to a different user logs the old API out and drops its cache entry, so a
			// later lookup builds a fresh one.
			if (!currentApi.getUsername().equals(userName)) {
				currentApi.logout();

				synchronized (apiByUser) {
					// Keys are appKey followed by userName, e.g. app key "k1" and user "bob" give
					// "k1bob".
					apiByUser.remove(appKey + userName);
				}

				currentApi = null;
			}
		}

		synchronized (apiByUser) {
			// currentApi is set even when the lookup misses; it stays null until a later call
			// finds the new API in the map.
			api = apiByUser.get(appKey + userName);
			currentApi = api;
		}

		// 如果找到了API就返回
		if (api != null) {
			return api;
		}

		AbsHttpQueue queue;

		// The HTTP queue factory follows the same "system" switch as init.
		if (system == null) {
			queue = HttpQueueFactory.create(userName);
		} else {
			queue = DefaultHttpQueueFactory.create(userName);
		}

		// A new API is cached here but not made current; it becomes currentApi only on a later
		// call that finds it in the map.
		api = new TaldelorApiImpl(context, appKey, userName, bundle, handler, queue);
		synchronized (apiByUser) {
			apiByUser.put(appKey + userName, api);
		}

		return api;
	}

	/**
	 * 设置登录ip
	 * 
	 * @param ip
	 *            ip地址
	 */
	public void setLoginIP(String ip) {
		LoginConfig.loginIp = ip;
	}

	/**
	 * 设置登录端口
	 * 
	 * @param port
	 *            端口
	 */
	public void setLoginPort(int port) {
		LoginConfig.loginPort = port;
	}

	/**
	 * 判断是否初始化
	 */
	private void checkInitialized() {
		if (!this.initialized)
			throw new TaldelorInitializedException("taldelor api not init");
	}

	/**
	 * 获取设备id
	 */
	private String getAndroidId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The concatenation turns a null id into the text "null" rather than a null reference.
		return "" + id;
	}

	/**
	 * 如果必要就注册
	 */
	private void registerIfNeeded() {
		// The "reg" flag in this preference file decides whether registration runs; once it is
		// true, no thread is started.
		SharedPreferences preference = context.getSharedPreferences("taldelor_api_config", Context.MODE_PRIVATE);

		boolean regged = preference.getBoolean("reg", false);

		if (regged)
			return;

		// Registration does network I/O, so it runs on its own thread instead of the caller's.
		new Thread(new RegisterMachineTask(this, preference)).start();
	}

	/**
	 * 注册机器
	 */
	final boolean registerMachine() {
		String urlStr = "http://registry.example:8080/AppPortlet_V2/RegMachine?";
		String appkey = appKey;
		String type = Build.MODEL;
		String platform = "android";
		String ver = Build.VERSION.RELEASE;
		String id = getAndroidId();

		// Values are appended unencoded, so characters in the model or version text go into the
		// query as they are.
		String url = urlStr + "AppKey=" + appkey + "&PhoneType=" + type + "&Platform=" + platform + "&SysVer=" + ver + "&IMEI=" + id;

		URL url_;
		try {
			url_ = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		URLConnection conn = null;// 根据URL打开连接
		try {
			conn = url_.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		int status = 0;
		HttpURLConnection hconn = null;
		hconn = (HttpURLConnection) conn;// 转换为HTTP链接

		try {
			hconn.setRequestMethod("GET");
		} catch (ProtocolException e) {
			e.printStackTrace();
			return false;
		}
		hconn.setDoInput(true);

		// 获取流文件
		InputStream in;
		// On every failure after the connection is opened, the finally blocks disconnect it before
		// false is returned.
		try {
			in = hconn.getInputStream();
		} catch (IOException e1) {
			Log.e("", "" + e1.getMessage());
			try {
				return false;
			} finally {
				if (hconn != null)
					hconn.disconnect();
			}
		}

		byte[] buf = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		int read = 0;
		try {
			while ((read = in.read(buf)) != -1) {
				bos.write(buf, 0, read);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			try {
				return false;
			} finally {
				if (hconn != null)
					hconn.disconnect();
			}

		}

		String jsonStr = StringUtil.getString(bos.toByteArray());

		try {

			JSONObject jsonObject = new JSONObject(jsonStr);

			status = jsonObject.getInt("status");

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (hconn != null)
				hconn.disconnect();
		}

		// Only a JSON "status" of 200 counts as success; a missing key or invalid JSON also
		// returns false.
		if (status != 200) {
			return false;
		}

		return true;
	}

	public static final String PRO_APP_KEY = "taldelor.app.appkey";

	public static final String PRO_STREAM_TYPE = "taldelor.app.streamType";

	private static final class RegisterMachineTask implements Runnable {
		private Taldelor taldelor;
		final SharedPreferences preference;

		RegisterMachineTask(Taldelor taldelor, SharedPreferences pre) {
			this.taldelor = taldelor;
			this.preference = pre;
		}

		@Override
		public final void run() {
			// 注册机器码
			final boolean succ = taldelor.registerMachine();

			// The registration result is handed to the handler so that the follow-up runs there, not
			// on this thread.
			taldelor.handler.postAbs(new Taldelor$1$1(this, succ));
		}
	}
}
