package yo.host.model.options;

import org.json.JSONArray;

import yo.lib.effects.eggHunt.EggHuntModel;

/**
 * The egg hunt's state in the options (node "eggHunt").
 */
public class EggHuntPrefs {
	private static final String NODE = "eggHunt";

	/**
	 * Writes whether the welcome was seen and the indexes of the found eggs.
	 */
	public static void save(EggHuntModel model) {
		JSONArray found = new JSONArray();
		// Only found eggs are stored, as indexes from 0 to EGG_COUNT - 1; an empty array means
		// none found.
		for (int i = 0; i < EggHuntModel.EGG_COUNT; i++) {
			if (model.getEgg(i).found) found.put(i);
		}
		Prefs.put(NODE, "welcomeSeen", model.welcomeSeen);
		Prefs.put(NODE, "found", found);
	}

	/**
	 * Reads back what save wrote.
	 */
	public static void load(EggHuntModel model) {
		model.welcomeSeen = Prefs.getBoolean(NODE, "welcomeSeen", false);
		Object found = Prefs.get(NODE, "found");
		// Found flags are only ever set here, never cleared, so eggs keep the flags they already
		// had.
		if (!(found instanceof JSONArray)) return;
		for (int i = 0; i < ((JSONArray) found).length(); i++) {
			model.getEgg(((JSONArray) found).optInt(i)).found = true;
		}
	}
}
