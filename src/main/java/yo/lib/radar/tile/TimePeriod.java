/*
 * Represents a single moment in epoch milliseconds as a from/till pair and precomputes its two
 * display strings. With TIME_PERIOD_DELTA at 0, both bounds equal the given time, so equality and
 * hashing reduce to that one value.
 */
package yo.lib.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.util.Assert;

public class TimePeriod {
    // 2013-08-16 15:55
    private static final String FULL_FORMAT_STRING = "yyyy-MM-dd HH:mm";
    public static final String HOURS_MINUTES = "HH:mm";
    private static final long TIME_PERIOD_DELTA = 0;
    /**
     * Both static formatters are shared by all instances and use the default time zone; this one
     * formats with a Russian locale.
     */
    private static final SimpleDateFormat HOURS_MINUTES_FORMAT = new SimpleDateFormat(HOURS_MINUTES, new Locale(
            "ru"));
    private static final SimpleDateFormat FULL_FORMAT = new SimpleDateFormat(FULL_FORMAT_STRING);


    private final long myFromTime;
    private final long myTillTime;
    public boolean myIsCurrent;

    private final String myStringTimePeriod;
    private final String myStringHoursMinutes;


    public TimePeriod(long time) {
        // Example: time 1000 gives from 1000 and till 1000; both strings are formatted once here,
        // so toString and getFormattedTimeString only return stored text.
        myFromTime = time - TIME_PERIOD_DELTA;
        myTillTime = time + TIME_PERIOD_DELTA;
        myStringTimePeriod = FULL_FORMAT.format(new Date(myFromTime));
        myStringHoursMinutes = HOURS_MINUTES_FORMAT.format(myFromTime);
    }

    public long getFromTime() {
        return myFromTime;
    }

    public long geTillTime() {
        return myTillTime;
    }

    @Override
    public int hashCode() {
        // Sums both Long hashes, which stays consistent with equals because equals compares both
        // bounds.
        return Long.valueOf(myFromTime).hashCode() + Long.valueOf(myTillTime).hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TimePeriod)) {
            return false;
        }
        TimePeriod timePeriod = (TimePeriod) object;
        return myFromTime == timePeriod.getFromTime() && myTillTime == timePeriod.geTillTime();
    }

    @Override
    public String toString() {
        String s = myStringTimePeriod;

        if (s.length() != FULL_FORMAT_STRING.length()) {
            Assert.isTrue(s.length() == FULL_FORMAT_STRING.length(), "Invalid format " + s);
        }

        return s;
    }

    public String getFormattedTimeString() {
        return myStringHoursMinutes;
    }

	public long getTime() {
		return myFromTime;
	}
}
