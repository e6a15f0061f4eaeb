package yo.host.model;

/**
 * Flavour of the build, set by Host() before any library code runs.
 */
public class AppConfig {
	/**
	 * These are the defaults until Host() sets them: not premium, store PLAY_STORE.
	 */
	public static Boolean premium = Boolean.FALSE;
	public static HostModel.Store store = HostModel.Store.PLAY_STORE;
}
