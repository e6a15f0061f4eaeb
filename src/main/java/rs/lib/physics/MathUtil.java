package rs.lib.physics;

public class MathUtil {
	public MathUtil() {
	}

	/**
	 * Square that keeps the sign of value, e.g. (-3, 2) gives -18.
	 */
	public static float signedSquare(float value, float factor) {
		return factor * value * Math.abs(value);
	}

	/**
	 * The fractional part, with the sign of the value: -5.5 gives -0.5.
	 */
	public static float fraction(float value) {
		return value - (int) value;
	}
}
