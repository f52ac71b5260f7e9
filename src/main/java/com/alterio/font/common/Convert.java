package com.alterio.font.common;

public class Convert {
	/**
	 * 默认缓存大小。
	 */
	public static final byte BUFFER_SIZE = 32 + 4 + 4 + 8 + 4;
	
	/**
	 * 获取字节数组。
	 * @param value 值。
	 * @return 字节数组。
	 */
	static public byte[] getBytes(int value) {
		// Little-endian order, low byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
		byte[] buffer = new byte[] { (byte) (value & 0xFF),
	            					 (byte) ((value >> 8) & 0xFF),
	            					 (byte) ((value >> 16) & 0xFF),
	            					 (byte) ((value >> 24) & 0xFF) };		
	return buffer;
	}

	/**
	 * 获取字节数组。
	 * @param value 值。
	 * @return 字节数组。
	 */
	static public byte[] getBytes(float value) {
		// Raw IEEE 754 bits, so 1.0f is written as 0x3F800000 in the same little-endian order.
		int intBits = Float.floatToIntBits(value);
		return getBytes(intBits);
	}
	
	/**
	 * 获取字节数组。
	 * @param value 值。
	 * @return 字节数组。
	 */
	static public byte[] getBytes(char value) {
		// A char is 16 bits, so two bytes, low byte first.
		byte[] buffer = new byte[] { (byte) (value & 0xFF),
            					 	 (byte) ((value >> 8) & 0xFF)};
		return buffer;
	}
}
