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

	/**
	 * Maps the value linearly from [inMin, inMax] to [outMin, outMax], clamped to the out range:
	 * (5.5, 4, 7, 0.1, 0.7) gives 0.4.
	 */
	public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
		float t = (value - inMin) / (inMax - inMin);
		t = Math.max(0, Math.min(1, t));
		return outMin + t * (outMax - outMin);
	}
}
