package com.valraren.gamesdk.helper;

import android.content.Context;
import android.util.Log;

/**
 * A Logger that allows easy configuration of log status.
 */
public class ConfigurableLogger {

	private boolean enabled = false;

	/**
	 * The enabled flag is read once at construction, so a later setLogEnabled call has no effect
	 * on loggers that already exist.
	 */
	public ConfigurableLogger(Context context) {
		enabled = SdkPreferences.getInstance().init(context).isLogEnabled();
	}

	/**
	 * Sends a {@link Log#DEBUG} if logging has been enabled.
	 * 
	 * @param tag Tag for the message.
	 * @param msg The message to be sent.
	 */
	public void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Sends a {@link Log#INFO} if logging has been enabled.
	 * 
	 * @param tag Tag for the message.
	 * @param msg The message to be sent.
	 */
	public void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Sends a {@link Log#ERROR} if logging has been enabled.
	 * 
	 * @param tag Tag for the message.
	 * @param msg The message to be sent.
	 */
	public void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

}
