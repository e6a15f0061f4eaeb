/*
 * Provides a possibly overridden or shifted "now", local-day and time-of-day arithmetic, ISO-style
 * formatting and parsing, localized duration text and a few calendar tables. Local arithmetic goes
 * through getTimeZoneOffset, which reads the shared static calendar's zone at a given instant,
 * while shiftDate and unshiftDate also add offsetMinutes. shiftDate, unshiftDate, setTimeOfDay and
 * setToDayStart mutate the Date passed in, so callers that need the original must pass a copy.
 * setOverrideDate fixes getNow to a stored value and notifies onChange listeners.
 */
package rs.lib.time;

import android.content.Context;
import androidx.annotation.UiThread;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.Logger;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.physics.MathUtil;

/**
 * Static helpers over java.util.Date. Local-day arithmetic subtracts getTimeZoneOffset() at the
 * date's time, which is in minutes and counted as negative east of GMT.
 */
public class TimeUtils {
	/**
	 * Non-leap month lengths, indexed by zero-based month.
	 */
	public static final int[] DAYS_IN_MONTH = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	public static String FORMAT_LONG = "long";
	public static String FORMAT_TWO_LETTER = "twoLetter";
	public static String FORMAT_SHORT = "short";
    public static long EPOCH_REFERENCE = 1356998400891L; // 2013-01-01T00:00:00.891Z
	public static RuntimeException lastError;
	/**
	 * Set by setOverrideDate; when non-null, getNow returns a clone of it instead of reading the
	 * clock.
	 */
	private static Date overrideDate = null;
	
	
	public static Date getNow () {
		// The clone keeps callers such as getNowShifted, which mutate the result, from changing
		// the stored override.
		if (TimeUtils.overrideDate != null) return (Date)TimeUtils.overrideDate.clone();
		// With NaN, unshiftDate adds the zone offset plus offsetMinutes; for UTC+2 and
		// offsetMinutes 0 that is -120 minutes, so the result is two hours before the clock
		// reading.
		return TimeUtils.unshiftDate(new Date(), Float.NaN);
	}
	
	public static Date getNowShifted (float offsetHours) {
		return TimeUtils.shiftDate(TimeUtils.getNow(), offsetHours);
	}
	
	/**
	 * Mutates date in place. A NaN offsetHours subtracts (zone offset + offsetMinutes) minutes,
	 * undoing unshiftDate; a number adds that many hours, e.g. 1.5 adds 5,400,000 ms.
	 */
	public static Date shiftDate(Date date, float offsetHours){
		if (date == null) return null;
        if (Float.isNaN(offsetHours)) {
            //use actual time zone offset
            long offset = (long)(TimeUtils.getTimeZoneOffset() + TimeUtils.offsetMinutes);
            date.setTime(date.getTime() - offset * 60 * 1000);
        }
        else {
            //user manual offset
            long offset = (long)(offsetHours * (60 * 60 * 1000));
            date.setTime(date.getTime() + offset);
        }
		return date;
	}
	
	/**
	 * Reverses shiftDate for the same argument, also in place; date must not be null.
	 */
	public static Date unshiftDate(Date date, float offsetHours){
        if (Float.isNaN(offsetHours)) {
            //use actual time zone offset
            long offset = (long)(TimeUtils.getTimeZoneOffset() + TimeUtils.offsetMinutes);
            date.setTime(date.getTime() + offset * 60 * 1000);
        }
        else {
            //user manual offset
            long offset = (long)(offsetHours * (60 * 60 * 1000));
            date.setTime(date.getTime() - offset);
        }
		return date;
	}
	
	/**
	 * Returns -1, 0 or 1, comparing year (when includeYear is set), then month, then day of month,
	 * all in the default zone; time of day is ignored. Two nulls compare equal, and exactly one
	 * null gives 1 whichever side it is on.
	 */
	public static int compareDates(Date date1, Date date2, boolean includeYear){
		if (date1 == null || date2 == null) return (date1 != date2) ? 1 : 0;
		if (includeYear) {
			int yearCompare = TimeUtils.compareInts(date1.getYear(), date2.getYear());
			if (yearCompare != 0) return yearCompare;
		}
		int monthCompare = TimeUtils.compareInts(date1.getMonth(), date2.getMonth());
		if (monthCompare != 0) return monthCompare;
		int dateCompare = TimeUtils.compareInts(date1.getDate(), date2.getDate());
		if (dateCompare != 0) return dateCompare;
		return 0;
	}
	
