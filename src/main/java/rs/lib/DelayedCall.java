/*
 * Runs the Runnable once on a Handler bound to the looper of the thread that built the object, or
 * to the main looper when that thread has none. start() drops any pending post before posting
 * again, and dispose() stops it and makes any later start() throw.
 */
package rs.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable once, a delay after start(), on the thread that made the call. start() while
 * waiting waits anew.
 */
public class DelayedCall {
	public static final long DEFAULT_DELAY_MS = 5000;
	public String name;
	private final Runnable runnable;
	private final long delayMs;
	private final Handler handler;
	private boolean running;
	private boolean disposed;

	public DelayedCall(Runnable runnable) {
		this(runnable, DEFAULT_DELAY_MS);
	}

	public DelayedCall(Runnable runnable, long delayMs) {
		this.runnable = runnable;
		this.delayMs = delayMs;
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	private final Runnable call = new Runnable() {
		@Override
		public void run() {
			// Cleared before the runnable runs, so isRunning() reads false inside it and a start()
			// from within it schedules a fresh call.
			running = false;
			runnable.run();
		}
	};

	public void start() {
		if (disposed) throw new IllegalStateException("DelayedCall is disposed, name=" + name);
		handler.removeCallbacks(call);
		running = true;
		handler.postDelayed(call, delayMs);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(call);
	}

	public void cancel() {
		stop();
	}

	public boolean isRunning() {
		return running;
	}

	public void dispose() {
		stop();
		disposed = true;
	}
}
