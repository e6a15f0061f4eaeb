package yo.lib.radar.tile.request;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Queues tasks and hands them to the pool one at a time, so they run in order, each after the
 * previous one ended.
 */
public class SerialExecutor implements Executor {
	private final ArrayDeque<Runnable> myTasks = new ArrayDeque<>();
	private final ThreadPoolExecutor myExecutor;
	private Runnable myActive;

	public SerialExecutor(ThreadPoolExecutor executor) {
		myExecutor = executor;
	}

	@Override
	public synchronized void execute(final Runnable r) {
		myTasks.offer(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} finally {
					// In finally, so a task that throws doesn't stall the queue.
					scheduleNext();
				}
			}
		});
		// Starts only when idle. Otherwise the running task's finally picks this one up.
		if (myActive == null) {
			scheduleNext();
		}
	}

	private synchronized void scheduleNext() {
		// myActive turns null when the queue empties, which lets the next execute start the chain
		// again.
		myActive = myTasks.poll();
		if (myActive != null) {
			myExecutor.execute(myActive);
		}
	}
}
