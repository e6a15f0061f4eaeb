package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RsUtil {

	/**
	 * Null-safe equality.
	 */
	public static boolean equal(Object a, Object b) {
		// Two nulls are equal, and a null never equals a non-null.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The stack of the calling site as text.
	 */
	public static String currentStackTrace() {
		// The exception is never thrown; it only captures the stack at this call.
		return stackTraceToString(new Exception("stack"));
	}

	public static void assertNotNull(Object object, String message) {
		Assert.isTrue(object != null, message);
	}

	public static String stackTraceToString(Throwable e) {
		if (e == null) return "null";
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/**
	 * A bitmap sample size: the power of two at or below n, at least 1.
	 */
	public static int toSampleSize(int n) {
		// For example, 12 gives 8 and 16 gives 16, while 0 and negative numbers give 1.
		return Math.max(1, Integer.highestOneBit(n));
	}

	/**
	 * The frames of the stack, one a line when multiline, else joined by ", ".
	 */
	public static String formatStackTrace(Throwable e, boolean multiline) {
		if (e == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement frame : e.getStackTrace()) {
			// The separator goes before every frame except the first.
			if (sb.length() > 0) sb.append(multiline ? "\n" : ", ");
			sb.append(frame);
		}
		return sb.toString();
	}
}
