package yo.lib.model.weather;

import rs.lib.locale.RsLocale;

/**
 * The sky descriptions the server sends are English phrases ("Partly cloudy", "Light rain");
 * this gives them in the user's language.
 */
public class SkyDescriptionLocale {

	public static String get(String descriptionId) {
		// The English phrase itself is the locale key.
		return RsLocale.get(descriptionId);
	}
}
