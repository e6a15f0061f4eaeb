package rs.lib.task;

import rs.lib.RsError;
import rs.lib.thread.ThreadController;

/**
 * doRun() runs on a worker thread; the task finishes back on the thread that started it.
 */
public abstract class WorkerTask extends Task {

	protected abstract void doRun();

	@Override
	protected void doStart() {
		// Read on the starting thread, before the worker thread exists.
		final ThreadController owner = myThreadController;
		new Thread(new Runnable() {
			@Override
			public void run() {
				RsError error = null;
				try {
					doRun();
				} catch (RuntimeException e) {
					error = new RsError(e);
				}
				final RsError result = error;
				Runnable finish = new Runnable() {
					@Override
					public void run() {
						if (result != null) errorFinish(result);
						else done();
					}
				};
				// Always posted, so the finish never runs inside the caller's frame. Without a
				// controller the task finishes on the worker thread.
				if (owner != null) owner.post(finish);
				else finish.run();
			}
		}, "WorkerTask").start();
	}
}
