package app.util;

/**
 * Turn applied to a page before printing: a quarter-turn index from 0 to 3 or an angle in degrees.
 */
public enum PrintDirection {
	Normal(0), Right90(90), Rotate180(180), Left90(270);

	public final int degrees;

	PrintDirection(int degrees) {
		this.degrees = degrees;
	}

	public int getDegrees() {
		return degrees;
	}

	public static PrintDirection fromValue(int value) {
		for (PrintDirection d : values()) {
			if (d.degrees == value) return d;
		}
		return values()[((value % 4) + 4) % 4];
	}
}
