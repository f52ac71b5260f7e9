package com.alterio;

import static com.alterio.autoupdate.ShellDevice.dialogWith;
import static com.alterio.autoupdate.ShellDevice.text;
import static com.alterio.autoupdate.ShellDevice.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.autoupdate.ShellDevice;
import com.alterio.common.activity.BirthdayActivity;
import com.alterio.common.activity.CameraActivity;
import com.alterio.common.activity.PayFace;
import com.alterio.common.inface.SDKManager;
import com.alterio.font.AlterioBitmap;
import com.alterio.lovedance.auditionmobile.MainActivity;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.share.AlterioShareWeiBoInterface;
import com.alterio.util.Strings;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.UpdatePhoneActivity;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.helper.ServerApiClient;
import com.valraren.gamesdk.util.AccountTypeConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import pelrelin.Pelrelin;

/**
 * Each job of the game shell, used as the game uses it: the launcher brings up the game view
 * against the stand-in (no download needed), then Unity's calls on the activity, on SDKManager and
 * on the classes it loads by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellJobsTest {

	/**
	 * A server that takes connections and never answers. Open for the whole run: requests to it
	 * hang as on a dead network, and nothing of theirs comes back into a later test.
	 */
	private static ServerSocket SILENT;

	private ShellDevice device;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Made by the first test only and never closed, so every test in the run shares one port.
		if (SILENT == null) {
			// Port 0 lets the system pick any free port.
			SILENT = new ServerSocket(0);
		}
		device = new ShellDevice();
		// Resource version "2". phoneInfoVersion expects it in the phone information, and
		// extraPackage expects it unchanged.
		device.write("config/version8.txt", "2");
		device.set("picsize", "0");
	}

	@After
	public void tearDown() {
		device.close();
	}

	/** The SDKManager instance Unity reaches through the static field. */
	private static SDKManager sdkManager() throws Exception {
		// Private static field, read by reflection.
		Field f = SDKManager.class.getDeclaredField("sdkManager");
		f.setAccessible(true);
		return (SDKManager) f.get(null);
	}

	private Intent nextStarted(Activity from) {
		// Runs posted work first, so an activity started from a posted task is seen.
		device.idle();
		return shadowOf(from).getNextStartedActivity();
	}

	private boolean unityGot(String message) {
		// unity() holds every message of the test, so any count includes earlier messages too.
		return unity().contains(message);
	}

	@Test
	public void extraPackage() throws Exception {
		byte[] ext = device.fetch("extall.zip");
		activity = device.launchGame();
		assertFalse(activity.isBasePackage());
		assertTrue(activity.isDownloadExtraPackage());
		assertEquals("1", activity.getExtraVersion());
		// The size shown is the fetched archive's length, in the same unit format.
		assertEquals(Strings.getUnitFileSize(ext.length), activity.getExtraPackageSize());
		activity.showDownloadExtraPackage();
		device.runUntil("the extra package", () -> unityGot("MainLogic.OnPackageDownloaded()"));
		assertTrue(device.file("res/standin_ext.txt").exists());
		assertEquals("1", device.read("config/extallver.txt"));
		// The extra package leaves the resource version alone.
		assertEquals("2", device.read("config/version8.txt"));
		assertFalse(activity.isDownloadExtraPackage());

		// Cancel: the package server does not answer; Back on the download screen asks, and yes
		// tells Unity.
		device.set("extresurl", "http://127.0.0.1:" + SILENT.getLocalPort() + "/extall.zip");
		// The served extra version is now past the "1" just installed, so the download is offered
		// again.
		device.set("extallver", "2");
		activity = device.launchGame();
		activity.showDownloadExtraPackage();
		// One-slot array, because the lambda below can only capture effectively final locals.
		final Dialog[] splash = new Dialog[1];
		device.runUntil("the download screen", () -> (splash[0] = dialogWith(R.id.myhsv)) != null);
		splash[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog ask = dialogWith(R.id.alertyes);
		assertEquals(activity.getString(R.string.ddl_cancel_extpackage_tip), text(ask, R.id.alertstrMessage));
		ask.findViewById(R.id.alertyes).performClick();
		assertTrue(unityGot("MainLogic.OnPackageDownloadCanceled()"));
		// Only the first download's message is here; the cancelled download adds none.
		assertEquals(1, unity().stream().filter(m -> m.startsWith("MainLogic.OnPackageDownloaded")).count());
	}

	@Test
	public void serversToastAndPhoto() throws Exception {
		activity = device.launchGame();
		JSONObject servers = new JSONObject(activity.getServers());
		JSONObject server = servers.getJSONArray("servers").getJSONObject(0);
		assertEquals("Máy chủ thử nghiệm", server.getString("name"));
		assertEquals("127.0.0.1", server.getString("ip"));
		assertEquals("1", server.getString("state"));
		assertEquals("Tốt", server.getString("str"));
		// The upload port is device.port.
		assertEquals(String.valueOf(device.port), servers.getJSONArray("upload").getJSONObject(0).getString("port"));
		assertEquals("127.0.0.1", servers.getJSONArray("download").getJSONObject(0).getString("ip"));
		assertEquals("1.0", servers.getString("versioncode"));

		activity.showToast("Chúc mừng!");
		device.idle();
		assertEquals("Chúc mừng!", ShadowToast.getTextOfLatestToast());

		// The picture goes to DCIM/Camera through the media store (scoped storage), with a toast.
		byte[] photo = {1, 2, 3, 4};
		// Returns the absolute path under the external storage folder, even though the picture is
		// written through the media store.
		String path = activity.savePhoto(photo, "dance.jpg");
		device.idle();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/dance.jpg").getAbsolutePath(), path);
		Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH},
				MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] {"dance.jpg"}, null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(1).startsWith("DCIM/Camera"));
		Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
		c.close();
		assertArrayEquals(photo, ShellDevice.readAll(activity.getContentResolver().openInputStream(saved)));
		assertEquals(activity.getString(R.string.ddl_photo_saved), ShadowToast.getTextOfLatestToast());
	}

	/** A picture that can't be written, or no mounted storage: no path is given back. */
	@Test
	public void photoNotSaved() throws Exception {
		activity = device.launchGame();
		// a file where the DCIM folder would be: the camera folder can't be made
		new File(Environment.getExternalStorageDirectory(), "DCIM").createNewFile();
		// An empty string, not null, when saving fails.
		assertEquals("", activity.savePhoto(new byte[] {1, 2, 3, 4}, "dance.jpg"));
		// With storage unmounted, saving fails the same way.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", activity.savePhoto(new byte[] {1, 2, 3, 4}, "dance.jpg"));
	}

	@Test
	public void birthday() throws Exception {
		activity = device.launchGame();
		activity.showBirthdaySet();
		BirthdayActivity create = Robolectric.buildActivity(BirthdayActivity.class, nextStarted(activity)).setup().get();
		((DatePicker) create.findViewById(R.id.dp0)).updateDate(2001, 2, 4);
		// DatePicker months start at 0, so the month 2 above is reported as "3".
		create.findViewById(R.id.bt0).performClick();
		assertTrue(create.isFinishing());
		assertTrue(unityGot("PT_ThirdNoticer.OnGetMessageSuc({\"callbackName\":\"GetCreateAndroidMsgDay\",\"messageContent\":\"4\"})"));
		assertTrue(unityGot("PT_ThirdNoticer.OnGetMessageSuc({\"callbackName\":\"GetCreateAndroidMsgMonth\",\"messageContent\":\"3\"})"));
		assertTrue(unityGot("PT_ThirdNoticer.OnGetMessageSuc({\"callbackName\":\"GetCreateAndroidMsgYear\",\"messageContent\":\"2001\"})"));

		activity.changeBirthdaySet("1995-07-20");
		BirthdayActivity change = Robolectric.buildActivity(BirthdayActivity.class, nextStarted(activity)).setup().get();
		// The shown date drops the century: "1995-07-20" becomes "95-07-20".
		assertEquals("95-07-20", ((TextView) change.findViewById(R.id.tv0)).getText().toString());
		change.findViewById(R.id.bt0).performClick();
		// Day and month come without leading zeros: "20" and "7", not "07".
		assertTrue(unityGot("PT_ThirdNoticer.OnGetMessageSuc({\"callbackName\":\"GetAndroidMsgDay\",\"messageContent\":\"20\"})"));
		assertTrue(unityGot("PT_ThirdNoticer.OnGetMessageSuc({\"callbackName\":\"GetAndroidMsgMonth\",\"messageContent\":\"7\"})"));
		assertTrue(unityGot("PT_ThirdNoticer.OnGetMessageSuc({\"callbackName\":\"GetAndroidMsgYear\",\"messageContent\":\"1995\"})"));
	}

	@Test
	public void captureTexture() throws Exception {
		activity = device.launchGame();
		File picture = new File(activity.getCacheDir(), "chosen.png");
		OutputStream out = new FileOutputStream(picture);
		// An 800 by 400 picture, cut down below to 400 by 300 and to 100 by 75.
		Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String savePath = new File(activity.getFilesDir(), "photo/role1.png").getPath();

		// After the save path come the large width and height, then the small width and height.
		activity.captureTexture((byte) 1, "role1", savePath, 400, 300, 100, 75);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, nextStarted(activity)).setup().get();
		LinearLayout buttons = (LinearLayout) ((android.view.ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		// The second button opens the picture chooser.
		buttons.getChildAt(1).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Bitmap big = BitmapFactory.decodeFile(savePath);
		assertEquals(400, big.getWidth());
		assertEquals(300, big.getHeight());
		// The small copy sits beside the large one, with "_small" before ".png".
		Bitmap small = BitmapFactory.decodeFile(savePath.replace(".png", "_small.png"));
		assertEquals(100, small.getWidth());
		assertEquals(75, small.getHeight());
		assertTrue(camera.isFinishing());
	}

	/** The phone information reports the resource version, whatever else the config folder holds. */
	@Test
	public void phoneInfoVersion() throws Exception {
		activity = device.launchGame();
		// A second version file, which must not be reported in place of version8.txt's "2".
		device.write("config/version_cu.txt", "1");
		// Item 1 is the phone information.
		shadowOf(showChooseOptions()).clickOnItem(1);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) info.findViewById(R.id.fixedalertmessage)).getText().toString().contains("资源版本号：2\n"));
	}

	@Test
	public void repairMenu() throws Exception {
		activity = device.launchGame();
		device.write("Logs/DebugLog_1.txt", "Nhật ký thử nghiệm");
		AlertDialog menu = showChooseOptions();
		// The later clicks rely on this order: 0 log, 1 phone information, 2 repair.
		assertEquals(Arrays.asList("Log日志", "手机信息", "问题修复"), Arrays.asList(shadowOf(menu).getItems()));

		shadowOf(menu).clickOnItem(0);
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the text of the log file written above.
		assertEquals("Nhật ký thử nghiệm", ((TextView) log.findViewById(R.id.fixedalertmessage1)).getText().toString());

		shadowOf(showChooseOptions()).clickOnItem(1);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) info.findViewById(R.id.fixedalertmessage)).getText().length() > 0);

		shadowOf(showChooseOptions()).clickOnItem(2);
		AlertDialog repair = ShadowAlertDialog.getLatestAlertDialog();
		repair.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Repair removes the resource folder and then ends the program, which shows as device.exit
		// being set.
		device.runUntil("the repair to end the program", () -> device.exit != null);
		assertFalse(new File(device.resPath, "xuanqu").exists());
	}

	private AlertDialog showChooseOptions() {
		activity.getShowChooseOptions();
		// Advances the main looper clock by 100 ms rather than only running due tasks, so work
		// posted with a short delay also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A player of the stand-in ("demo") signed in on this device, reported to Unity. */
	private void login(int count) throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		// Signs in through the SDK's client before message 1, so the login report follows without
		// the login screen.
		ServerApiClient.getInstance().login("test", "demo", "123abc", r -> reply[0] = r, e -> { });
		device.runUntil("the stand-in's login", () -> reply[0] != null);
		SDKManager.SendUnityMessage(1);
		final Dialog[] tip = new Dialog[1];
		device.runUntil("the tip dialog", () -> (tip[0] = dialogWith(R.id.l5_login_dialog_button)) != null);
		// Needs the "tmsg" text set before the launch, as sdkAccount does.
		assertEquals("Bảo trì lúc 2 giờ sáng.", text(tip[0], R.id.l5_login_dialog_textview));
		tip[0].findViewById(R.id.l5_login_dialog_button).performClick();
		// uid, name, the session token the device check gave, the package
		final String head = "UI_ThirdLogin.OnMessageVietnam(1001&@&demo&@&";
		final String tail = "&@&" + activity.getPackageName() + ")";
		// The length check requires a non-empty token between the name and the package. count is
		// the total for the whole test, so the second login expects 2.
		device.runUntil("the login report", () -> unity().stream()
				.filter(m -> m.startsWith(head) && m.endsWith(tail) && m.length() > head.length() + tail.length()).count() == count);
	}

	@Test
	public void sdkAccount() throws Exception {
		device.set("tmsg", "Bảo trì lúc 2 giờ sáng.");
		activity = device.launchGame();
		login(1);

		sdkManager().setUserInfo("{\"user\":{\"accountid\":\"1001\",\"username\":\"demo\",\"roleid\":\"77\",\"serverid\":\"1\","
				+ "\"servername\":\"S1\",\"rolename\":\"Vũ Công\",\"rolelevel\":\"5\",\"pid\":1,\"paymentstring\":\"pay_1001_77\","
				+ "\"money\":\"0\",\"group\":\"0\",\"viplevel\":\"0\",\"createtime\":\"1700000000\"}}");
		SDKManager.SendUnityMessage(2);
		Intent payment = nextStarted(activity);
		assertEquals("com.valraren.gamesdk.PaymentActivity", payment.getComponent().getClassName());
		// The payment string from setUserInfo, followed by "_" and more.
		assertTrue(payment.getStringExtra("com.valraren.gamesdk.partner.info").startsWith("pay_1001_77_"));

		// PayFace (not opened by this SDK, whose pay has no pay screen) pays through the SDK too.
		PayFace payFace = Robolectric.buildActivity(PayFace.class).setup().get();
		payFace.findViewById(R.id.activity_pay_fivtyButton).performClick();
		assertEquals("5000 Xu", ((TextView) payFace.findViewById(R.id.activity_text)).getText().toString());
		payFace.findViewById(R.id.confirmuinpay).performClick();
		// PayFace's confirm starts the same payment screen, seen from the game activity.
		assertEquals("com.valraren.gamesdk.PaymentActivity", nextStarted(activity).getComponent().getClassName());

		// The Facebook invite Unity asks for through the share call reaches the stand-in's record of
		// invited friends (the stand-in dialog invites one friend; Unity hears of 10 or more).
		new AlterioShareWeiBoInterface().sharePhoto("http://127.0.0.1/a.png", "Mời bạn", "2", "scene_1");
		device.runUntil("the invite stored", () -> invitedFriends("1001").contains("100000000000002"));
		// GameRequestDialog log lines so far; a share with no picture URL must add none.
		int requests = ShadowLog.getLogsForTag("GameRequestDialog").size();
		new AlterioShareWeiBoInterface().sharePhoto(null, "Mời bạn", "2", "scene_2");
		device.idle();
		assertEquals(requests, ShadowLog.getLogsForTag("GameRequestDialog").size());

		SDKManager.SendUnityMessage(3);
		assertEquals("com.valraren.gamesdk.UserInfoActivity", nextStarted(activity).getComponent().getClassName());
		SDKManager.SendUnityMessage(7);
		// Message 7 ends with a "PostId Success" toast.
		device.runUntil("the feed post", () -> "PostId Success".equals(ShadowToast.getTextOfLatestToast()));

		// Change account: signed out at the stand-in, Unity told, the login screen shown.
		SDKManager.SendUnityMessage(6);
		device.runUntil("the logout report", () -> unityGot("MainLogic.OnMessageLogout()"));
		assertEquals("com.valraren.gamesdk.AuthenActivity", nextStarted(activity).getComponent().getClassName());

		// A second full login; its count of 2 includes the first.
		login(2);
		SDKManager.invoke("ExitVTCAccount", "1");
		// equals, not startsWith, so only exact logout messages are counted, across both logouts.
		device.runUntil("the second logout report", () -> unity().stream().filter("MainLogic.OnMessageLogout()"::equals).count() == 2);
	}

	/** The friends the stand-in has on record as invited by the user. */
	private String invitedFriends(String userId) throws Exception {
		// The answer is JSON whose "DataFB" string lists the invited friends.
		return new JSONObject(post(device.url("/api/facebook/friends"), "user_id=" + userId)).getString("DataFB");
	}

	/** A form posted as a page or a request of the client's does; the answer's body. */
	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Writing the body turns the request into a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// "\\A" never matches past the start, so next() returns the whole body. An empty body
		// throws NoSuchElementException.
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.next();
	}

	private boolean loginReported(String userId) {
		// The "&@&" after the id stops "1001" from also matching a longer id such as "10010".
		return unity().stream().anyMatch(m -> m.startsWith("UI_ThirdLogin.OnMessageVietnam(" + userId + "&@&"));
	}

	/**
	 * The web login on a new device (login count 0, so the phone check runs) of an account with a
	 * phone: the page's result reaches the game and the login screen closes.
	 */
	@Test
	public void webLoginOnNewDevice() throws Exception {
		activity = device.launchGame();
		SDKManager.SendUnityMessage(1);
		// no login on this device: the login screen
		device.runUntil("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		AuthenActivity authen = Robolectric.buildActivity(AuthenActivity.class, nextStarted(activity)).setup().get();
		authen.findViewById(R.id.btn_login_channel).performClick();
		device.idle();
		WebView page = authen.findViewById(R.id.wv);
		// the player signs in on the page; its form posts to the result page, whose body text is the answer
		Uri form = Uri.parse(shadowOf(page).getLastLoadedUrl());
		String result = device.url("/api/web/login_result");
		String html = post(result, "api_key=" + URLEncoder.encode(form.getQueryParameter("api_key"), "UTF-8")
				+ "&device_id=" + URLEncoder.encode(form.getQueryParameter("device_id"), "UTF-8") + "&username=demo&password=123abc");
		// Tells the page's client that the result page finished loading, as the WebView would.
		shadowOf(page).getWebViewClient().onPageFinished(page, result);
		Object bridge = shadowOf(page).getJavascriptInterface("HTMLOUT");
		Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
		// The bridge's class need not be public, so the call is made accessible.
		processHtml.setAccessible(true);
		// 6 is the length of "<body>". &amp; is undone last, so "&amp;quot;" becomes "&quot;" and
		// not a quote.
		processHtml.invoke(bridge, html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"))
				.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		device.runUntil("the login report", () -> loginReported("1001"));
		assertTrue(authen.isFinishing());
	}

	/**
	 * The device check's phone step (every USER_INFO_CHECK_INTERVAL-th login of an account with no
	 * phone): the phone screen opens, and as it closes the game hears of the login.
	 */
	@Test
	public void deviceCheckPhoneStep() throws Exception {
		activity = device.launchGame();
		final JSONObject[] reply = new JSONObject[1];
		ServerApiClient.getInstance().loginWithGoogle("test", "g-7", "nophone@example.com", "No Phone", "", r -> reply[0] = r, e -> { });
		device.runUntil("the stand-in's login", () -> reply[0] != null);
		String userId = reply[0].getJSONObject("data").getString("user_id");
		// One short of the interval, so the next login is the interval-th and runs the phone step.
		SdkPreferences.getInstance().setLoginCount(AccountTypeConstants.USER_INFO_CHECK_INTERVAL - 1);
		SDKManager.SendUnityMessage(1);
		device.runUntil("the phone screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent phone = nextStarted(activity);
		assertEquals(UpdatePhoneActivity.class.getName(), phone.getComponent().getClassName());
		// The login report is held back while the phone screen is open.
		assertFalse(loginReported(userId));
		UpdatePhoneActivity screen = Robolectric.buildActivity(UpdatePhoneActivity.class, phone).setup().get();
		// Back closes the screen, which lets the login report through.
		screen.findViewById(R.id.btn_back).performClick();
		device.runUntil("the login report", () -> loginReported(userId));
	}

	@Test
	public void sdkCalls() throws Exception {
		activity = device.launchGame();
		SDKManager manager = sdkManager();
		manager.setUserInfo("{\"user\":{\"accountid\":\"1001\",\"username\":\"demo\",\"roleid\":\"77\",\"serverid\":\"\","
				+ "\"servername\":\"S1\",\"rolename\":\"Vũ Công\",\"rolelevel\":\"5\",\"pid\":1,\"paymentstring\":\"p\","
				+ "\"money\":\"0\",\"group\":\"0\",\"viplevel\":\"0\"}}");
		// The account id is stored as a long under "account".
		assertEquals(1001L, activity.getSharedPreferences("accountid", Context.MODE_PRIVATE).getLong("account", 0));
		// An empty serverid gives 0.
		assertEquals(0, SDKManager.serverid);

		manager.createRoleSuccess("S1");
		manager.upgradeRoleLevel("12");
		assertTrue(analytics("ACHIEVED_LEVEL 12 "));
		manager.clipboardText("MA-QUA-2024");
		device.idle();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("MA-QUA-2024", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("MOBILE", manager.getNetworkType());
		// 4096 × 1,000,000 = 4,096,000,000, past the int range. The L keeps the test's own product
		// from overflowing.
		assertEquals(String.valueOf(4096L * 1000000), manager.getCurrentAvailableMemorySize());
		// The MD5 of "abc" as 32 lower-case hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", manager.getMD5("abc"));
		assertEquals(device.url("/update/"), manager.getResDownloadUrl());
		assertFalse(SDKManager.hasThirdExit());

		// SDKInterfaceImpl's calls, by name through invoke.
		SDKManager.invoke("ThirdOpenNapVang", "http://127.0.0.1/napvang");
		// Each open call starts an activity whose data is the given URL.
		assertEquals(Uri.parse("http://127.0.0.1/napvang"), nextStarted(activity).getData());
		SDKManager.invoke("ThirdOpenFanPage", "http://127.0.0.1/fanpage");
		assertEquals(Uri.parse("http://127.0.0.1/fanpage"), nextStarted(activity).getData());
		SDKManager.invoke("ThirdOpenGroup", "http://127.0.0.1/group");
		assertEquals(Uri.parse("http://127.0.0.1/group"), nextStarted(activity).getData());
		SDKManager.invoke("AnalysisCreateRoleSuccess", "77");
		SDKManager.invoke("AnalysisEndTutorial", "77");
		SDKManager.invoke("AnalysisRoleLevel", "13");
		// Runs posted work before the analytics log is read.
		device.idle();
		// AnalysisCreateRoleSuccess is logged as a tutorial start.
		assertTrue(analytics("TUTORIAL START 77 SUCCESS"));
		assertTrue(analytics("TUTORIAL COMPLETED 77 SUCCESS"));
		assertTrue(analytics("ACHIEVED_LEVEL 13 "));
	}

	/**
	 * Unity's calls with inputs off the usual path: an account id past the int range, no role
	 * creation time, and an overloaded method called with either argument count.
	 */
	@Test
	public void sdkCallInputs() throws Exception {
		activity = device.launchGame();
		sdkManager().setUserInfo("{\"user\":{\"accountid\":\"3000000001\",\"username\":\"demo\",\"roleid\":\"77\",\"serverid\":\"1\","
				+ "\"servername\":\"S1\",\"rolename\":\"Vũ Công\",\"rolelevel\":\"5\",\"pid\":1,\"paymentstring\":\"p\","
				+ "\"money\":\"0\",\"group\":\"0\",\"viplevel\":\"0\"}}");
		// 3000000001 is past Integer.MAX_VALUE (2147483647) and must survive as a long.
		assertEquals(3000000001L, activity.getSharedPreferences("accountid", Context.MODE_PRIVATE).getLong("account", 0));
		// With no createtime, the current time in seconds is used; the 60 s margin allows for a
		// slow run.
		assertTrue(Math.abs(Long.parseLong(SDKManager.createtime) - System.currentTimeMillis() / 1000) < 60);

		// The short overload, with no sizes, leaves "bigWidth" out of the intent.
		SDKManager.invoke("captureTexture", (byte) 1, "role1", "role1.png");
		Intent small = nextStarted(activity);
		assertEquals(CameraActivity.class.getName(), small.getComponent().getClassName());
		assertFalse(small.hasExtra("bigWidth"));
		SDKManager.invoke("captureTexture", (byte) 1, "role1", "role1.png", 400, 300, 100, 75);
		Intent big = nextStarted(activity);
		assertEquals(CameraActivity.class.getName(), big.getComponent().getClassName());
		assertEquals(400, big.getIntExtra("bigWidth", 0));
	}

	private static boolean analytics(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsHelper")) {
			// An exact match: "ACHIEVED_LEVEL 12 " must end in its space.
			if (item.msg.equals(event)) {
				return true;
			}
		}
		return false;
	}

	/** The SDK's update check answered with a dotted version: no update is offered and the game goes on. */
	@Test
	public void sdkUpdateCheckWithADottedVersion() throws Exception {
		device.set("sdk_version", "1.0.2");
		activity = device.launchGame();
		// Waits until the check is logged before asking whether the game still shows.
		device.runUntil("the SDK's update check", () -> ShadowLog.getLogsForTag("GaTracker").stream()
				.anyMatch(item -> item.msg.contains("category=CHECK_UPDATE")));
		assertTrue(device.gameShown());
	}

	@Test
	public void classesByName() throws Exception {
		activity = device.launchGame();

		// The glyph atlas: glyphs are placed and described; a full texture asks Unity to clear it,
		// drops draws until Unity sets the clear flag, and the next draw starts an empty atlas.
		AlterioBitmap.initBitmap(false, "UTF-8", 3, 64, 64, 16);
		AlterioBitmap.drawTexture("Ab".getBytes(StandardCharsets.UTF_8), 16);
		byte[] a = AlterioBitmap.getCharacterInfo('A', 16);
		// A found glyph gives 52 bytes, with bytes 48 and 49 holding the character, low byte
		// first. A 1-byte array means the glyph is not in the atlas.
		assertEquals(52, a.length);
		assertEquals('A', (char) ((a[48] & 0xFF) | (a[49] & 0xFF) << 8));
		// The same character at another size is not found.
		assertEquals(1, AlterioBitmap.getCharacterInfo('A', 20).length);
		assertEquals(1, AlterioBitmap.getCharacterInfo('Z', 16).length);
		// Enough glyphs to fill the texture, which makes it ask Unity to clear.
		AlterioBitmap.drawTexture("CDEFGHIJKLMNOPQRSTUVWXYZcdefghijklmnopqrstuvwxyz0123456789".getBytes(StandardCharsets.UTF_8), 16);
		assertTrue(unityGot("MainGame.OnClearFontTexture(0)"));
		AlterioBitmap.drawTexture("@".getBytes(StandardCharsets.UTF_8), 16);
		// Until setClearFlag is called, draws are dropped, so '@' is still missing.
		assertEquals(1, AlterioBitmap.getCharacterInfo('@', 16).length);
		AlterioBitmap.setClearFlag(2);
		AlterioBitmap.drawTexture("@".getBytes(StandardCharsets.UTF_8), 16);
		assertEquals(52, AlterioBitmap.getCharacterInfo('@', 16).length);
		// The new atlas starts empty, so the 'A' drawn before is gone.
		assertEquals(1, AlterioBitmap.getCharacterInfo('A', 16).length);

		com.alterio.autoupdate.PreferencesUtil.save("music", "off");
		device.idle();
		assertEquals("off", com.alterio.autoupdate.PreferencesUtil.get("music"));
		// Unity saves from its own thread and reads the value straight back.
		Thread unity = new Thread(() -> com.alterio.autoupdate.PreferencesUtil.save("music", "on"));
		unity.start();
		// join makes the read come after the other thread's save.
		unity.join();
		// Read straight after the save with no idle: the value must be visible at once.
		assertEquals("on", com.alterio.autoupdate.PreferencesUtil.get("music"));

		Pelrelin voice = new Pelrelin();
		voice.GotyeaLogin("demo", "voice", "1");
		voice.startTa();
		voice.stopTo();
		voice.quxiaoLuYin();
		voice.startPlay("http://127.0.0.1/voice.amr");
		voice.stopPlay();
		int traces = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Counts calls whose name is followed by one or more dashes and ">". quxiaoLuYin and
			// stopPlay leave no such trace, hence 4.
			if (item.msg.matches("(GotyeaLogin|startTa|stopTo|startPlay)-+>")) {
				traces++;
			}
		}
		assertEquals(4, traces);
	}
}
