package com.alterio.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class Utils {

	/**
	 * The fingerprint of the app's signing certificate with the given digest ("MD5", "SHA1"),
	 * as colon-separated upper-case hex; null when it can't be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getCertificateSHA1MD5Fingerprint(Activity activity, String algorithm) {
		try {
			Signature[] signatures = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			// Only the first signature is used. MD5 gives 16 bytes as "AB:CD:..." in 47
			// characters; SHA1 gives 20 bytes in 59.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
