/*
 * Maps unit ids to display labels and passes each known label through RsLocale.get to translate
 * it; an id missing from the table comes back unchanged and untranslated.
 */
package rs.lib.units;

import java.util.HashMap;
import java.util.Map;

import rs.lib.locale.RsLocale;

/**
 * The label shown after a value of a unit, translated.
 */
public class UnitNames {
	private static final Map<String, String> NAMES = new HashMap<>();

	static {
		NAMES.put("c", "\u00B0C");
		NAMES.put("f", "\u00B0F");
		NAMES.put("mps", "m/s");
		NAMES.put("kph", "km/h");
		NAMES.put("mph", "mph");
		NAMES.put("knot", "kn");
		NAMES.put("mbar", "mbar");
		NAMES.put("hpa", "hPa");
		NAMES.put("inhg", "inHg");
		NAMES.put("mmhg", "mmHg");
		NAMES.put("m", "m");
		NAMES.put("km", "km");
		NAMES.put("mile", "mi");
	}

	public static String getName(String unitId) {
		String name = NAMES.get(unitId);
		// An id not in the table, such as "knots", returns "knots" itself.
		return name == null ? unitId : RsLocale.get(name);
	}
}
