package yo.host.model.options;

/**
 * The tutorial's state in the options (node "tutorial").
 */
public class TutorialPrefs {
	private static final String NODE = "tutorial";

	public static boolean isDone() {
		return Prefs.getBoolean(NODE, "done", false);
	}
}
