/*
 * Republishes timer events through the public events signal, which is dispatched with a null event
 * on each tick. Each tick stops the timer, dispatches, then restarts it with intervalMs (1000 ms),
 * so one tick schedules the next.
 */
package yo.widget.clock;

import android.content.Context;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class ClockTicker {
	public Signal events = new Signal();
	private long intervalMs = 1000;
	private Timer timer;
	private Context context = RsSystem.getInstance().getContext();

	private EventListener timeoutListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			events.dispatch(null);
		}
	};

	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// With no timer there is nothing to reschedule, so the tick is dropped without
			// dispatching.
			if (timer == null) {
				return;
			}
			timer.stop();
			events.dispatch(null);
			timer.setDelay(intervalMs);
			timer.start();
		}
	};
}
