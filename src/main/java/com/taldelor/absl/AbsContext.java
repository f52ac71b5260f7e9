/*
 * Exposes the Android context services the code uses: the Context itself, named SharedPreferences,
 * the package name and a ContentResolver.
 */
package com.taldelor.absl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

public interface AbsContext {
	public Context getContext();
	public SharedPreferences getSharedPreferences(String name, int mode);
	public String getPackageName();
	public ContentResolver getContentResolver();
}
