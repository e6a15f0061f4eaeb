/*
 * Keeps one string across process restarts under a single key in the private shared preferences
 * file "StateStore", read and written through the app context by a lazily made single instance.
 */
package rs.lib.state;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.RsSystem;

/**
 * One string value that outlives the process, kept in the app's shared preferences.
 */
public class StateStore {
	private static final String KEY = "storedValue";
	private static StateStore instance;

	public static StateStore getInstance() {
		if (instance == null) instance = new StateStore();
		return instance;
	}

	private SharedPreferences getPrefs() {
		return RsSystem.getInstance().getContext().getSharedPreferences("StateStore", Context.MODE_PRIVATE);
	}

	public String getStoredValue() {
		// Null until a value has been stored.
		return getPrefs().getString(KEY, null);
	}

	public void setStoredValue(String value) {
		// apply() writes to disk in the background.
		getPrefs().edit().putString(KEY, value).apply();
	}
}
