package rs.lib.task;

import java.util.ArrayList;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs its child tasks and finishes when every child has finished, with the first error among
 * them if any (a failed child does not cut the others short). A child added as "successive"
 * starts only when the children before it have finished; the others start with the composite, or
 * at once when the composite is already running. A child added with countProgress adds its units
 * to the composite's progress.
 */
public class CompositeTask extends Task {
	private final ArrayList<Task> children = new ArrayList<>();
	private final ArrayList<Task> successive = new ArrayList<>();
	private final ArrayList<Task> counted = new ArrayList<>();

	public void add(Task task) {
		// By default a child counts toward progress and starts without waiting.
		add(task, true, null);
	}

	public void add(Task task, boolean countProgress) {
		add(task, countProgress, null);
	}

	public void add(Task task, boolean countProgress, String order) {
		children.add(task);
		if ("successive".equals(order)) successive.add(task);
		if (countProgress) counted.add(task);
		// Initialised when added, so the child's doInit runs before any start.
		task.init();
		task.onProgressSignal.add(childProgress);
		task.onErrorSignal.add(childError);
		task.onFinishSignal.add(childFinish);
		// On a running composite the new child starts at once, unless it is successive and must
		// wait.
		if (myIsRunning) startChildren();
	}

	@Override
	protected void doStart() {
		startChildren();
		// Checked right after starting, so a composite with no children, or only finished ones,
		// finishes at once.
		checkFinished();
	}

	private void startChildren() {
		// Iterates a copy, because a child can finish during start() and re-enter here through
		// childFinish or add().
		for (Task child : new ArrayList<>(children)) {
			// A child that finished during start() may have finished the composite. Then nothing
			// more is started.
			if (!myIsRunning) return;
			if (child.isRunning() || child.isFinished()) continue;
			// A successive child waits for every child added before it, not only for the earlier
			// successive ones.
			if (successive.contains(child) && !previousFinished(child)) continue;
			child.start();
		}
	}

	private boolean previousFinished(Task child) {
		for (Task t : children) {
			if (t == child) return true;
			if (!t.isFinished()) return false;
		}
		return true;
	}

	private void checkFinished() {
		if (!myIsRunning) return;
		RsError error = null;
		for (Task t : children) {
			if (!t.isFinished()) return;
			// The first error in the order of adding wins, not the first in time.
			if (error == null) error = t.getError();
		}
		if (error != null) errorFinish(error);
		else done();
	}

	@Override
	protected void doRetry(boolean manual) {
		for (Task t : children) {
			// Only children that hold an error yet are unfinished, that is, retriable ones, are
			// retried with their error cleared.
			if (t.getError() != null && !t.isFinished()) t.retry(manual, true);
		}
	}

	@Override
	protected void doFinish(TaskEvent e) {
		for (Task t : children) {
			t.onProgressSignal.remove(childProgress);
			t.onErrorSignal.remove(childError);
			t.onFinishSignal.remove(childFinish);
			// Only a cancelled composite cancels its unfinished children. The listeners are taken
			// off first, so those cancels do not reach the composite.
			if (myIsCancelled && !t.isFinished()) t.cancel();
		}
	}

	private final EventListener childProgress = new EventListener() {
		@Override
		public void onEvent(Event e) {
			int units = 0;
			int total = 0;
			for (Task t : counted) {
				// A finished child counts as complete. A child at 3 of 10 plus a finished child of
				// 5 gives 8 of 15.
				units += t.isFinished() ? t.getTotalUnits() : t.getUnits();
				total += t.getTotalUnits();
			}
			progress(units, total);
		}
	};

	private final EventListener childError = new EventListener() {
		@Override
		public void onEvent(Event e) {
			TaskEvent event = (TaskEvent) e;
			// A child that can't be retried finishes with its error; the composite takes it on
			// once every child has finished.
			if (event.getTask().userCanRetryAfterError) retranslateOnError(event);
		}
	};

	private final EventListener childFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			startChildren();
			checkFinished();
		}
	};
}
