package com.alterio.font.common;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class CommonFun {
	/**
	 * 是否是特殊作用的字符（不用画的）
	 */
	static public boolean isUnDrawChar(char value) { 
		switch(value) {
			// Only these five control characters count; other control characters still fall
			// through and return false.
			case '\b':		// 退格
			case '\t':		// 制表符
			case '\n':		// 换行
			case '\f':		// 换页
			case '\r':		// 回车
				return true;			
		}
		return false;
	}

	/**
	 * 获取字符串。
	 * @param buffer 缓冲区。
	 * @param code 编码。
	 * @return 字符串。
	 */
	static public String getString(byte[] buffer, String code) {
		// Returns null only when buffer is null; an unsupported encoding yields an empty string
		// instead, so callers can tell the two apart.
		String value = null;
		
		if(buffer != null) {
			value = "";
			try {
				value = new String(buffer, code);
			} catch (UnsupportedEncodingException e) {
				Log.d("Unity","获取字符串失败." + e.getMessage());
			}			
		}
		
		return value;
	}
}
