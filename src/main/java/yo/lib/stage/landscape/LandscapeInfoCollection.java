package yo.lib.stage.landscape;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.event.Signal;

/**
 * Every LandscapeInfo the app knows, by landscape id. onLocalInfoChange tells that the local
 * state of landscapes (e.g. notified) changed.
 */
public class LandscapeInfoCollection {
	private static LandscapeInfoCollection ourInstance;
	public final Signal onLocalInfoChange = new Signal();
	private final Map<String, LandscapeInfo> myMap = new ConcurrentHashMap<>();

	public static synchronized LandscapeInfoCollection geti() {
		if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
		return ourInstance;
	}

	public LandscapeInfo get(String id) {
		return myMap.get(id);
	}

	public void put(LandscapeInfo info) {
		myMap.put(info.getId(), info);
	}

	public void dispatchLocalInfoChange() {
		onLocalInfoChange.dispatch(null);
	}
}
