package rs.lib.thread;

import android.os.HandlerThread;

public class ThreadControllers {

	/**
	 * A controller on a new thread of its own.
	 */
	public static ThreadController create() {
		// Each call starts a new thread, which lives until its controller is disposed.
		HandlerThread thread = new HandlerThread("ThreadController");
		thread.start();
		return new ThreadController(thread.getLooper());
	}
}
