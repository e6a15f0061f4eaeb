package rs.lib.locale;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import rs.lib.Logger;
import rs.lib.RsSystem;
import yo.host.model.StartupGate;

/**
 * Selects the app's language and writes the locale file of it.
 */
public class LocaleUtils {
	public static StartupGate startupGate;
	private static String localeCode;

	/**
	 * The code of the locale's language, with the country where the language has variants by
	 * country ("pt-BR", "zh-TW"), else the language alone ("de").
	 */
	public static String toLanguageCode(Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// Only Portuguese and Chinese keep the country. A locale with no country gives the bare
		// language, so "zh" with no region gives "zh".
		if (("pt".equals(language) || "zh".equals(language)) && country.length() != 0) {
			return language + "-" + country;
		}
		return language;
	}

	/**
	 * The English name of the language of the code: "de" gives "German".
	 */
	public static String getLanguageName(String id) {
		return Locale.forLanguageTag(id).getDisplayLanguage(Locale.ENGLISH);
	}

	/**
	 * Makes the language of the code the one the app's texts are read in.
	 */
	public static void setLanguage(String id) {
		Locale.setDefault(Locale.forLanguageTag(id));
	}

	public static void setLocaleCode(String id) {
		localeCode = id;
	}

	/**
	 * Writes the file at the path (in the app's files) that tells pages shown by the app the
	 * locale of the code.
	 */
	public static void writeLocaleFile(String path, String id) {
		Context context = RsSystem.getInstance().getContext();
		File file = new File(context.getFilesDir(), path);
		// Makes the folders of the path first, so that a nested path can be written on the first
		// run.
		file.getParentFile().mkdirs();
		// The id is put between the quotes as it stands: "de" gives the line var locale = "de";
		String text = "var locale = \"" + id + "\";\n";
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A failed write is logged and not thrown, so callers go on without the file.
			Logger.logException(e);
		}
	}
}
