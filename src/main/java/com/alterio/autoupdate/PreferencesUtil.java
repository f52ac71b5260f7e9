/*
 * Stores and reads string values in the app-private "game_config" preferences of
 * AutoUpdate.activity, for callers marked with CalledByU3D. Both methods hold the class lock. save
 * uses commit, so the value is written before it returns. get returns "" for a missing key.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alterio.common.annotations.CalledByU3D;

public class PreferencesUtil {
	private static final String CONFIG_NAME = "game_config";

	@CalledByU3D	
	public static void save(final String key, final String val){
		// 加同步锁防止遇上Java多线程操作高并发情况
		synchronized (PreferencesUtil.class) {
			SharedPreferences.Editor editor = getSP().edit();
			editor.putString(key, val);
			editor.commit();
			Log.e("Unity", "PreferencesUtil::endSave::key:" +key + "  val:" + val);
		}
	}
	
	@CalledByU3D
	public static String get(String key){
		// 加同步锁防止遇上Java多线程操作高并发情况
		synchronized (PreferencesUtil.class) {
			SharedPreferences sp = getSP();
			String val = sp.getString(key, "");
			Log.e("Unity", "PreferencesUtil::endGet::key:" +key + " val:" + val);
			return val;
		}
	}
	
	private static SharedPreferences getSP(){
		return AutoUpdate.activity.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}
}
