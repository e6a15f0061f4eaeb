package rs.lib;

/**
 * Defers work until the host is loaded.
 */
public abstract class Dispatcher {

	/**
	 * Runs r once the host is ready.
	 */
	public abstract void post(Runnable r);

	/**
	 * Whether the host is loaded yet.
	 */
	public abstract boolean isReady();
}
