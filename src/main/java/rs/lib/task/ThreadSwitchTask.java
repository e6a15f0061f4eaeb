package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;

/**
 * Stands for a task of another thread: it starts that task on the task's own thread when it is not
 * running yet, and finishes as that task did, on its own thread.
 */
public class ThreadSwitchTask extends Task {
	private final Task task;

	public ThreadSwitchTask(Task task) {
		this(task, null);
	}

	public ThreadSwitchTask(Task task, String name) {
		this.task = task;
		myName = name;
	}

	@Override
	protected void doStart() {
		final ThreadController taskThread = task.myThreadController;
		Runnable watch = new Runnable() {
			@Override
			public void run() {
				// A task that has already finished is handed over at once, without listening.
				if (task.isFinished()) {
					handOver();
					return;
				}
				// Listens before starting, so a task that finishes inside start() is still caught.
				task.onFinishSignal.add(onTaskFinish);
				if (!task.isRunning()) task.start();
			}
		};
		// execute() runs at once when already on the task's thread, else posts.
		if (taskThread != null) taskThread.execute(watch);
		else watch.run();
	}

	private final EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			task.onFinishSignal.remove(onTaskFinish);
			handOver();
		}
	};

	private void handOver() {
		Runnable finish = new Runnable() {
			@Override
			public void run() {
				// This task may have been cancelled while the hand-over was posted.
				if (isFinished()) return;
				if (task.isCancelled()) cancel();
				else if (task.getError() != null) errorFinish(task.getError());
				else done();
			}
		};
		if (myThreadController != null) myThreadController.execute(finish);
		else finish.run();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		// After this task finishes, for instance by cancel(), a later finish of the other task
		// does nothing here. That task is not cancelled.
		task.onFinishSignal.remove(onTaskFinish);
	}
}
