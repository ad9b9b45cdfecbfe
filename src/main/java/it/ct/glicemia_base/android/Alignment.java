/*
 * Nine positions on a 3×3 grid; in each code the tens digit is the row (1 top to 3 bottom) and the
 * units digit is the column (1 left to 3 right). fromCode throws for any other code.
 */
package it.ct.glicemia_base.android;

public enum Alignment {
	TOP_LEFT(11),
	TOP(12),
	TOP_RIGHT(13),
	LEFT(21),
	CENTER(22),
	RIGHT(23),
	BOTTOM_LEFT(31),
	BOTTOM(32),
	BOTTOM_RIGHT(33);
	public static Alignment fromCode(int code) {
		for (Alignment alignment : values()) {
			if (alignment.code == code) {
				return alignment;
			}
		}
		throw new IllegalArgumentException();
	}

	public final int code;

	private Alignment(int code) {
		this.code = code;
	}
}
