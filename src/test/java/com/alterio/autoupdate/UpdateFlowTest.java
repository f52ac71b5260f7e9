package com.alterio.autoupdate;

import static com.alterio.autoupdate.ShellDevice.dialogWith;
import static com.alterio.autoupdate.ShellDevice.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.alterio.lovedance.auditionmobile.MainActivity;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.Strings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.GameServer;

/**
 * The shell's resource update, from the launcher against the stand-in's update site: the job, then
 * the server gates and download branches it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateFlowTest {

	private ShellDevice device;

	@Before
	public void setUp() throws Exception {
		device = new ShellDevice();
	}

	@After
	public void tearDown() {
		device.close();
	}

	private Dialog waitForBox(String what) throws Exception {
		final Dialog[] box = new Dialog[1];
		device.runUntil(what, () -> (box[0] = dialogWith(R.id.alertyes)) != null);
		return box[0];
	}

	@Test
	public void resourceUpdateFromLauncher() throws Exception {
		byte[] zip1 = device.fetch("1.zip");
		byte[] zip2 = device.fetch("2.zip");
		MainActivity activity = device.launch();
		Dialog confirm = waitForBox("the confirm box");
		assertEquals(activity.getString(R.string.ddl_new_res_why, Strings.getUnitFileSize(zip1.length + zip2.length)),
				text(confirm, R.id.alertstrMessage));

		// The splash: the document's pictures join the bundled page, its notice and the app version
		// are in the notice panel, and its tips rotate every 5 s.
		final Dialog splash = dialogWith(R.id.myhsv);
		device.runUntil("the splash pictures", () -> ((LinearLayout) splash.findViewById(R.id.container)).getChildCount() == 3);
		assertArrayEquals(device.fetch("splash/pic2.png"), Files.readAllBytes(device.file("splash/pic2.png").toPath()));
		assertEquals("Chào mừng bạn đến với máy chủ thử nghiệm.", text(splash, R.id.tv_gx_content));
		assertEquals("1.0", text(splash, R.id.tv_gx_version));
		splash.findViewById(R.id.iv_gx_notice_btn).performClick();
		assertTrue(splash.findViewById(R.id.ll_gx_page).isShown());
		TextSwitcher tips = (TextSwitcher) splash.findViewById(R.id.ts_tip);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(holds(tips, "Mẹo: đăng nhập mỗi ngày để nhận quà."));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(holds(tips, "Mẹo: kết nối Wi-Fi để tải nhanh hơn."));

		// Yes: 1.zip then 2.zip (each zip's config/version.txt sets the version, so only this
		// order ends at 2), unzipped, the zips removed, the version recorded, the game started.
		confirm.findViewById(R.id.alertyes).performClick();
		device.runUntil("the game view", device::gameShown);
		assertEquals("2", device.read("config/version8.txt"));
		assertTrue(device.file("res/standin_1.txt").exists());
		assertTrue(device.file("res/standin_2.txt").exists());
		assertFalse(device.file("config/1.zip").exists());
		assertFalse(device.file("config/2.zip").exists());
		assertFalse(splash.isShowing());
		// Closed, the splash's loops stop: its tips no longer rotate.
		String tip = ((TextView) tips.getCurrentView()).getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(tip, ((TextView) tips.getCurrentView()).getText().toString());
	}

	/** Whether one of the switcher's two text views holds the text. */
	private static boolean holds(TextSwitcher switcher, String text) {
		return text.equals(((TextView) switcher.getChildAt(0)).getText().toString())
				|| text.equals(((TextView) switcher.getChildAt(1)).getText().toString());
	}

	@Test
	public void serverGates() throws Exception {
		// Maintenance: the box shows strmaintain and its only button ends the program; the server
		// list Unity reads carries the maintenance state.
		device.set("ismaintain", "1");
		MainActivity activity = device.launch();
		Dialog box = waitForBox("the maintenance box");
		assertEquals("Máy chủ đang bảo trì, vui lòng quay lại sau.", text(box, R.id.alertstrMessage));
		assertFalse(ShellDevice.shown(box, R.id.alertno));
		JSONObject server = new JSONObject(activity.getServers()).getJSONArray("servers").getJSONObject(0);
		assertEquals("1", server.getString("state"));
		assertEquals("Máy chủ đang bảo trì, vui lòng quay lại sau.", server.getString("str"));
		device.click(box.findViewById(R.id.alertyes));
		assertEquals(Integer.valueOf(0), device.exit);

		// A closed server (isopen not 1): after the update check, stropen instead of the game.
		device.set("ismaintain", "0");
		device.set("isopen", "0");
		device.write("config/version8.txt", "2");
		device.launch();
		box = waitForBox("the closed-server box");
		assertEquals("Máy chủ chưa mở, vui lòng quay lại sau.", text(box, R.id.alertstrMessage));
		assertFalse(device.gameShown());
	}

	@Test
	public void downloadBranches() throws Exception {
		byte[] zip2 = device.fetch("2.zip");
		// A wrong MD5 for 2.zip: 1.zip is in, 2.zip is removed and the error box offers a retry.
		device.set("md5res2", "00000000000000000000000000000000");
		MainActivity activity = device.launch();
		waitForBox("the confirm box").findViewById(R.id.alertyes).performClick();
		final String downError = activity.getString(R.string.ddl_down_error);
		device.runUntil("the error box", () -> {
			Dialog d = dialogWith(R.id.alertyes);
			return d != null && downError.equals(text(d, R.id.alertstrMessage));
		});
		Dialog error = dialogWith(R.id.alertyes);
		assertEquals(activity.getString(R.string.ddl_retry), text(error, R.id.alertyes));
		assertEquals("1", device.read("config/version8.txt"));
		assertFalse(device.file("config/2.zip").exists());
		assertFalse(device.gameShown());

		// A cut left the first half of 2.zip: the next start asks only for the rest, fetches it with a
		// byte range (a whole body appended would fail the MD5), and ends at version 2.
		GameServer.UPDATE_SETTINGS.remove("md5res2");
		int half = zip2.length / 2;
		device.write("config/2.zip", Arrays.copyOf(zip2, half));
		activity = device.launch();
		Dialog confirm = waitForBox("the confirm box");
		assertEquals(activity.getString(R.string.ddl_new_res_why, Strings.getUnitFileSize(zip2.length - half)),
				text(confirm, R.id.alertstrMessage));
		confirm.findViewById(R.id.alertyes).performClick();
		device.runUntil("the game view", device::gameShown);
		assertEquals("2", device.read("config/version8.txt"));
		assertTrue(device.file("res/standin_2.txt").exists());
	}

	@Test
	public void unityChangeClearsResources() throws Exception {
		// A device without the Unity version file, under a base folder whose name holds a space:
		// its res folder is removed before the update is offered again from version 0.
		device.set("dirbase", "/xuan qu/lwts/");
		File base = new File(device.resPath, "xuan qu/lwts");
		assertTrue(new File(base, "config").mkdirs() && new File(base, "res").mkdirs());
		Files.write(new File(base, "config/isFirst11.txt").toPath(), "true".getBytes());
		Files.write(new File(base, "res/standin_1.txt").toPath(), "1".getBytes());
		device.launch();
		waitForBox("the confirm box");
		assertFalse(new File(base, "res").exists());
	}

	@Test
	public void serverWithoutByteRanges() throws Exception {
		// A resource server that answers every request with the whole 2.zip (200), byte range or not;
		// while cut is set, the next request with a range gets half the body, then the connection drops.
		final byte[] zip2 = device.fetch("2.zip");
		final AtomicBoolean cut = new AtomicBoolean();
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					boolean ranged = false;
					for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
						ranged |= line.toLowerCase().startsWith("range:");
					}
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + zip2.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(zip2, 0, ranged && cut.getAndSet(false) ? zip2.length / 2 : zip2.length);
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		try {
			device.set("resurl", "http://127.0.0.1:" + server.getLocalPort() + "/");
			// Half of 2.zip on disk: the whole body that comes back replaces it.
			device.write("config/version8.txt", "1");
			device.write("config/2.zip", Arrays.copyOf(zip2, zip2.length / 2));
			device.launch();
			waitForBox("the confirm box").findViewById(R.id.alertyes).performClick();
			device.runUntil("the game view", device::gameShown);
			assertEquals("2", device.read("config/version8.txt"));

			// The body cut off midway: after the loader's 30 s network watch, its box offers a retry,
			// which finishes the download.
			device.write("config/version8.txt", "1");
			cut.set(true);
			device.launch();
			waitForBox("the confirm box").findViewById(R.id.alertyes).performClick();
			long end = System.currentTimeMillis() + 45000;
			Dialog box;
			while ((box = dialogWith(R.id.alertyes)) == null) {
				assertTrue("waited 45 s for the network box", System.currentTimeMillis() < end);
				device.idle();
				Thread.sleep(10);
			}
			assertFalse(cut.get());
			assertEquals(device.activity.getString(R.string.ddl_retry), text(box, R.id.alertyes));
			device.click(box.findViewById(R.id.alertyes));
			device.runUntil("the game view", device::gameShown);
			assertEquals("2", device.read("config/version8.txt"));
			assertTrue(device.file("res/standin_2.txt").exists());
		} finally {
			server.close();
		}
	}

	@Test
	public void newerApkGoesToInstaller() throws Exception {
		// As the platform does for the manifest's targetSdkVersion (24 and up): a file:// Uri handed
		// to another app throws.
		StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
		try {
			byte[] apk = device.fetch("game.apk");
			device.set("apkver", "2");
			device.write("config/version8.txt", "2");
			MainActivity activity = device.launch();
			Dialog confirm = waitForBox("the confirm box");
			assertEquals(activity.getString(R.string.ddl_new_res_why, Strings.getUnitFileSize(apk.length)),
					text(confirm, R.id.alertstrMessage));
			confirm.findViewById(R.id.alertyes).performClick();
			device.runUntil("the hand-over to the installer", () -> device.exit != null);

			Intent install = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			assertArrayEquals(apk, Files.readAllBytes(device.file("config/game.apk").toPath()));
			assertArrayEquals(apk, ShellDevice.readAll(activity.getContentResolver().openInputStream(install.getData())));
			assertEquals(device.file("config/game.apk").getPath(), device.read("config/apktemp.txt"));
			assertTrue(activity.isFinishing());
			assertFalse(device.gameShown());
		} finally {
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
	}
}
