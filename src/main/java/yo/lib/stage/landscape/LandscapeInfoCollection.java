package yo.lib.stage.landscape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import rs.lib.RsSystem;
import rs.lib.event.Signal;

/**
 * The landscape infos by id (compared in LandscapeInfo.normalizeUrl form). With main-thread
 * protection on, it may be used on the main thread only.
 */
public class LandscapeInfoCollection {
	private static LandscapeInfoCollection instance;
	public final Signal onLocalInfoChange = new Signal();
	private final HashMap<String, LandscapeInfo> infos = new HashMap<>();
	private boolean mainThreadProtection;

	/**
	 * Made on first use; synchronized so two threads get one instance.
	 */
	public static synchronized LandscapeInfoCollection geti() {
		if (instance == null) instance = new LandscapeInfoCollection();
		return instance;
	}

	public synchronized LandscapeInfo get(String id) {
		checkThread();
		// Built-in ids with the same name after the last dot share one entry: "a.forest" and
		// "b.forest" get the same info.
		return id == null ? null : infos.get(LandscapeInfo.normalizeUrl(id));
	}

	public synchronized void put(LandscapeInfo info) {
		checkThread();
		// A later info under the same key replaces the earlier one.
		infos.put(LandscapeInfo.normalizeUrl(info.getId()), info);
	}

	public void enableMainThreadProtection() {
		// Off until this call; this class has no way to turn it off again.
		mainThreadProtection = true;
	}

	/**
	 * Tells that the local info of some landscapes changed.
	 */
	public void dispatchLocalInfoChange() {
		// Neither synchronized nor thread-checked, unlike get and put.
		onLocalInfoChange.dispatch(null);
	}

	/**
	 * Writes the local info of each landscape on the device: {"id": .., "notified": .., ...}.
	 */
	public synchronized void writeJson(JSONArray array) {
		try {
			for (LandscapeInfo info : infos.values()) {
				// Landscapes not on the device are left out.
				if (info.getLocalInfo() == null) continue;
				JSONObject json = new JSONObject();
				json.put("id", info.getId());
				info.getLocalInfo().writeJson(json);
				array.put(json);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the local infos written by writeJson, adding the landscapes not yet known.
	 */
	public synchronized void readJson(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			// get and put check the thread, so with protection on readJson must also run on the
			// main thread.
			LandscapeInfo info = get(json.getString("id"));
			if (info == null) {
				info = new LandscapeInfo(json.getString("id"));
				put(info);
			}
			// An existing local info is updated in place, not replaced.
			if (info.getLocalInfo() == null) info.setLocalInfo(new LocalLandscapeInfo());
			info.getLocalInfo().readJson(json);
		}
	}

	private void checkThread() {
		if (mainThreadProtection && Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new IllegalStateException("LandscapeInfoCollection is used off the main thread");
		}
	}
}
