package rs.lib.locale;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.event.Signal;
import rs.lib.util.StreamUtil;

/**
 * The one translator. Keys are English texts or ids; the table of the language comes from the
 * asset lang/LANGUAGE.json, and a key missing there stands for itself.
 */
public class RsLocale {
	public static boolean useStringGlyphs;
	/**
	 * The language is written right to left (set by reload()).
	 */
	public static boolean isRtl;
	private static Map<String, String> table;

	public static String get(String key) {
		// The table is loaded on first use, so get() works before any reload().
		if (table == null) reload();
		String value = table.get(key);
		// A key missing from the table comes back as itself. This also holds when there is no
		// context and the table is empty.
		return value != null ? value : key;
	}

	/**
	 * Translates the pattern, then puts each argument in place of {0}, {1} ...
	 */
	public static String format(String pattern, String... args) {
		// The pattern is translated before the arguments go in, so the arguments themselves are
		// never translated.
		String s = get(pattern);
		for (int i = 0; i < args.length; i++) {
			// Replaces every occurrence of each placeholder. Untranslated, format("{0} of {1}",
			// "3", "5") gives "3 of 5".
			s = s.replace("{" + i + "}", args[i]);
		}
		return s;
	}

	public static String getLanguage(Locale locale) {
		return locale.getLanguage();
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static void reload() {
		Map<String, String> map = new HashMap<>();
		Context context = RsSystem.getInstance().getContext();
		if (context != null) {
			// English is read first and the current language second, so its entries override
			// English. Keys found only in English stay. For "en" the same file is read twice.
			for (String lang : new String[]{"en", getLocale().getLanguage()}) {
				try (InputStream in = context.getAssets().open("lang/" + lang + ".json")) {
					JSONObject json = new JSONObject(StreamUtil.readString(in));
					for (Iterator<String> it = json.keys(); it.hasNext(); ) {
						String key = it.next();
						map.put(key, json.getString(key));
					}
				} catch (Exception e) {
					// A missing or unreadable table is logged and skipped; the entries already
					// read are kept.
					Logger.log("RsLocale: no table for " + lang);
				}
			}
		}
		// The table is replaced whole, only after both files were read.
		table = map;
		isRtl = TextUtils.getLayoutDirectionFromLocale(getLocale()) == View.LAYOUT_DIRECTION_RTL;
		// Listeners run after both the table and isRtl are set.
		onChange.dispatch(null);
	}

	/**
	 * The language of the current locale, e.g. "en".
	 */
	public static String getLang() {
		return getLanguage(getLocale());
	}

	/**
	 * The language code the server knows: Java's old codes become the current ones ("iw" is
	 * "he", "in" is "id", "ji" is "yi").
	 */
	public static String toServerLang(String lang) {
		if ("iw".equals(lang)) return "he";
		if ("in".equals(lang)) return "id";
		if ("ji".equals(lang)) return "yi";
		return lang;
	}

	/**
	 * Tells that the table was loaded anew (reload()).
	 */
	public static final Signal onChange = new Signal();

	/**
	 * The language code of the locale that formats dates and texts ("ja" orders them its own
	 * way).
	 */
	public static String resolveLanguage(Locale locale) {
		return toServerLang(getLanguage(locale));
	}

	/**
	 * The language whose order of date parts applies to the language (TimeUtils.joinDateParts).
	 */
	public static String resolveDateFormat(String lang) {
		// Goes through the same mapping as resolveLanguage, so "iw" gives "he".
		return resolveLanguage(new Locale(lang));
	}
}
