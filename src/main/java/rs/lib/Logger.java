/*
 * Sends each message to logcat and adds it to a bounded in-memory text that getLogText() returns.
 * Each logging method ends in record(), directly or through log(), error() or warn(). severe() and
 * report() come down to error() with the details on a new line, and the error and warning forms
 * put a prefix on the recorded text.
 */
package rs.lib;

import android.util.Log;

import java.util.Map;

import rs.lib.util.RsUtil;

/**
 * The one logger: to logcat, and into a log text that reports carry.
 */
public class Logger {
	private static final String TAG = "rs";
	/**
	 * Upper bound in characters on the kept log text; older text is cut from the front.
	 */
	private static final int LOG_TEXT_LIMIT = 20000;
	private static final StringBuilder logText = new StringBuilder();
	/**
	 * Bitmap loading threads running.
	 */
	public static int bitmapLoadingThreadCount;

	public static void log(String message) {
		Log.d(TAG, message);
		record(message);
	}

	public static void log(String tag, String format, Object... args) {
		// With no arguments the format is used as it is, so a '%' in a plain message does not make
		// String.format throw.
		String message = args.length == 0 ? format : String.format(format, args);
		Log.d(tag, message);
		record(tag + ": " + message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
		record(message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
		record("warning: " + message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
		record("error: " + message);
	}

	public static void error(String message, String details) {
		error(message + "\n" + details);
	}

	public static void error(Throwable e) {
		error(RsUtil.stackTraceToString(e));
	}

	/**
	 * A serious problem: reported like report().
	 */
	public static void severe(String message) {
		// The details are the caller's current stack trace as text.
		report(message, RsUtil.currentStackTrace());
	}

	/**
	 * A problem worth a report: the title and the details go to the log.
	 */
	public static void report(String title, String details) {
		error(title + "\n" + details);
	}

	public static void logException(Throwable e) {
		error(e);
	}

	public static synchronized String getLogText() {
		return logText.toString();
	}

	/**
	 * The map as "key=value" lines; empty for a null map.
	 */
	public static String formatMap(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		if (map == null) return "";
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}

	public static String dumpThreads() {
		StringBuilder sb = new StringBuilder();
		// Only thread names are written, one per line; the stack traces are not used.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			sb.append(entry.getKey().getName()).append('\n');
		}
		return sb.toString();
	}

	private static synchronized void record(String message) {
		logText.append(message).append('\n');
		// Keeps only the last LOG_TEXT_LIMIT characters: at 20050 the first 50 are dropped, and
		// the cut may fall inside a line. The lock, shared with getLogText, keeps writers on any
		// thread apart.
		if (logText.length() > LOG_TEXT_LIMIT) logText.delete(0, logText.length() - LOG_TEXT_LIMIT);
	}

	public static void warn(String message, String details) {
		warn(message + "\n" + details);
	}

	public static void trace(String message) {
		log(message);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
		record(message);
	}

	public static void debugf(String tag, String format, Object... args) {
		log(tag, format, args);
	}

	public static void infof(String tag, String format, Object... args) {
		String message = args.length == 0 ? format : String.format(format, args);
		Log.i(tag, message);
		record(tag + ": " + message);
	}
}
