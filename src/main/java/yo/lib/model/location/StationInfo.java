/*
 * Describes a weather station read from and written to JSON, with its id, name and
 * personal-station flag; instances come only from fromJson, so the id is never null.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather station: {"id", "name", "pws": "true" for a personal weather station}.
 */
public class StationInfo {
	private final String myId;
	private final String myName;
	private final boolean myIsPws;

	private StationInfo(String id, String name, boolean isPws) {
		myId = id;
		myName = name;
		myIsPws = isPws;
	}

	/**
	 * Null for a null node or one without an id.
	 */
	public static StationInfo fromJson(JSONObject json) {
		String id = JsonUtil.getString(json, "id");
		if (id == null) return null;
		return new StationInfo(id, JsonUtil.getString(json, "name"), JsonUtil.getBoolean(json, "pws", false));
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putString(json, "name", myName);
		// The flag is written only when set; a missing "pws" reads back as false.
		if (myIsPws) JsonUtil.put(json, "pws", true);
		return json;
	}

	public String getId() {
		return myId;
	}

	public boolean isPws() {
		return myIsPws;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StationInfo)) return false;
		StationInfo s = (StationInfo) o;
		// Equality ignores the name, so a renamed station stays equal; hashCode hashes the id
		// alone to match.
		return myId.equals(s.myId) && myIsPws == s.myIsPws;
	}

	@Override
	public int hashCode() {
		return myId.hashCode();
	}
}
