package yo.lib.stage.landscape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manifest of a landscape, the file manifest.json of its folder, zip (.yla) or asset
 * folder: {"name": .., "outlineBlurRequired": bool (a photo's mask edge is blurred),
 * "vectorScale": number (size of the art over its vector design), "parts": [{"type": part class
 * of yo.lib.parts, "name": content child it works on}, ...]}.
 */
public class LandscapeManifest {
	private final JSONObject json;

	public LandscapeManifest(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		// Null when the manifest has no name.
		return json.optString("name", null);
	}

	public boolean isOutlineBlurRequired() {
		// False when missing.
		return json.optBoolean("outlineBlurRequired");
	}

	public float getVectorScale() {
		// 1 when missing, so the art is at its vector design's size.
		return (float) json.optDouble("vectorScale", 1);
	}

	public JSONArray getParts() {
		JSONArray parts = json.optJSONArray("parts");
		// With no "parts" a new empty array is returned each call, so changes to it are not kept.
		return parts != null ? parts : new JSONArray();
	}

	public static LandscapeManifest parse(String text) throws JSONException {
		// Throws when the text is not a JSON object.
		return new LandscapeManifest(new JSONObject(text));
	}
}
