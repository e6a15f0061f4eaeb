package rs.lib.time;

import rs.lib.event.Signal;

/**
 * Frame clock: each tick() sets time (ms) to now and tells onTick, unless it is paused.
 */
public class Ticker {
	public final Signal onTick = new Signal();
	/**
	 * Starts at the time of construction, so time is valid before the first tick.
	 */
	public long time = System.currentTimeMillis();
	private boolean paused;

	public void tick() {
		// A paused ticker keeps its old time and tells nothing.
		if (paused) return;
		time = System.currentTimeMillis();
		onTick.dispatch(null);
	}

	public void setPaused(boolean value) {
		paused = value;
	}

	public boolean isPaused() {
		return paused;
	}
}
