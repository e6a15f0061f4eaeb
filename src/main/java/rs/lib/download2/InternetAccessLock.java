/*
 * A process-wide flag that blocks new downloads. `setLocked` signals `changed` only on a real
 * change, and it does so outside the lock.
 */
package rs.lib.download2;

import androidx.annotation.MainThread;

@MainThread
public class InternetAccessLock {
	private static Object lock = new Object();
	private static boolean locked = false;

	public static void setLocked(boolean value) {
		synchronized (lock) {
			if (locked == value) return;

			locked = value;
		}

		changed.dispatch(null);
	}

	public static boolean isLocked() {
		synchronized (lock) {
			return locked;
		}
	}

	public static rs.lib.event.Signal changed = new rs.lib.event.Signal();

}