	public static int getDayNumber(Date date){
		if (date == null) return 0;
		// Subtracting the negated zone offset turns UTC millis into local wall-clock millis before
		// dividing by a day, and the int cast truncates toward zero; e.g. 23:00 UTC in UTC+2 is
		// 01:00 local, so it counts as the next day.
		return (int)((date.getTime() - (TimeUtils.getTimeZoneOffset(date.getTime()) * 60 * 1000L)) / (60 * 60 * 24 * 1000));
	}
	
	public static String formatTime(Date date){
		// Fields are read in the default zone and each padded to two digits, e.g. "07:05:09".
		return TimeUtils.padTwoDigits(date.getHours()) + ":" + TimeUtils.padTwoDigits(date.getMinutes()) + ":" + TimeUtils.padTwoDigits(date.getSeconds());
	}

	public static String formatIsoDateTime(Date date){
		return TimeUtils.formatIsoDateTimeWithOffset(date, Float.NaN);
	}
	
	public static String formatIsoDateTimeWithOffset(Date date, float offset){
		if (date == null) return null;
		// Hours, minutes and seconds are read in the default zone; neither the "Z" nor the numeric
		// suffix converts the value.
		String s =
            TimeUtils.formatIsoDate(date) + "T" + TimeUtils.padTwoDigits(date.getHours()) + ":" + TimeUtils.padTwoDigits(date.getMinutes()) + ":" + TimeUtils.padTwoDigits(date.getSeconds());
        // A numeric offset is appended as a signed hours:minutes offset, e.g. -5.5 gives "-05:30".
        if (Float.isNaN(offset)) s += "Z";
        else s += (offset < 0 ? "-" : "+") + TimeUtils.padTwoDigits((int)Math.abs(offset)) + ":" + TimeUtils.padTwoDigits(Math.round(Math.abs(offset) % 1 * 60));
        return s;
	}
	
	public static String formatIsoDate(Date date){
		if (date == null) return null;
		// getYear counts from 1900 and getMonth from 0, hence the +1900 and +1.
		return (date.getYear() + 1900) + "-" + TimeUtils.padTwoDigits(date.getMonth() + 1) + "-" + TimeUtils.padTwoDigits(date.getDate());
	}
	
	public static String formatOffset(float hours){
		if (Float.isNaN(hours)) return null;
		// h drops the fraction toward zero, so -5.5 gives -5 where plain floor would give -6; the
		// minute part is then taken as an absolute value.
		int h = (int)Math.floor(hours);
		if (hours < 0) {
			h = -(int)Math.floor(-hours); 
		}
		return h + ":" + TimeUtils.padTwoDigits(Math.abs(Math.round(MathUtil.fraction(hours) * 60)));
	}
	
	public static String formatDurationLocalized(float hours){
		if (Float.isNaN(hours)) return null;
		// Same truncation as formatOffset; the hour part is left out when it is zero.
		int h = (int)Math.floor(hours);
		if (hours < 0) {
			h = -(int)Math.floor(-hours); 
		}
		String s = "";
		if (h != 0) s += h + " " + RsLocale.get("id_short_hour") + " ";
		s += Math.abs(Math.round(MathUtil.fraction(hours) * 60)) + " " + RsLocale.get("id_short_minute");
		return s;
	}
	
	public static void setTimeOfDay(Date date, float hours){
		// The date is first moved to local midnight by setToDayStart, then hours are added as
		// elapsed millis, e.g. 7.5 adds 27,000,000 ms.
		TimeUtils.setToDayStart(date);
		long offset = (long)(hours * (60 * 60 * 1000));
		date.setTime(date.getTime() + offset);
	}
	
	public static float getHourOfDay(Date date){
		if (date == null) return Float.NaN;
		// Local millis since epoch modulo one day, in hours: 10:30 UTC in UTC+2 gives 12.5.
		return ((date.getTime() - (TimeUtils.getTimeZoneOffset(date.getTime()) * 60 * 1000L)) % (24 * 60 * 60 * 1000)) / (float)(60 * 60 * 1000);
	}
	
	public static float getMinuteOfHour(Date date){
		if (date == null) return Float.NaN;
		// Remainder within the hour in minutes, fraction included, e.g. 12:34:30 local gives 34.5.
		return ((date.getTime() - (TimeUtils.getTimeZoneOffset(date.getTime()) * 60 * 1000L)) % (24 * 60 * 60 * 1000) % (60 * 60 * 1000)) / (float)(60 * 1000);
	}
	
