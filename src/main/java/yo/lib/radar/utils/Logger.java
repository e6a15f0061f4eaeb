/*
 * Formats messages with String.format in the US locale and sends them to logcat under the given
 * tag, at verbose or error level.
 */
package yo.lib.radar.utils;

import android.util.Log;

import java.util.Locale;

/**
 * The radar's logger: String.format patterns, to logcat.
 */
public class Logger {

	public static void v(String tag, String format, Object... args) {
		Log.v(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	/**
	 * With no arguments the pattern is logged as given, so a % in a plain message is not parsed.
	 */
	private static String format(String format, Object[] args) {
		return args.length == 0 ? format : String.format(Locale.US, format, args);
	}
}
