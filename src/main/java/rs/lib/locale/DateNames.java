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
		for (int i = 1; i <= 7; i++) {
			names.add(weekdays[i]);
		}
		return names;
	}
}
