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
}
