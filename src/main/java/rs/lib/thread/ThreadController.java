package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import rs.lib.time.Ticker;

/**
 * Runs Runnables on one thread, the thread of its Looper.
 */
public class ThreadController {
	private final Handler handler;
	private boolean disposing;
	private boolean disposed;

	public ThreadController(Looper looper) {
		handler = new Handler(looper);
		// Registers itself, but only the first controller of a thread becomes the thread's
		// controller.
		ThreadUtil.register(this);
	}

	public Thread getThread() {
		return handler.getLooper().getThread();
	}

	public void post(Runnable r) {
		// After dispose, posts are dropped without notice.
		if (disposed) return;
		handler.post(r);
	}

	public void postDelayed(Runnable r, long delayMs) {
		if (disposed) return;
		handler.postDelayed(r, delayMs);
	}

	/**
	 * Runs at once when called on this controller's thread, else posts.
	 */
	public void execute(Runnable r) {
		// On its own thread the runnable runs at once, ahead of runnables already posted, and may
		// re-enter the caller.
		if (Thread.currentThread() == getThread()) r.run();
		else post(r);
	}

	public boolean isDisposed() {
		// disposing only changes this answer; posting still works while it is set.
		return disposed || disposing;
	}

	public void setDisposing(boolean value) {
		disposing = value;
	}

	public void dispose() {
		disposed = true;
		handler.removeCallbacksAndMessages(null);
		ThreadUtil.unregister(this);
		// The main looper is never quit. Quitting any other looper ends its thread.
		if (handler.getLooper() != Looper.getMainLooper()) handler.getLooper().quitSafely();
	}

	/**
	 * The frame clock of this thread: the renderer of a stage on this thread ticks it each frame.
	 */
	public Ticker getTicker() {
		// Made on first use, one per controller.
		if (ticker == null) ticker = new Ticker();
		return ticker;
	}

	private Ticker ticker;
}