	public static float getSecondOfMinute(Date date){
		if (date == null) return Float.NaN;
		// Remainder within the minute in seconds, with the milliseconds as fraction.
		return ((date.getTime() - (TimeUtils.getTimeZoneOffset(date.getTime()) * 60 * 1000L)) % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) % (60 * 1000)) / 1000.0f;
	}
	
	public static String formatDuration(float seconds){
		return formatTimeAgo(seconds, false);
	}
	
	/**
	 * totalMinutes = seconds / 60 is used as whole minutes and seconds % 60 as seconds, e.g. 3725
	 * gives 1 h 02 min 05 s. One day or more returns only the day count. A negative input
	 * prefixes "+", except at zero.
	 */
	public static String formatTimeAgo (float seconds, boolean includeSeconds) {
		if (Float.isNaN(seconds)) return null;
		boolean less = false;
		if (seconds < 0) {
			less = true;
			seconds = -seconds;
		}
		int totalMinutes = (int)Math.floor(seconds / 60);
		// totalMinutes is an int, so this is already integer division and floor changes nothing.
		int nHours = (int)Math.floor(totalMinutes / 60);
		int nDays = (int)Math.floor(nHours / 24);
		// Days come from whole hours, e.g. 86,400 seconds gives one day; this branch also skips
		// the "+" sign and the "{0} ago" template.
		if (nDays > 0) {
			if (nDays == 1) {
				return "1 " + RsLocale.get("day ago");	
			}
			else {
				return nDays + " " + RsLocale.get("days ago");
			}
		}
		String s = "";
		if (less) s += "+";
		if (seconds == 0) s = "";
		if (nHours != 0) s += nHours + " " + RsLocale.get("id_short_hour") + " ";
		int nMins = totalMinutes % 60;
		// Minutes are zero-padded only after an hour part, giving 2 for 125 seconds but 02 after
		// the hour for 3,720 seconds.
		s += (nHours != 0) ? TimeUtils.padTwoDigits(nMins) : "" + nMins;
		s += " " + RsLocale.get("id_short_minute");
		if (includeSeconds) {
			// Whole seconds come from the remainder of the absolute input; no space is put before
			// the second unit.
			s += " " + TimeUtils.padTwoDigits((int)(seconds % 60)) + RsLocale.get("id_short_second");
		}
		// The assembled text becomes argument {0} of the localized "{0} ago" template.
		return RsLocale.format("{0} ago", new String[]{s});
	}
	
	public static String joinDateParts (String weekday, String day, String month, String locale) {
		// For "ja" the parts run together with the day character after the month and the weekday
		// last; other locales give weekday, day and month separated by spaces.
		if ("ja".equals(locale)) {
			return day + month + "日 " + weekday;
		}
		else {
			return weekday + " " + day + " " + month;
		}
	}
	
	public static String formatDayAndDate (Date date, String locale) {
		String dayOfMonth = date.getDate() + "";
		if ("ja".equals(locale)) {
			// getDay, 0 for Sunday to 6 for Saturday, indexes the weekday names; the "ja" order
			// puts the day number first.
			return dayOfMonth + " " + DateNames.getWeekdayNames().get(date.getDay());
		}
		else {
			return DateNames.getWeekdayNames().get(date.getDay()) + " " + dayOfMonth;
		}
	}

	public static String padTwoDigits(int n){
        String s = Integer.toString(n);
        // Only one-character strings get the zero, so 7 gives "07" while -5 and 123 stay as they
        // are.
        if (s.length() == 1) s = "0" + s;
        return s;
	}

    /**
     * Groups 1 to 3 are the date, 5 and 6 hour and minute, 8 optional seconds, 11 signed offset
     * hours, 13 offset minutes; "Z" leaves 11 and 13 null. Because matches() is used, fractional
     * seconds or other trailing text make the whole input fail.
     */
    private static final Pattern isoDateTimePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is an optional leading minus, 2 and 3 hours and minutes, 5 optional seconds.
     */
    private static final Pattern timeOfDayPattern = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
    private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Extra minutes added to the zone offset by shiftDate and unshiftDate only; set through
     * setOffsetMinutes.
     */
    private static int offsetMinutes = 0;

	public static Date parseDateTime(String s){
		DateTimeOffset result = TimeUtils.parseDateTimeOffset(s);
		if (result == null) return null;
		return result.getDate();
	}

    public static Date parseDate (String s) {
        if ("".equals(s) || s == null) return null;
        try {
            // Parsed in the default zone at local midnight; DateFormat.parse accepts a valid
            // prefix and ignores trailing text, and the default lenient format rolls out-of-range
            // fields over.
            return isoDateFormat.parse(s);
        }
        catch (ParseException e) {
            Logger.log("date parse exception, input: " + s + ", e...\n" + e);
            return null;
        }
    }
	
	public static DateTimeOffset parseDateTimeOffset(String s){
        if (s == null || "".equals(s)) {
            return null;
        }

		Matcher m = isoDateTimePattern.matcher(s);
		if (!m.matches()) return null;

		int year = Integer.parseInt(m.group(1));
		// Date months are zero-based, so "2020-03-04" becomes month 2.
		int month = Integer.parseInt(m.group(2)) - 1;
		int day = Integer.parseInt(m.group(3));
		
		String v = m.group(5);
		int hours = (v != null && v.length() != 0) ? Integer.parseInt(v) : 0;
		v = m.group(6);
		int minutes = (v != null && v.length() != 0) ? Integer.parseInt(v) : 0;
		v = m.group(8);
		int sec = (v != null && v.length() != 0) ? Integer.parseInt(v) : 0;

		v = m.group(11);
		int offsetHours = 0;
		if (v != null) {
			if (v.length() != 0) {
				try {
					// Integer.parseInt accepts a leading "+", so "+05" gives 5.
					offsetHours = Integer.parseInt(v);
				}
				catch (NumberFormatException e) {
					Logger.error(e);
					offsetHours = 0;
				}
			}
		}
		float offset = offsetHours;
		v = m.group(13);
		if (v != null) {
			int offsetMins = (v.length() != 0) ? Integer.parseInt(v) : 0;
            // Offset minutes take the sign of the hours' text, so "-05:30" gives -5.5 and "+00:30"
            // gives 0.5.
            offset += offsetMins / 60f * (m.group(11).startsWith("-") ? -1 : 1);
		}

		// The fields are taken as wall-clock time in the default zone; the parsed offset is not
		// applied but returned beside the date, e.g. "2020-03-04T05:06+02" gives 05:06 local with
		// offset 2.
		Date date = new Date(year - 1900, month, day, hours, minutes, sec);
		return new DateTimeOffset(date, offset);
	}
	
	/**
	 * Returns signed hours, e.g. "-05:30" gives -5.5 and "1:15" gives 1.25; a seconds group is
	 * accepted but ignored, and a non-matching string gives NaN.
	 */
	public static float parseTimeOffset (String s) {
		if (s == null) return Float.NaN;
		Matcher m = timeOfDayPattern.matcher(s);
		if (!m.matches()) return Float.NaN;
		float offset = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) / 60.0f;
		if (m.group(1) != null && m.group(1).length() != 0) offset = -offset;
		return offset;
	}

	public static Date copyDate(Date d){
		if (d == null) return null;
		return (Date)d.clone();
	}
	
	public static long daysBetween(Date d0, Date d1){
		// Positive when d0 falls on a later local day than d1; a null date counts as day -1.
		return getLocalDayIndex(d0) - getLocalDayIndex(d1);
	}
	
	public static long getLocalDayIndex(Date date){
		if (date == null) return -1;
        // The division is done on longs, so floor has no effect and the result is truncated toward
        // zero.
        return (long)Math.floor(((date.getTime() - (TimeUtils.getTimeZoneOffset(date.getTime()) * 60 * 1000L)) / 1000 / 60 / 60 / 24));
	}
	
	public static long getHourIndex(Date date){
		if (date == null) return 0;
        // Same as getLocalDayIndex but counting local hours; a null date gives 0.
        return (long)Math.floor(((date.getTime() - (TimeUtils.getTimeZoneOffset(date.getTime()) * 60 * 1000L)) / 1000 / 60 / 60));
    }
	
	public static long getMinuteIndex(Date date){
        // Uses the zone offset at the current moment rather than at the given date; date must not
        // be null.
        return (long)Math.floor(((date.getTime() - (TimeUtils.getTimeZoneOffset() * 60 * 1000L)) / 1000 / 60));
    }
	
	public static Boolean isWeekend(Date date){
		int day = date.getDay();
		return day == 6 || day == 0;
	}
	
	public static void setToDayStart(Date date){
		date.setTime(TimeUtils.getDayStartMillis(date));
	}
	
	public static long getDayStartMillis(Date date){
        // The offset is taken at the date's own instant.
        return TimeUtils.computeDayStartMillis(TimeUtils.getTimeZoneOffset(date.getTime()), date.getTime());
    }
	
	/**
	 * timeZoneOffset is in minutes, negative east of GMT. With -120 (UTC+2) and 10:00 UTC, the
	 * shifted time is 12:00, truncating to a whole day gives 00:00 UTC, and adding the offset back
	 * gives 22:00 UTC the day before, which is local midnight.
	 */
	public static long computeDayStartMillis(long timeZoneOffset, long timeMillis){
        long offsetMillis = timeZoneOffset * 60 * 1000L;
        return (long)(Math.floor((timeMillis - offsetMillis) / 1000 / 60 / 60 / 24) * 24 * 60 * 60 * 1000 + offsetMillis);
    }
	
	/**
	 * For a 1-based month, returns the 0-based day of year of its first day: 30 per prior month,
	 * corrected for earlier 31-day months and February's shortfall, with leap years being those
	 * where year % 4 == 0. E.g. March gives 60 in 2020 and 59 in 2021.
	 */
	public static long getDayOfYearStart (int month, int year){
		long yearStart = 1;
		if (month > 1) {
			if (month > 2) {
				yearStart = 1 - (year % 4 == 0 ? 1 : 2);
				if (month > 3) {
					yearStart++;
					if (month > 5) {
						yearStart++;
						if (month > 7) {
							yearStart++;
							if (month > 8) {
								yearStart++;
								if (month > 10) {
									yearStart++;
								}
							}
						}
					}
				}
			}
		}
		else {
			// January starts at day 0; without this the final sum would give 1.
			yearStart = 0;
		}
		return yearStart + (month - 1) * 30;
	}
	
	/**
	 * Hours and minutes are written with no separator, e.g. 5.5 gives "GMT+0530" and -3.5 gives
	 * "GMT-0330"; the sign comes from offset itself, so -0.5 still gives "GMT-0030".
	 */
	public static String formatGmtOffset (float offset){
		int offsetInt = (int)offset;
		StringBuilder sb = new StringBuilder();
		sb.append("GMT");
		if (offset >= 0) sb.append("+");
		else sb.append("-");							
		if ((offsetInt / 10) == 0) sb.append("0");
		sb.append(Math.abs(offsetInt));
		int offsetMins = Math.round(Math.abs(offset - offsetInt) * 60);
		if ((offsetMins / 10) == 0) sb.append("0");
		sb.append(offsetMins);
		return sb.toString();
	}
	
	public static TimeFormat getTimeFormat (Context appContext) {
        // Formats 20:00 with the system time format and picks the 12-hour pattern only when the
        // lowercased result contains "pm"; only the hour of the probe date matters.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(appContext);
        Date testDate = new Date(1977, 11, 5, 20, 0, 0);
        String formatted = format.format(testDate);
        formatted = formatted.toLowerCase(Locale.getDefault());
        int idx = formatted.indexOf("pm");
        String pattern;
        if (idx == -1) {
        	pattern = "H:mm:ss";
        }
        else {
        	pattern = TimeFormat.PATTERN_12H;
        }
        return TimeFormat.forPattern(pattern);
	}
	
	@UiThread
	public static void setOffsetMinutes (int minutes) {
		if (TimeUtils.offsetMinutes == minutes) return;
        TimeUtils.offsetMinutes = minutes;
	}

    public static long getTimeZoneOffset () {
		return TimeUtils.getTimeZoneOffset(System.currentTimeMillis());
	}

	/**
	 * The shared Calendar's zone offset at the given time, with its daylight saving. The sign is
	 * negated, so UTC+2 gives -120.
	 */
	public static long getTimeZoneOffset (long timeMillis) {
		return -TimeUtils.calendar.getTimeZone().getOffset(timeMillis) / 60000;
	}

	public static int getOffsetMinutes () {
		return TimeUtils.offsetMinutes;
	}
    
    public static void setOverrideDate (Date date) {
    	overrideDate = date;
    	// The date is kept by reference, and null returns getNow to the clock; listeners receive a
    	// null event.
    	onChange.dispatch(null);
    }
    
    /**
     * Bounds are exclusive. A range ending before it starts wraps past midnight, e.g. 22 to 6
     * becomes 22 to 30 and hour 2 becomes 26, which is inside.
     */
    public static boolean isHourInRange (float hour, float rangeFrom, float rangeTo) {
    	if (rangeTo < rangeFrom) {
    		rangeTo += 24;
    		if (hour < rangeFrom) hour += 24;
    	}
		return hour > rangeFrom && hour < rangeTo;
    }
	
	/**
	 * Only its time zone is read, by getTimeZoneOffset.
	 */
	public static final Calendar calendar = Calendar.getInstance(Locale.getDefault());
	public static EventDispatcher onChange = new EventDispatcher();


    private static int compareInts (int x1, int x2) {
        if (x1 < x2) return -1;
        else if (x1 > x2) return 1;
        else return 0;
    }
}
