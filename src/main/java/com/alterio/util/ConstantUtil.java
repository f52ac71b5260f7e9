/*
 * Loads two properties files from the app's assets and serves typed lookups from them; the file
 * names come from the platform_code entry of the application's manifest meta-data. init must run
 * first; until it has run, or after it fails, lookups return null, and the int, float and double
 * getters then throw while parsing. The platform file is searched before the common file, so a key
 * found in both takes the platform value. Each value is decoded again from ISO-8859-1 bytes as
 * UTF-8.
 */
package com.alterio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class ConstantUtil {
	/** key为platform_code,通过此key可以获取到不同的配置文件的消息 **/
	private static String platform_code = "platform_code";

	/** 配置文件 **/
	private static Bundle metaInfo = null;
	/** 具体的配置 **/
	private static Properties props = null;
	/** 公共配置 **/
	private static Properties commonProps = null;

	/**
	 * 初始化读取xml||properties文件
	 */
	public static void init(Context context) {
		try {
			ApplicationInfo app = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			metaInfo = app.metaData;

			props = new Properties();
			commonProps = new Properties();
			// If the meta-data lacks platform_code, getString returns null and the file name
			// becomes null_settingInfo.properties.
			props.load(context.getAssets().open(
					metaInfo.getString(platform_code) + "_settingInfo.properties"));
			commonProps.load(context.getAssets().open(
					metaInfo.getString(platform_code) + "_common.properties"));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Unity", "androidManifest.xml读取失败");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e("Unity", metaInfo.getString(platform_code)
					+ "的properties文件未找到");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Unity", metaInfo.getString(platform_code)
					+ "的properties文件读取失败");
			e.printStackTrace();
		}
	}

	/****************************************************************
	 * 
	 * 读取String类型common值
	 * 
	 * Parameters:
	 * 
	 * key 键
	 * 
	 * 
	 **************************************************************/
	public static String getStringValue(String key) {
		return getValue(key);
	}

	/****************************************************************
	 * 
	 * 读取String类型common值
	 * 
	 * Parameters: key 键 ext 扩展字符串格式数组
	 * 
	 * 
	 **************************************************************/
	public static String getStringValue(String key, String... ext) {
		return getValue(key, ext);
	}

	/****************************************************************
	 * 
	 * 读取int类型common值
	 * 
	 * Parameters: key 键
	 * 
	 * 
	 **************************************************************/
	public static int getIntValue(String key) {
		// Throws NumberFormatException when the key is missing or the text is not a whole number.
		return Integer.parseInt(getValue(key));
	}

	/****************************************************************
	 * 
	 * 读取int类型common值
	 * 
	 * Parameters: key 键 ext 扩展字符串格式数组
	 * 
	 * 
	 **************************************************************/
	public static int getIntValue(String key, String... ext) {
		// The stored value is used as a format template; for example, "%d0" with ext "5" fails
		// because %d needs a number, so pass digits through %s instead.
		return Integer.parseInt(getValue(key, ext));
	}

	/****************************************************************
	 * 
	 * 读取float类型common值
	 * 
	 * Parameters: key 键
	 * 
	 * 
	 **************************************************************/
	public static float getFloatValue(String key) {
		return Float.parseFloat(getValue(key));
	}

	/****************************************************************
	 * 
	 * 读取float类型common值
	 * 
	 * Parameters: key 键 ext 扩展字符串格式数组
	 * 
	 * 
	 **************************************************************/
	public static float getFloatValue(String key, String... ext) {
		return Float.parseFloat(getValue(key, ext));
	}

	/****************************************************************
	 * 
	 * 读取double类型common值
	 * 
	 * Parameters: key 键
	 * 
	 * 
	 **************************************************************/
	public static double getDoubleValue(String key) {
		return Double.parseDouble(getValue(key));
	}

	/****************************************************************
	 * 
	 * 读取double类型common值
	 * 
	 * Parameters: key 键 ext 扩展字符串格式数组
	 * 
	 * 
	 **************************************************************/
	public static double getDoubleValue(String key, String... ext) {
		return Double.parseDouble(getValue(key, ext));
	}

	/**
	 * 获取数据
	 */
	private static String getValue(String key) {
		String val = null;
		if (props != null && commonProps != null && key != null) {
			// Properties.load reads bytes as ISO-8859-1, so this round trip restores UTF-8 text
			// from the file; for example, the two UTF-8 bytes of é load as two characters and come
			// back as one.
			if (props.containsKey(key)) {
				val = props.getProperty(key);
				try {
					val = new String(val.getBytes("ISO8859_1"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e("Unity", "key->" + key + "----val->"
							+ val + "转码失败");
					e.printStackTrace();
				}
			} else if (commonProps.containsKey(key)) {
				val = commonProps.getProperty(key);
				try {
					val = new String(val.getBytes("ISO8859_1"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e("Unity", "key->" + key + "----val->"
							+ val + "转码失败");
					e.printStackTrace();
				}
			} else {
				// A key found in neither file is logged, and null is returned.
				Log.e("Unity", "不含有key->" + key);
			}
		}
		return val;
	}

	/**
	 * 获取字符串
	 */
	private static String getValue(String key, String... ext) {
		// The cast passes ext as the varargs array and not as one argument; for example, value
		// %s_%s with "a" and "b" gives a_b. A missing key gives a null template, and String.format
		// then throws.
		return String.format(getValue(key), (Object[]) ext);
	}
}
