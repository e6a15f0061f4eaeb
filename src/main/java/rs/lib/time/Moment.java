package rs.lib.time;

import java.util.Date;

import rs.lib.event.Signal;

/**
 * The moment a location is shown at: live (now), a chosen local day, or a chosen local time, in
 * the location's time zone. Local dates are TimeUtils dates whose fields show the location's
 * time. Changes are sent on onChange at apply().
 */
public class Moment {
	public final Signal onChange = new Signal();
	private float myTimeZone;
	private boolean myIsLive = true;
	private Date myLocalTime;
	private boolean myIsDateOnly;
	private boolean myIsChanged;

	/**
	 * Hours east of GMT.
	 */
	public float getTimeZone() {
		return myTimeZone;
	}

	public void setTimeZone(float value) {
		// Exact comparison: setting the same value marks nothing.
		if (myTimeZone == value) return;
		myTimeZone = value;
		myIsChanged = true;
	}

	public boolean isLive() {
		return myIsLive;
	}

	public void setLive() {
		if (myIsLive) return;
		myIsLive = true;
		myLocalTime = null;
		myIsDateOnly = false;
		myIsChanged = true;
	}

	/**
	 * A whole local day: the moment is its noon, and the day part is "day".
	 */
	public void setLocalDay(Date day) {
		// Copied, so the caller's date is left unchanged by the steps below.
		Date time = TimeUtils.copyDate(day);
		TimeUtils.setToDayStart(time);
		// Any time of the chosen day becomes 12:00 of that day.
		time.setHours(12);
		set(time, true);
	}

	public void setLocalTime(Date time) {
		set(TimeUtils.copyDate(time), false);
	}

	private void set(Date localTime, boolean isDateOnly) {
		// The same time and kind on a non-live moment changes nothing. A live moment always
		// becomes non-live.
		if (!myIsLive && localTime.equals(myLocalTime) && isDateOnly == myIsDateOnly) return;
		myIsLive = false;
		myLocalTime = localTime;
		myIsDateOnly = isDateOnly;
		myIsChanged = true;
	}

	/**
	 * The local time of the moment: now when live.
	 */
	public Date getLocalTime() {
		// A copy, so callers cannot change the stored time.
		return myIsLive ? TimeUtils.getNowShifted(myTimeZone) : TimeUtils.copyDate(myLocalTime);
	}

	/**
	 * The local date and time now, whatever the moment: for clocks, calendars and the first day
	 * of a forecast row (the widgets).
	 */
	public Date getDate() {
		return TimeUtils.getNowShifted(myTimeZone);
	}

	/**
	 * The GMT time of the moment.
	 */
	public Date getGmt() {
		// Local time less the zone: at zone 3, local 15:00 gives 12:00 GMT.
		return TimeUtils.unshiftDate(getLocalTime(), myTimeZone);
	}

	/**
	 * True when a whole day was chosen.
	 */
	public boolean isDateOnly() {
		return myIsDateOnly;
	}

	/**
	 * "day" when a whole day was chosen, else null.
	 */
	public String getDayPart() {
		return myIsDateOnly ? "day" : null;
	}

	public void assign(Moment moment) {
		// All fields are compared, so assigning an equal moment marks nothing.
		if (myIsLive == moment.myIsLive && myTimeZone == moment.myTimeZone && myIsDateOnly == moment.myIsDateOnly
				&& (myLocalTime == null ? moment.myLocalTime == null : myLocalTime.equals(moment.myLocalTime))) {
			return;
		}
		myIsLive = moment.myIsLive;
		myTimeZone = moment.myTimeZone;
		myLocalTime = TimeUtils.copyDate(moment.myLocalTime);
		myIsDateOnly = moment.myIsDateOnly;
		myIsChanged = true;
	}

	/**
	 * Sends onChange when something changed since the last apply().
	 */
	public void apply() {
		if (!myIsChanged) return;
		// Cleared before dispatch, so a change made by a listener is kept for the next apply().
		myIsChanged = false;
		onChange.dispatch(null);
	}
}
