package yo.host.model.options;

/**
 * The debug switches in the options (node "debug"), and the debug server url.
 */
public class DebugPrefs {
	private static final String NODE = "debug";

	/**
	 * Every debug switch defaults to false when the key or the node is missing.
	 */
	private static boolean get(String key) {
		return Prefs.getBoolean(NODE, key, false);
	}

	private static void set(String key, boolean value) {
		Prefs.put(NODE, key, value);
	}

	/**
	 * The debug mode is on.
	 */
	public static boolean isEnabled() {
		// Reads the same "debugMode" key as isDebugMode(), so the two always agree.
		return isDebugMode();
	}

	public static boolean isDebugMode() {
		return get("debugMode");
	}

	public static void setDebugMode(boolean value) {
		set("debugMode", value);
	}

	/**
	 * The url of the server to use instead of the build's one; null for none.
	 */
	public static String getServerUrl() {
		String url = Prefs.getString(NODE, "serverUrl");
		// An empty string is treated like a missing key: both give null.
		return url == null || url.length() == 0 ? null : url;
	}

	public static boolean isFpsCounterVisible() {
		return get("fpsCounter");
	}

	public static void setFpsCounterVisible(boolean value) {
		set("fpsCounter", value);
	}

	public static boolean isDebugPanelVisible() {
		return get("debugPanel");
	}

	public static void setDebugPanelVisible(boolean value) {
		set("debugPanel", value);
	}

	public static boolean isDebugVisibilityEnabled() {
		return get("debugVisibility");
	}

	public static void setDebugVisibilityEnabled(boolean value) {
		set("debugVisibility", value);
	}

	/**
	 * Landscapes are not locked (written by setDoNotLockLandscapes).
	 */
	public static boolean isLandscapesUnlocked() {
		return get("doNotLockLandscapes");
	}

	public static void setDoNotLockLandscapes(boolean value) {
		set("doNotLockLandscapes", value);
	}

	public static boolean isFragmentUiDisabled() {
		return get("fragmentUiDisabled");
	}

	public static boolean isBannerHidden() {
		return get("bannerHidden");
	}

	/**
	 * Uses the outer class's private get and set, so its key lives in the same "debug" node.
	 */
	public static class ParallaxPrefs {

		public static boolean isPanelVisible() {
			return get("parallaxPanel");
		}

		public static void setPanelVisible(boolean value) {
			set("parallaxPanel", value);
		}
	}
}
