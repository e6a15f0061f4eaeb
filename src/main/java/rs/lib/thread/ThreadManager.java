package rs.lib.thread;

import rs.lib.time.Ticker;

/**
 * The threads' shared services: the frame ticker of the calling thread.
 */
public class ThreadManager {
	private static ThreadManager instance;

	public static ThreadManager getInstance() {
		if (instance == null) instance = new ThreadManager();
		return instance;
	}

	/**
	 * The ticker of the calling thread's controller.
	 */
	public Ticker getTicker() {
		// Works only on a thread with a registered controller; on any other thread the null
		// controller throws.
		return ThreadUtil.getCurrentController().getTicker();
	}
}
