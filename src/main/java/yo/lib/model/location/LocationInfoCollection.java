package yo.lib.model.location;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.event.DataEvent;
import rs.lib.event.Signal;

/**
 * Every LocationInfo the app knows, by id. onChange sends a DataEvent whose data is the
 * LocationInfoDelta of one info, or null when the whole collection changed.
 */
public class LocationInfoCollection {
	private static LocationInfoCollection ourInstance;
	public final Signal onChange = new Signal();
	/**
	 * A concurrent map, so get and put need no lock.
	 */
	private final Map<String, LocationInfo> myMap = new ConcurrentHashMap<>();

	/**
	 * Synchronized so two threads cannot create two instances.
	 */
	public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) ourInstance = new LocationInfoCollection();
		return ourInstance;
	}

	public LocationInfo get(String id) {
		// The map takes no null key, so a null id is answered here.
		if (id == null) return null;
		return myMap.get(id);
	}

	public void put(LocationInfo info) {
		myMap.put(info.getId(), info);
	}

	public Map<String, LocationInfo> getMap() {
		// The live map, not a copy; cloneCollectedIds gives a copy of the ids.
		return myMap;
	}

	public Set<String> cloneCollectedIds() {
		return new HashSet<>(myMap.keySet());
	}

	/**
	 * Tells the listeners that infos changed in place, e.g. their digests were discarded.
	 */
	public void apply() {
		// Null data tells listeners to treat every info as changed.
		onChange.dispatch(new DataEvent("change", null));
	}
}
