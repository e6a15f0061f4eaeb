package rs.lib.util;

import java.util.Locale;

public class StringUtil {

	/**
	 * The number with at least two digits, as resource names carry it: 5 gives "05".
	 */
	public static String formatNumber(int n) {
		// Locale.US keeps the digits ASCII. Longer numbers keep all their digits, so 123 gives
		// "123".
		return String.format(Locale.US, "%02d", n);
	}
}
