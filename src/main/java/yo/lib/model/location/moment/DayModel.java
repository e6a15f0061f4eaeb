package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.astro.SunCalculator;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import yo.lib.model.location.LocationInfo;

/**
 * The local day of a moment at a location: its sunrise and sunset and whether it is a notable
 * date. onChange tells that the day changed.
 */
public class DayModel {
	/**
	 * Easter Sunday.
	 */
	public static final int NOTABLE_DATE_EASTER = 4;
	public final Signal onChange = new Signal();
	private Date myDay;
	private SunRiseSetTime mySunRiseSetTime;
	private LocationInfo myInfo;
	private String myDebugSeasonId;

	/**
	 * Takes the local day of the time at the location; false when it is the same day at the same
	 * location.
	 */
	boolean update(Date localTime, LocationInfo info) {
		// The date is copied so the caller's date is not moved to the day start.
		Date day = TimeUtils.copyDate(localTime);
		TimeUtils.setToDayStart(day);
		// The info is compared by reference, so a new LocationInfo object counts as a change even
		// with the same content.
		if (day.equals(myDay) && info == myInfo) return false;
		myDay = day;
		myInfo = info;
		// Without info there is no sunrise or sunset.
		mySunRiseSetTime = info == null ? null : new SunCalculator().findRiseSet(day, info.getTimeZone(), info.getEarthPosition());
		return true;
	}

	/**
	 * Null before the day is known.
	 */
	public SunRiseSetTime getSunRiseSetTime() {
		return mySunRiseSetTime;
	}

	public boolean isNotableDate(int id) {
		// Easter is the only date this checks; any other id gives false.
		if (myDay == null || id != NOTABLE_DATE_EASTER) return false;
		// Date.getYear counts from 1900.
		Date easter = findEaster(myDay.getYear() + 1900);
		return easter.getMonth() == myDay.getMonth() && easter.getDate() == myDay.getDate();
	}

	/**
	 * The season debug runs show instead of the day's; null: the day's.
	 */
	public void setDebugSeasonId(String id) {
		myDebugSeasonId = id;
	}

	/**
	 * Easter Sunday of a year, by the Gregorian computus.
	 */
	private static Date findEaster(int year) {
		// Example for 2024: a=10, b=20, c=24, h=4, l=5, m=0, which gives month 123/31=3 and day
		// 123%31+1=31, so 31 March.
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int day = (h + l - 7 * m + 114) % 31 + 1;
		// Date takes the year less 1900 and a month counted from 0.
		return new Date(year - 1900, month - 1, day);
	}
}
