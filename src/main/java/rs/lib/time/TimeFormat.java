/*
 * Decides 12- or 24-hour time from whether a pattern holds the am/pm letter "a", then builds
 * SimpleDateFormat patterns in the default locale for the time, the hour and the am/pm mark.
 */
package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 12- or 24-hour time formatting, after the system's time pattern.
 */
public class TimeFormat {
	public static final String PATTERN_12H = "h:mm:ss a";
	private final boolean is24Hour;

	private TimeFormat(boolean is24Hour) {
		this.is24Hour = is24Hour;
	}

	public static TimeFormat forPattern(String pattern) {
		// Any "a" counts, so PATTERN_12H gives a 12-hour format and "HH:mm" a 24-hour one.
		return new TimeFormat(!pattern.contains("a"));
	}

	public boolean is24Hour() {
		return is24Hour;
	}

	public String formatTime(Date date, boolean showSeconds, boolean showAmPm) {
		// A 12-hour format with seconds and am/pm gives "h:mm:ss a".
		String pattern = (is24Hour ? "H" : "h") + ":mm" + (showSeconds ? ":ss" : "") + (!is24Hour && showAmPm ? " a" : "");
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	public String formatHour(Date date) {
		return new SimpleDateFormat(is24Hour ? "H" : "h", Locale.getDefault()).format(date);
	}

	/**
	 * Empty in the 24-hour format.
	 */
	public String formatAmPm(Date date) {
		if (is24Hour) return "";
		return new SimpleDateFormat("a", Locale.getDefault()).format(date);
	}
}
