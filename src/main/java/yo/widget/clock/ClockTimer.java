/*
 * Holds a one-second Timer and a changeEvent dispatcher; when its listener runs, it stops the
 * timer, dispatches changeEvent with no payload, then resets the delay to periodMs and restarts.
 */
package yo.widget.clock;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class ClockTimer {
	public EventDispatcher changeEvent = new EventDispatcher();
	private long periodMs = 1000;
	private Timer timer = new Timer(this.periodMs);
	
	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			timer.stop();
			ClockTimer.this.changeEvent.dispatch(null);
			timer.setDelay(periodMs);
			timer.start();
		}
	};
}
