package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * Keeps the work items (tasks) that are running while it watches, and dispatches onFinishSignal
 * when the last of them has finished.
 */
public class WorkWatcher {
	public final Signal onFinishSignal = new Signal();
	private final List<Task> myItems = new ArrayList<>();
	private boolean myIsWatching;

	private final EventListener onItemFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Task item = ((TaskEvent) e).getTask();
			// The listener takes itself off the finished item.
			item.onFinishSignal.remove(this);
			myItems.remove(item);
			// Fires each time the list becomes empty, so it can fire again after new items are
			// added.
			if (myItems.isEmpty()) onFinishSignal.dispatch(null);
		}
	};

	public void setWatcher(boolean value) {
		myIsWatching = value;
	}

	public void add(Task item) {
		// Items are ignored while not watching, when already finished, or when already kept.
		// Turning watching off keeps the items already added.
		if (!myIsWatching || item.isFinished() || myItems.contains(item)) return;
		myItems.add(item);
		item.onFinishSignal.add(onItemFinish);
	}

	/**
	 * No watched item is running.
	 */
	public boolean isFinished() {
		// Also true when nothing was ever added.
		return myItems.isEmpty();
	}
}
