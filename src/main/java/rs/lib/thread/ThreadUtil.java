package rs.lib.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadUtil {
	/**
	 * Used only under the class lock of the synchronized methods.
	 */
	private static final Map<Thread, ThreadController> controllers = new HashMap<>();

	/**
	 * The first controller of a thread stays its controller: a second one on the same looper (the
	 * app's GL controller on the main looper) may be disposed while the thread lives on.
	 */
	static synchronized void register(ThreadController controller) {
		controllers.putIfAbsent(controller.getThread(), controller);
	}

	static synchronized void unregister(ThreadController controller) {
		// Only the registered controller removes its entry, so disposing a second controller
		// leaves the first one in place.
		if (controllers.get(controller.getThread()) == controller) controllers.remove(controller.getThread());
	}

	/**
	 * The controller of the calling thread, or null when the thread has none.
	 */
	public static synchronized ThreadController getCurrentController() {
		return controllers.get(Thread.currentThread());
	}
}
