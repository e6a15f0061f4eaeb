package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON helper: values get and put by key or by a slash path such as "sky/clouds". A null
 * object or a missing node reads as null.
 */
public class JsonUtil {

	/**
	 * The object at the path, or null. With create, missing objects on the way are added.
	 */
	public static JSONObject getObject(JSONObject o, String path, boolean create) {
		if (o == null) return null;
		JSONObject node = o;
		// split drops trailing empty parts, so "a/b/" reads like "a/b".
		for (String key : path.split("/")) {
			Object child = node.opt(key);
			// A non-object value on the way counts as missing. With create it is replaced by a new
			// object.
			if (!(child instanceof JSONObject)) {
				if (!create) return null;
				child = new JSONObject();
				put(node, key, child);
			}
			node = (JSONObject) child;
		}
		return node;
	}

	public static JSONObject getObject(JSONObject o, String path) {
		return getObject(o, path, false);
	}

	/**
	 * The object as text, for messages.
	 */
	public static String getObject(JSONObject o) {
		return String.valueOf(o);
	}

	/**
	 * The node at the path, an object or an array, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findNode(JSONObject o, String path) {
		// With no slash, the key is read from o itself.
		int i = path.lastIndexOf('/');
		JSONObject parent = i == -1 ? o : getObject(o, path.substring(0, i), false);
		// A JSON null comes back as JSONObject.NULL. The wrong T throws ClassCastException at the
		// caller.
		return parent == null ? null : (T) parent.opt(path.substring(i + 1));
	}

	public static JSONObject ensureJsonObject(JSONObject o, String key) {
		// The key may be a path. Every missing object on it is created.
		return getObject(o, key, true);
	}

	public static JSONArray getArray(JSONObject o, String path, boolean create) {
		if (o == null) return null;
		int i = path.lastIndexOf('/');
		JSONObject parent = i == -1 ? o : getObject(o, path.substring(0, i), create);
		if (parent == null) return null;
		String key = path.substring(i + 1);
		Object value = parent.opt(key);
		// A value of another type reads as null, or with create is replaced by a new array.
		if (value instanceof JSONArray) return (JSONArray) value;
		if (!create) return null;
		JSONArray array = new JSONArray();
		put(parent, key, array);
		return array;
	}

	public static JSONArray findJsonArray(JSONObject o, String path) {
		return getArray(o, path, false);
	}

	private static Object getValue(JSONObject o, String path) {
		if (o == null) return null;
		int i = path.lastIndexOf('/');
		JSONObject parent = i == -1 ? o : getObject(o, path.substring(0, i), false);
		if (parent == null) return null;
		Object value = parent.opt(path.substring(i + 1));
		// A JSON null reads as null, like a missing key.
		return value == JSONObject.NULL ? null : value;
	}

	public static String getString(JSONObject o, String path) {
		Object value = getValue(o, path);
		// Numbers and booleans come back as text, for example 3 as "3".
		return value == null ? null : value.toString();
	}

	/**
	 * Reads true/false written as a boolean or as text.
	 */
	public static boolean getBoolean(JSONObject o, String path, boolean defaultValue) {
		String s = getString(o, path);
		// Only "true", in any case, is true. Other text such as "yes" or "1" gives false, not the
		// default.
		return s == null ? defaultValue : Boolean.parseBoolean(s);
	}

	/**
	 * NaN when the value is missing or not a number.
	 */
	public static float getFloat(JSONObject o, String path) {
		String s = getString(o, path);
		if (s == null) return Float.NaN;
		try {
			// For example, "12.5" gives 12.5, while "abc" gives NaN.
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	public static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			// org.json throws here for a null key or a non-finite number; the error is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null value removes the key.
	 */
	public static void putString(JSONObject o, String key, String value) {
		// The key is a single key, not a path.
		put(o, key, value);
	}

	public static void removeKey(JSONObject o, String path) {
		int i = path.lastIndexOf('/');
		JSONObject parent = i == -1 ? o : getObject(o, path.substring(0, i), false);
		// A missing parent changes nothing.
		if (parent != null) parent.remove(path.substring(i + 1));
	}

	/**
	 * Indented text of the object.
	 */
	public static String format(JSONObject o) {
		if (o == null) return "null";
		try {
			// Indented by 2 spaces. On error it falls back to one-line text.
			return o.toString(2);
		} catch (JSONException e) {
			return o.toString();
		}
	}

	/**
	 * The second line of a location search suggestion: its region and country, e.g.
	 * "England, United Kingdom"; empty when the suggestion has neither.
	 */
	public static String formatSubtitle(JSONObject o) {
		StringBuilder sb = new StringBuilder();
		for (String key : new String[]{"region_name", "country_name"}) {
			String value = o.optString(key, null);
			if (value == null || value.isEmpty()) continue;
			// A comma only between two present parts, so a region alone gives just "England".
			if (sb.length() > 0) sb.append(", ");
			sb.append(value);
		}
		return sb.toString();
	}
}
