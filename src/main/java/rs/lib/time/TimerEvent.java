package rs.lib.time;

/**
 * An event of a TimerQueue: run(false) when it is due, run(true) when it is removed unrun.
 */
public abstract class TimerEvent {
	/**
	 * Due time on the queue's clock.
	 */
	public long ms;
	public long delay;

	/**
	 * Only delay is set here; ms stays 0 until something sets the due time.
	 */
	public TimerEvent(long delay) {
		this.delay = delay;
	}

	public abstract void run(boolean cancelled);
}
