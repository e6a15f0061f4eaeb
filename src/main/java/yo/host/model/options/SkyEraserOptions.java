package yo.host.model.options;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The params the sky eraser was last used with, in the options (node "skyEraser"): each value
 * of the Bundle with its kind (String, Integer, Long, Float, Double, Boolean).
 */
public class SkyEraserOptions {
	private static final String NODE = "skyEraser";

	/**
	 * The saved params; null when none were saved.
	 */
	public Bundle getParams() {
		Object value = Prefs.get(NODE, "params");
		if (!(value instanceof JSONObject)) return null;
		JSONObject json = (JSONObject) value;
		Bundle bundle = new Bundle();
		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			String key = it.next();
			JSONArray entry = json.optJSONArray(key);
			// Entries that are not arrays are skipped.
			if (entry == null) continue;
			String kind = entry.optString(0);
			// Kinds other than the six listed here are dropped on reading.
			switch (kind) {
				case "String": bundle.putString(key, entry.optString(1)); break;
				case "Integer": bundle.putInt(key, entry.optInt(1)); break;
				case "Long": bundle.putLong(key, entry.optLong(1)); break;
				// A float comes back through a double and is then narrowed, so it can differ in
				// the last digits.
				case "Float": bundle.putFloat(key, (float) entry.optDouble(1)); break;
				case "Double": bundle.putDouble(key, entry.optDouble(1)); break;
				case "Boolean": bundle.putBoolean(key, entry.optBoolean(1)); break;
			}
		}
		return bundle;
	}

	public void setParams(Bundle params) {
		JSONObject json = new JSONObject();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) continue;
			JSONArray entry = new JSONArray();
			// Each value is stored as [simple class name, value], and getParams relies on that
			// name.
			entry.put(value.getClass().getSimpleName());
			// Numbers and booleans keep their JSON type; any other value is stored as its text.
			entry.put(value instanceof Number || value instanceof Boolean ? value : value.toString());
			try {
				json.put(key, entry);
			} catch (org.json.JSONException e) {
				throw new RuntimeException(e);
			}
		}
		Prefs.put(NODE, "params", json);
	}
}
