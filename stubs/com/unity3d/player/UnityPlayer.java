// Stand-in for the Unity 4 player (com.unity3d.player.UnityPlayer from Unity's classes.jar) that the
// shell hosts. It draws nothing and runs no game: it is an empty FrameLayout with the members the shell
// calls, and it logs every UnitySendMessage (tag "Unity") so a run shows what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		// currentActivity stays unset here; Unity's constructor sets it when given an activity.
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i("Unity", "UnityPlayer.init gles_mode=" + glesMode);
	}

	public void quit() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean injectEvent(KeyEvent event) {
		return false;
	}

	public boolean injectEvent(MotionEvent event) {
		return false;
	}
}
