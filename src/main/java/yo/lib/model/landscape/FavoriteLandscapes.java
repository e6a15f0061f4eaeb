package yo.lib.model.landscape;

import java.util.ArrayList;

import rs.lib.event.Signal;

/**
 * The user's favourite landscapes, in order; the first is the default one. onChange tells of
 * each change.
 */
public class FavoriteLandscapes {
	public final Signal onChange = new Signal();
	private final ArrayList<String> ids = new ArrayList<>();

	public void add(String id) {
		// A duplicate is ignored and sends no change.
		if (ids.contains(id)) return;
		ids.add(id);
		onChange.dispatch(null);
	}

	public void clear() {
		// Sends a change even when the list was already empty.
		ids.clear();
		onChange.dispatch(null);
	}

	public ArrayList<String> getIds() {
		// A copy; changing it leaves the favourites as they are.
		return new ArrayList<>(ids);
	}

	public String getDefaultId() {
		return ids.isEmpty() ? null : ids.get(0);
	}
}
