/*
 * Runs ticks on an Android Handler. start posts the tick runnable after delay, and each run either
 * posts itself again or, once currentCount reaches repeatCount, clears running before it
 * dispatches onTick. stop and setDelay cancel the pending post with removeCallbacks, so a change
 * replaces the queued tick rather than adding a second one.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Signal;

/**
 * Ticks onTick every delay milliseconds on the thread that made it, repeatCount times (0: until
 * stopped).
 */
public class Timer {
	public final Signal onTick = new Signal();
	public Object tag;
	private final Handler handler;
	private long delay;
	private int repeatCount;
	private int currentCount;
	private boolean running;

	public Timer() {
		this(1000);
	}

	public Timer(long delayMs) {
		this(delayMs, 0);
	}

	public Timer(long delayMs, int repeatCount) {
		Looper looper = Looper.myLooper();
		// A thread with no looper falls back to the main looper, so the ticks then run on the main
		// thread.
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		this.delay = delayMs;
		this.repeatCount = repeatCount;
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			currentCount++;
			// With repeatCount 3, the third tick clears running and posts nothing more, but still
			// dispatches, so onTick fires three times. The next tick is posted before dispatch, so
			// a listener that calls stop() cancels it.
			if (repeatCount != 0 && currentCount >= repeatCount) running = false;
			else handler.postDelayed(this, delay);
			onTick.dispatch(null);
		}
	};

	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(tick, delay);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	/**
	 * Stops the timer and starts its count anew.
	 */
	public void reset() {
		stop();
		// Without this, the count survives stop and start: a timer with repeatCount 3 stopped
		// after two ticks would end after one more.
		currentCount = 0;
	}

	public void setRunning(boolean value) {
		if (value) start();
		else stop();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * A running timer waits the new delay from now.
	 */
	public void setDelay(long delayMs) {
		delay = delayMs;
		if (running) {
			handler.removeCallbacks(tick);
			handler.postDelayed(tick, delay);
		}
	}

	public long getDelay() {
		return delay;
	}

	public void setRepeatCount(int count) {
		repeatCount = count;
	}

	public void dispose() {
		stop();
		// Listeners are dropped after stop, so no queued tick reaches them.
		onTick.removeAll();
	}
}
