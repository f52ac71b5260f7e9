package com.alterio.font.common;

/**
 * A rectangle in texture pixels. Equality is by position and size (xMin, yMin, width, height), so
 * free seats can be found in a HashSet by value.
 */
public class Vert {
	public float xMin;
	public float yMin;
	public float xMax;
	public float yMax;
	public float width;
	public float height;

	public Vert() {
	}

	public Vert(float xMin, float yMin, float width, float height) {
		this.xMin = xMin;
		this.yMin = yMin;
		this.width = width;
		this.height = height;
		// Vert(10, 20, 30, 40) gives xMax 40 and yMax 60.
		this.xMax = xMin + width;
		this.yMax = yMin + height;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Vert)) {
			return false;
		}
		Vert v = (Vert) o;
		// xMax and yMax are left out. They match the compared fields only when set through the
		// four-argument constructor.
		return Float.compare(xMin, v.xMin) == 0 && Float.compare(yMin, v.yMin) == 0
				&& Float.compare(width, v.width) == 0 && Float.compare(height, v.height) == 0;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals; change both together, or HashSet lookups fail.
		int h = Float.floatToIntBits(xMin);
		h = 31 * h + Float.floatToIntBits(yMin);
		h = 31 * h + Float.floatToIntBits(width);
		h = 31 * h + Float.floatToIntBits(height);
		return h;
	}
}
