package com.alterio.font.common;

/**
 * A glyph's rectangle in texture coordinates (0..1).
 */
public class UV {
	public float xMin;
	public float yMin;
	public float xMax;
	public float yMax;
	/**
	 * width and height are set separately, not derived from xMin and xMax.
	 */
	public float width;
	public float height;
}
