/*
 * Static access for the package's prefs classes to their nodes, which are child objects of the
 * Options tree. Each read and write holds the tree's lock, as Options.load() and save() do, and
 * the typed getters fall back to the given default when a value is missing.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Reads and writes the values of one node of the options; a write saves the options.
 */
final class Prefs {

	private Prefs() {
	}

	private static JSONObject getData() {
		return Options.getInstance().getData();
	}

	static Object get(String node, String key) {
		JSONObject data = getData();
		synchronized (data) {
			JSONObject o = JsonUtil.getObject(data, node);
			return o == null ? null : o.opt(key);
		}
	}

	static void put(String node, String key, Object value) {
		JSONObject data = getData();
		synchronized (data) {
			JSONObject o = JsonUtil.getObject(data, node, true);
			// A null value removes the key, so the next read gives the getter's default again.
			if (value == null) o.remove(key);
			else JsonUtil.put(o, key, value);
		}
		Options.getInstance().invalidate();
	}

	static boolean getBoolean(String node, String key, boolean defaultValue) {
		Object value = get(node, key);
		// A non-Boolean value is parsed from its text: "true" in any letter case gives true, and
		// anything else gives false rather than the default.
		return value instanceof Boolean ? (Boolean) value : value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	static long getLong(String node, String key, long defaultValue) {
		Object value = get(node, key);
		if (value instanceof Number) return ((Number) value).longValue();
		try {
			// Text that is no number, such as "abc", also gives the default through the catch
			// below.
			return value == null ? defaultValue : Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static float getFloat(String node, String key, float defaultValue) {
		Object value = get(node, key);
		if (value instanceof Number) return ((Number) value).floatValue();
		try {
			return value == null ? defaultValue : Float.parseFloat(value.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static String getString(String node, String key) {
		Object value = get(node, key);
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}
}
