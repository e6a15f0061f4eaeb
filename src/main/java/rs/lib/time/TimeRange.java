/*
 * A start and an end date, both public and changeable.
 */
package rs.lib.time;

import java.util.Date;

public class TimeRange {
	public Date start;
	public Date end;

	public TimeRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
}
