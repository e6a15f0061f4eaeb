/*
 * Pairs a position with the wall-clock millisecond it was recorded.
 */
package yo.app.hero.motion;

import rs.lib.display.Point;

public class TimedPoint {
	
	public long timeMillis;
	public Point point;

	public TimedPoint(long timeMillis, Point point) {
		this.timeMillis = timeMillis;
		this.point = point;
	}

}
