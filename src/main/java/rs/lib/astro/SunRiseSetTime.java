package rs.lib.astro;

/**
 * Sunrise and sunset in hours of the local day; NaN when the sun does not rise or set that day.
 */
public class SunRiseSetTime {
	private final float myRise;
	private final float mySet;

	/**
	 * Either value may be NaN; test it with Float.isNaN, not ==.
	 */
	public SunRiseSetTime(float rise, float set) {
		myRise = rise;
		mySet = set;
	}

	public float getRise() {
		return myRise;
	}

	public float getSet() {
		return mySet;
	}
}
