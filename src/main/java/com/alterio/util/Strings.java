package com.alterio.util;

import android.webkit.CookieManager;

import com.alterio.autoupdate.AutoUpdate;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * String helper class
 * 
 */
public class Strings {
	/**
	 * @param resId
	 *            The resource identifier
	 * @return The string value associated with a particular resource ID
	 */
	public static String getString(int resId) {
		return AutoUpdate.activity.getResources().getString(resId);
	}

	/**
	 * @param resId
	 *            The resource identifier of the String resource
	 * @param args
	 *            The a list of arguments that will be bind to String resource
	 *            with format string
	 * @return formated string
	 */
	public static String format(int resId, Object... args) {
		return String.format(getString(resId), args);
	}

	/**
	 * @param stringURL
	 *            The link of web page
	 * @return content of url with UTF-8 encoding
	 */
	public static String stringWithContentsOfURL(String stringURL) {
		return stringWithContentsOfURL(stringURL, "utf-8", null);
	}
	
	/**
	 * @param url
	 *            The link of web page
	 * @return content of url with encoding argument
	 */
	@SuppressWarnings("deprecation")
	public static String stringWithContentsOfURL(String url, String encode) {
		return stringWithContentsOfURL( url, encode, null);
	}
	
	@SuppressWarnings("deprecation")
	public static String stringWithContentsOfURL(String url, String encode, String cookieSetUrl) {
		String result = null;
		HttpGet getMethod = new HttpGet(url);
		
		// A cookie header is added only when a cookie URL is given; its cookies come from the
		// WebView cookie store.
		if(cookieSetUrl != null && !"".equals(cookieSetUrl)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			getMethod.setHeader("Cookie", cookieManager.getCookie(cookieSetUrl));		
		}
		
		HttpClient hc = new DefaultHttpClient();
		try {
			HttpResponse response = hc.execute(getMethod);
			// Returns null on any network or protocol error.
			result = EntityUtils.toString(response.getEntity(), encode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 文件大小单位转换
	 */
	public static String getUnitFileSize(long fileSize) {
		// Zero and negative sizes both read as "0 B".
		if (fileSize <= 0)
			return "0 B";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Picks the unit by powers of 1024: 1536 gives group 1 and "1.5 KB".
		int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(fileSize
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	@SuppressWarnings("deprecation")
	public static String stringWithContentsOfURLOfHttps(String url, String encode, String cookieSetUrl) {
		String result = null;
		HttpGet getMethod = new HttpGet(url);
		
		if(cookieSetUrl != null && !"".equals(cookieSetUrl)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			getMethod.setHeader("Cookie", cookieManager.getCookie(cookieSetUrl));		
		}
		
		// Same as the plain version, but uses the shared client from HttpClientHelper instead of a
		// new DefaultHttpClient.
		HttpClient httpClient = HttpClientHelper.getHttpClient();
		try {
			HttpResponse response = httpClient.execute(getMethod);
			result = EntityUtils.toString(response.getEntity(), encode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String dateToString(Date date, String pattern) {
		// Returns null if either argument is null; an invalid pattern still throws.
		if(date != null && pattern != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.format(date);
		}
		return null;
	}
}
