package rs.lib.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Listener list. Listeners are called in the order they were added; one removed during a dispatch
 * is not called any more, one added during a dispatch is called from the next dispatch on.
 */
public class Signal {
	private final ArrayList<EventListener> listeners = new ArrayList<>();
	private final Set<EventListener> once = new HashSet<>();

	public synchronized void add(EventListener listener) {
		// Duplicates are ignored, so a listener runs at most once per dispatch.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * The listener is removed before it is called for the first time.
	 */
	public synchronized void addOnce(EventListener listener) {
		add(listener);
		once.add(listener);
	}

	public synchronized void remove(EventListener listener) {
		listeners.remove(listener);
		once.remove(listener);
	}

	public synchronized void removeAll() {
		listeners.clear();
		once.clear();
	}

	public synchronized boolean has(EventListener listener) {
		return listeners.contains(listener);
	}

	public void dispatch(Event e) {
		EventListener[] snapshot;
		synchronized (this) {
			// The snapshot fixes the order and leaves out listeners added during this dispatch.
			snapshot = listeners.toArray(new EventListener[0]);
		}
		for (EventListener listener : snapshot) {
			synchronized (this) {
				// Skips a listener removed since the snapshot.
				if (!listeners.contains(listener)) continue;
				// A once listener is removed before its call, so a nested dispatch does not call
				// it again.
				if (once.remove(listener)) listeners.remove(listener);
			}
			// Called outside the lock, so other threads can add or remove listeners while it runs.
			listener.onEvent(e);
		}
	}
}
