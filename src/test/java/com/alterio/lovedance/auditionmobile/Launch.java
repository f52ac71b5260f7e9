package com.alterio.lovedance.auditionmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.lovedance.commonlibrary.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import standin.GameServer;

/**
 * README's start command, not a test of the suite (its name is outside Surefire's default
 * includes): starts the stand-in server on 18080, launches MainActivity under Robolectric and runs
 * the main looper as a device would until the game view (the UnityPlayer) shows. It prints what
 * each screen shows and the resource folder's files when they change, answers the resource download
 * box yes, and prints each message sent to Unity.
 *
 *     mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private String lastScreen = "";
	private int unityLogs = 0;
	private String lastFiles = "";

	@Test
	public void start() throws Exception {
		GameServer.start(GameServer.DEFAULT_PORT);
		try {
			MainActivityTest.device();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
			Activity activity = controller.get();
			printUnity();
			printScreen(activity);
			printFiles();
			controller.start().postCreate(null).resume().visible();
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				printUnity();
				printScreen(activity);
				printFiles();
				Button yes = MainActivityTest.boxYes();
				if (yes != null) {
					if (!yes.getText().toString().equals(activity.getString(R.string.ddl_confirm))) {
						throw new AssertionError("the start stopped at a box");
					}
					System.out.println("[start] answer: " + yes.getText());
					yes.performClick();
				}
				if (MainActivityTest.content(activity) instanceof UnityPlayer) {
					System.out.println("[start] the game view shows");
					return;
				}
				Thread.sleep(20);
			}
			throw new AssertionError("the game view did not show within 60 s");
		} finally {
			GameServer.stop();
		}
	}

	/** The UnityPlayer stand-in's log: what is sent to Unity. */
	private void printUnity() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		for (; unityLogs < logs.size(); unityLogs++) {
			String msg = logs.get(unityLogs).msg;
			if (msg.startsWith("UnitySendMessage") || msg.startsWith("UnityPlayer.")) {
				System.out.println("[unity] " + msg);
			}
		}
	}

	/** The resource folder's files, and the resource version recorded, when they change. */
	private void printFiles() throws IOException {
		File base = new File(AutoUpdate.getSDPath() + "/xuanqu/lwts");
		if (!base.isDirectory()) {
			return;
		}
		List<String> files = new ArrayList<String>();
		try (Stream<Path> walk = Files.walk(base.toPath())) {
			walk.filter(Files::isRegularFile).forEach(f -> files.add(base.toPath().relativize(f).toString()));
		}
		Collections.sort(files);
		File version = new File(base, "config/version8.txt");
		String state = String.join(" ", files)
				+ (version.exists() ? "\n  resource version: " + new String(Files.readAllBytes(version.toPath()), "UTF-8").trim() : "");
		if (!state.equals(lastFiles)) {
			lastFiles = state;
			System.out.println("[files] " + state);
		}
	}

	private void printScreen(Activity activity) {
		List<String> texts = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), texts);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				texts.add("[dialog]");
				texts(d.getWindow().getDecorView(), texts);
			}
		}
		String screen = String.join("\n  ", texts);
		if (!screen.equals(lastScreen)) {
			lastScreen = screen;
			System.out.println("[screen]\n  " + screen);
		}
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof UnityPlayer) {
			out.add("[game view: UnityPlayer]");
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), out);
			}
		}
	}
}
