package com.alterio.lovedance.auditionmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ShellDevice;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.Strings;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.util.SdkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.GameServer;

/**
 * The launcher's start against the stand-in server (port 18080, the verUrl of the settings): a
 * first start copies the resource zip bundled in the assets (version 1), then downloads 2.zip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * Runs the launcher's first start against GameServer on its fixed port; the server is stopped
	 * in the finally block even when an assertion fails.
	 */
	@Test
	public void firstStartCopiesBundledResourcesThenDownloads() throws Exception {
		GameServer.start(GameServer.DEFAULT_PORT);
		try {
			Application app = device();
			// 2.zip is fetched first only so that its size can be formatted into the expected
			// confirm message.
			byte[] zip2 = ShellDevice.readAll(new URL("http://127.0.0.1:18080/update/2.zip").openStream());
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			File base = new File(AutoUpdate.getSDPath() + "/xuanqu/lwts");
			boolean asked = false;
			// Bounds the whole start to 30 seconds, so a start that stalls fails the assertions
			// below instead of hanging the run.
			long end = System.currentTimeMillis() + 30000;
			// The start is over once the content view's first child is the UnityPlayer.
			while (!(content(activity) instanceof UnityPlayer) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Button yes = boxYes();
				if (yes != null) {
					// the only box on the way: the download of the version after the bundled one
					assertEquals(activity.getString(R.string.ddl_confirm), yes.getText().toString());
					assertEquals(activity.getString(R.string.ddl_new_res_why, Strings.getUnitFileSize(zip2.length)),
							((TextView) yes.getRootView().findViewById(R.id.alertstrMessage)).getText().toString());
					// When the box shows, the bundled version 1 must already be copied and
					// recorded; the download has not begun.
					assertTrue(new File(base, "res/standin_1.txt").exists());
					assertEquals("1", read(new File(base, "config/version8.txt")));
					asked = true;
					yes.performClick();
				}
				// Gives the launcher's background threads time to work between looper idles.
				Thread.sleep(20);
			}
			assertTrue(content(activity) instanceof UnityPlayer);
			assertTrue(asked);
			// The first-start marker must exist afterwards, or the next launch would copy the
			// bundled zip again.
			assertTrue(new File(base, "config/isFirst11.txt").exists());
			assertTrue(new File(base, "res/standin_2.txt").exists());
			assertEquals("2", read(new File(base, "config/version8.txt")));
			// the SDK fetched its config on the way and cached it
			assertNotNull(SdkHelper.readEncryptedFromFolder(app.getPackageName(), "config.sdk"));
		} finally {
			GameServer.stop();
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void firstStartCopyFailureOffersRetry() throws Exception {
		// A file left where the copy's res folder goes: the copy fails with a retry box, not
		// silently.
		ShellDevice device = new ShellDevice();
		try {
			// Removing the marker makes the launch a first start; the assert fails the test if the
			// file was not there.
			assertTrue(device.file("config/isFirst11.txt").delete());
			device.write("res", "");
			Activity activity = device.launch();
			String failed = activity.getString(R.string.ddl_extract_failed);
			device.runUntil("the error box", () -> {
				Dialog box = ShellDevice.dialogWith(R.id.alertyes);
				return box != null && failed.equals(ShellDevice.text(box, R.id.alertstrMessage));
			});
			// The box's yes button offers a retry, and the game stays hidden.
			assertEquals(activity.getString(R.string.ddl_retry), ShellDevice.text(ShellDevice.dialogWith(R.id.alertyes), R.id.alertyes));
			assertFalse(device.gameShown());
		} finally {
			device.close();
		}
	}

	@Test
	public void offlineStartShowsNetworkBox() {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The offline box is the latest dialog; the game view must not have been set.
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		assertEquals(activity.getString(R.string.ddl_net_prompt),
				((TextView) box.findViewById(R.id.alertstrMessage)).getText().toString());
		assertEquals(activity.getString(R.string.ddl_setting), ((Button) box.findViewById(R.id.alertyes)).getText().toString());
		assertFalse(content(activity) instanceof UnityPlayer);
	}

	/**
	 * A device with storage permission granted, its storage mounted, 4 GB free and 1 GB of free
	 * memory (the host's StatFs and memory info read 0).
	 */
	static Application device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState("mounted");
		// 1 << 20 blocks of Robolectric's default 4096 bytes gives 4 GB total, free and available.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 1L << 30 bytes is 1 GB of free memory.
		memory.availMem = 1L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		return app;
	}

	/**
	 * Returns the first child of the content frame, which is what setContentView put there, or
	 * null if nothing is set yet.
	 */
	static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The yes button of a showing box (the shell's AlertDialog), if any. */
	static Button boxYes() {
		// Returns only a yes button that is showing in a showing dialog; dismissed dialogs stay in
		// getShownDialogs.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				Button yes = d.findViewById(R.id.alertyes);
				if (yes != null && yes.isShown()) {
					return yes;
				}
			}
		}
		return null;
	}
}
