package rs.lib.time;

import java.util.Date;

/**
 * A date with the offset in hours that its text gave.
 */
public class DateTimeOffset {
	private final Date date;
	private final float offset;

	/**
	 * The offset can be fractional, such as 5.5 hours.
	 */
	public DateTimeOffset(Date date, float offsetHours) {
		this.date = date;
		this.offset = offsetHours;
	}

	public Date getDate() {
		return date;
	}
}
