package com.alterio.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class CommonUtils {

	public static boolean isEmpty(String str) {
		// Whitespace-only text counts as not empty.
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isEmpty(List<String> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isNotEmpty(List<String> list) {
		return !isEmpty(list);
	}

	public static boolean isEmpty(String[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNotEmpty(String[] array) {
		return !isEmpty(array);
	}

	/**
	 * "WIFI" or "MOBILE" for the active connection, "" when there is none.
	 */
	public static String getNetworkType(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		// Any connected type other than Wi-Fi, ethernet included, reports "MOBILE".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}

	/**
	 * MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			// A null text throws NullPointerException. The output format matches
			// MD5Util.getFileMD5String.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so neither is expected.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
