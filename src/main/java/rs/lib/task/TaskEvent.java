package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
	public Task target;
	public boolean consumed;

	public TaskEvent(String type) {
		super(type);
	}

	public TaskEvent(Task task) {
		// Has no type; the task is the target.
		super(null);
		target = task;
	}

	public Task getTask() {
		return target;
	}

	public void setTarget(Object target) {
		// Throws ClassCastException for a target that is not a Task.
		this.target = (Task) target;
	}

	/**
	 * Marks the event as handled, so that later handlers may leave it.
	 */
	public void consume() {
		consumed = true;
	}
}
