/*
 * Builds weekday and month names in the app's locale from DateFormatSymbols, as zero-based lists.
 */
package rs.lib.locale;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class DateNames {

	/**
	 * Indexed by Date.getDay(): 0 is Sunday.
	 */
	public static List<String> getWeekdayNames() {
		List<String> names = new ArrayList<>();
		String[] weekdays = DateFormatSymbols.getInstance(RsLocale.getLocale()).getWeekdays();
		// getWeekdays() starts at index 1 for Sunday and leaves index 0 empty, so the loop shifts
		// the names down to start at 0.
		for (int i = 1; i <= 7; i++) {
			names.add(weekdays[i]);
		}
		return names;
	}

	/**
	 * Indexed by Date.getMonth(): 0 is January.
	 */
	public static List<String> getMonthNames() {
		List<String> names = new ArrayList<>();
		String[] months = DateFormatSymbols.getInstance(RsLocale.getLocale()).getMonths();
		// getMonths() holds thirteen entries, the last for a thirteenth month, so only the first
		// twelve are taken.
		for (int i = 0; i < 12; i++) {
			names.add(months[i]);
		}
		return names;
	}
}
