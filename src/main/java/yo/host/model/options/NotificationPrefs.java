package yo.host.model.options;

/**
 * The switches of the ongoing notification in the options (node "notification").
 */
public class NotificationPrefs {
	private static final String NODE = "notification";

	/**
	 * Every switch of this node defaults to true, so an empty tree shows everything.
	 */
	private static boolean get(String key, boolean defaultValue) {
		return Prefs.getBoolean(NODE, key, defaultValue);
	}

	private static void set(String key, boolean value) {
		Prefs.put(NODE, key, value);
	}

	/**
	 * The ongoing notification is shown.
	 */
	public static boolean isEnabled() {
		return get("enabled", true);
	}

	public static void setEnabled(boolean value) {
		set("enabled", value);
	}

	/**
	 * The notification stays in the list (below API 21 this is asked besides isEnabled()).
	 */
	public static boolean isVisible() {
		return get("visible", true);
	}

	public static boolean isShowOnLockScreen() {
		return get("showOnLockScreen", true);
	}

	public static void setShowOnLockScreen(boolean value) {
		set("showOnLockScreen", value);
	}

	public static boolean isTemperatureInStatusBar() {
		return get("temperatureInStatusBar", true);
	}

	public static void setTemperatureInStatusBar(boolean value) {
		set("temperatureInStatusBar", value);
	}

	public static boolean isForecastVisible() {
		return get("forecastVisible", true);
	}

	public static void setForecastVisible(boolean value) {
		set("forecastVisible", value);
	}

	public static boolean isNewLandscapeEnabled() {
		return get("newLandscape", true);
	}

	public static void setNewLandscapeEnabled(boolean value) {
		set("newLandscape", value);
	}

	/**
	 * "day" (white), "night" (black) or "default" (the system's notification look).
	 */
	public static String getTheme() {
		String theme = Prefs.getString(NODE, "theme");
		// A missing key and a stored JSON null both read as "default".
		return theme == null ? "default" : theme;
	}

	public static void setTheme(String value) {
		// Passing null removes the key, which then reads back as "default".
		Prefs.put(NODE, "theme", value);
	}
}
