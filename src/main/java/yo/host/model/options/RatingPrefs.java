package yo.host.model.options;

import java.util.Date;

/**
 * Rating and offer reminders in the options (node "rating"): whether the app was rated, the
 * launch day from which rating is offered, and per offer (PHOTO_LANDSCAPE, DISCOUNT) the launch
 * day of its next reminder (-1: none) and the days between reminders.
 */
public class RatingPrefs {
	public static final String PHOTO_LANDSCAPE = "photoLandscape";
	public static final String DISCOUNT = "discount";
	private static final String NODE = "rating";
	/**
	 * Rating is first offered on this launch day, and again this many launch days after an offer.
	 */
	private static final long RATE_DAYS = 5;
	private static final long DEFAULT_INTERVAL = 3;

	public static boolean isRated() {
		return Prefs.getBoolean(NODE, "rated", false);
	}

	static void setRated() {
		Prefs.put(NODE, "rated", true);
	}

	public static long getRateDay() {
		// Before the first offer, rating is offered from launch day 5.
		return Prefs.getLong(NODE, "rateDay", RATE_DAYS);
	}

	/**
	 * An offer puts the next one RATE_DAYS launch days later.
	 */
	public static void setRateOffered(boolean value) {
		Prefs.put(NODE, "rateOffered", value);
		// An offer on launch day 7 moves the next one to day 12.
		if (value) Prefs.put(NODE, "rateDay", AdConfig.getLaunchDay() + RATE_DAYS);
	}

	/**
	 * The first reminder of an offer comes on launch day DEFAULT_INTERVAL.
	 */
	public static long getNextDay(String key) {
		// The key is the offer name plus a suffix, for example "discountNextDay". With nothing
		// stored, the reminder is due on launch day 3.
		return Prefs.getLong(NODE, key + "NextDay", DEFAULT_INTERVAL);
	}

	public static void setNextDay(String key, long day) {
		Prefs.put(NODE, key + "NextDay", day);
	}

	public static long getInterval(String key) {
		// With nothing stored, reminders come 3 launch days apart.
		return Prefs.getLong(NODE, key + "Interval", DEFAULT_INTERVAL);
	}

	public static void setInterval(String key, long days) {
		Prefs.put(NODE, key + "Interval", days);
	}

	public static Date getDiscountShownDate() {
		long ms = Prefs.getLong(NODE, "discountShownDate", 0);
		// 0 is read as never shown, so a date at the epoch would also read as null.
		return ms == 0 ? null : new Date(ms);
	}

	public static void setDiscountShownDate(Date date) {
		Prefs.put(NODE, "discountShownDate", date.getTime());
	}
}
