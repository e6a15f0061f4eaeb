package rs.lib.event;

import rs.lib.thread.ThreadController;

/**
 * Base of an event source: its listeners are added to the object itself.
 */
public class EventDispatcher extends Signal {

	/**
	 * Delivers the event on the target's thread; a null target or the target's own thread
	 * delivers it at once.
	 */
	public void dispatchEvent(final Event e, ThreadController target) {
		if (target == null || target.getThread() == Thread.currentThread()) {
			dispatch(e);
			return;
		}
		// Posted, so listeners get the event after this method returns. The event must not be
		// changed meanwhile.
		target.post(new Runnable() {
			@Override
			public void run() {
				dispatch(e);
			}
		});
	}
}
