package com.alterio.font.common;

/**
 * A glyph placed in the font texture, as handed to Unity by AlterioBitmap.getCharacterInfo.
 */
public class CharacterInfo {
	/** Baseline point where the glyph was drawn (right edge, baseline). */
	public float drawX;
	public float drawY;
	public float width;
	public float height;
	public Vert vert;
	public UV uv;
	public char symbol;
	public int index;
	public int size;

	/**
	 * Convert.BUFFER_SIZE (52) little-endian bytes:
	 * 0 vert xMin, yMin, xMax, yMax (4 floats); 16 uv xMin, yMin, xMax, yMax (4 floats);
	 * 32 index (int); 36 size (int); 40 width, height (floats); 48 symbol (char, 2 bytes, then 2 zero bytes).
	 */
	public byte[] getBytes() {
		// drawX and drawY are not serialised.
		byte[] buffer = new byte[Convert.BUFFER_SIZE];
		int pos = 0;
		// A missing vert or uv is written as zeros, so the buffer always has the full layout.
		Vert v = vert != null ? vert : new Vert();
		UV u = uv != null ? uv : new UV();
		pos = put(buffer, pos, Convert.getBytes(v.xMin));
		pos = put(buffer, pos, Convert.getBytes(v.yMin));
		pos = put(buffer, pos, Convert.getBytes(v.xMax));
		pos = put(buffer, pos, Convert.getBytes(v.yMax));
		pos = put(buffer, pos, Convert.getBytes(u.xMin));
		pos = put(buffer, pos, Convert.getBytes(u.yMin));
		pos = put(buffer, pos, Convert.getBytes(u.xMax));
		pos = put(buffer, pos, Convert.getBytes(u.yMax));
		pos = put(buffer, pos, Convert.getBytes(index));
		pos = put(buffer, pos, Convert.getBytes(size));
		pos = put(buffer, pos, Convert.getBytes(width));
		pos = put(buffer, pos, Convert.getBytes(height));
		// symbol is the last field, so the next offset is not kept.
		put(buffer, pos, Convert.getBytes(symbol));
		return buffer;
	}

	private static int put(byte[] buffer, int pos, byte[] value) {
		// Throws IndexOutOfBoundsException if a field would run past BUFFER_SIZE, so a new field
		// means enlarging it.
		System.arraycopy(value, 0, buffer, pos, value.length);
		return pos + value.length;
	}
}
