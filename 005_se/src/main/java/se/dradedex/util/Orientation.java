package se.dradedex.util;

/**
 * The eight EXIF orientations. Each is described as a turn of the stored image by a multiple of 90
 * degrees followed, for the flipped ones, by a mirroring left to right.
 */
public enum Orientation {
	normal(1, 0, false),
	flipHorizontal(2, 0, true),
	rotate180(3, 180, false),
	flipVertical(4, 180, true),
	transpose(5, 270, true),
	rotate90(6, 270, false),
	transverse(7, 90, true),
	rotate270(8, 90, false);

	private final int value;
	private final int angle;
	private final boolean flipped;

	private Orientation(int value, int angle, boolean flipped) {
		this.value = value;
		this.angle = angle;
		this.flipped = flipped;
	}

	/**
	 * The orientation of an EXIF orientation value; values outside 1 to 8 give normal.
	 */
	public static Orientation of(int value) {
		for (Orientation o : values()) {
			if (o.value == value) {
				return o;
			}
		}
		return normal;
	}

	/**
	 * The EXIF orientation value, 1 to 8.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * The counter-clockwise turn in degrees (0, 90, 180 or 270) that brings the stored image
	 * upright, before any mirroring. EXIF value 6 ("rotate 90 clockwise") gives 270.
	 */
	public int getAngle() {
		return angle;
	}

	public boolean isFlipped() {
		return flipped;
	}

	/**
	 * True when width and height swap on display.
	 */
	public boolean isRotated() {
		return angle % 180 != 0;
	}

	/**
	 * This orientation with the displayed image mirrored left to right.
	 */
	public Orientation flipped() {
		return of(angle, !flipped);
	}

	/**
	 * The next orientation in counter-clockwise order. For flipped orientations the displayed
	 * image then turns clockwise.
	 */
	public Orientation next() {
		return of((angle + 90) % 360, flipped);
	}

	/**
	 * The previous orientation, the inverse of next().
	 */
	public Orientation previous() {
		return of((angle + 270) % 360, flipped);
	}

	private static Orientation of(int angle, boolean flipped) {
		for (Orientation o : values()) {
			if (o.angle == angle && o.flipped == flipped) {
				return o;
			}
		}
		throw new IllegalArgumentException(angle + " degrees");
	}
}
