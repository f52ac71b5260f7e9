/*
 * Reads and writes string, long and boolean values in a private SharedPreferences file named
 * patch_config, opened through AutoUpdate.activity, which must be set before any call. Each save
 * uses commit, so it blocks until the value is stored. Missing keys read as an empty string, 0, or
 * true.
 */
package com.alterio.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.alterio.autoupdate.AutoUpdate;

public class PreferencesUtil {
	private static final String CONFIG_NAME = "patch_config";
	

	public static void save(String key, String val) {
		SharedPreferences.Editor e = PreferencesUtil.getSP().edit();
		e.putString(key, val);
		e.commit();
	}

	public static String get(String key) {
		return PreferencesUtil.getSP().getString(key, "");
	}

	/**
	 * 获取SP对象
	 */
	private static SharedPreferences getSP() {
		return AutoUpdate.activity.getSharedPreferences(CONFIG_NAME,
				Activity.MODE_PRIVATE);
	}
	
	/**
	 * long的保存
	 */
	public static void saveLong(String key, long number) {
		SharedPreferences.Editor e = PreferencesUtil.getSP().edit();
		e.putLong(key, number);
		e.commit();
	}
	
	/**
	 * long的读取
	 */
	public static long getLong(String key) {
		return PreferencesUtil.getSP().getLong(key, 0);
	}

	/**
	 * boolean的保存
	 */
	public static void saveBoolean(String key, boolean isTrue) {
		SharedPreferences.Editor editor = PreferencesUtil.getSP().edit();
		editor.putBoolean(key, isTrue);
		editor.commit();
	}
	
	/**
	 * boolean的读取，默认为true
	 */
	public static boolean getBoolean(String key) {
		// The default is true, so a flag that was never saved reads as set.
		return PreferencesUtil.getSP().getBoolean(key, true);
	}
}
