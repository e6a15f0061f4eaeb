package yo.lib.stage.landscape;

import org.json.JSONObject;

import java.util.Date;

/**
 * What the device keeps about a landscape: whether the user was told of it, when it was unlocked,
 * and whether it is new to the user.
 */
public class LocalLandscapeInfo {
	private boolean notified;
	private boolean isNew;
	private Date unlockTimestamp;

	public boolean isNotified() {
		return notified;
	}

	public void setNotified(boolean value) {
		notified = value;
	}

	public boolean isNew() {
		return isNew;
	}

	public Date getUnlockTimestamp() {
		return unlockTimestamp;
	}

	void writeJson(JSONObject json) throws org.json.JSONException {
		json.put("notified", notified);
		json.put("new", isNew);
		// Without a timestamp the key is left out, and readJson reads the missing key back as
		// null.
		if (unlockTimestamp != null) json.put("unlockTimestamp", unlockTimestamp.getTime());
	}

	void readJson(JSONObject json) {
		// optBoolean gives false for a missing key, so partial JSON reads as not notified and not
		// new.
		notified = json.optBoolean("notified");
		isNew = json.optBoolean("new");
		unlockTimestamp = json.has("unlockTimestamp") ? new Date(json.optLong("unlockTimestamp")) : null;
	}
}
