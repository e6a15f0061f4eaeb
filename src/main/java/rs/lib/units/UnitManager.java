package rs.lib.units;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The unit systems and the one the user selected. The weather data come in the units of the
 * "cwf" system (Celsius, m/s, mbar, metres); formatValue() shows them in the selected system.
 */
public class UnitManager {
	public static final String DATA_SYSTEM_ID = "cwf";
	private static UnitManager ourInstance;
	private final Map<String, UnitSystem> mySystems = new LinkedHashMap<>();
	private UnitSystem mySelected;

	private UnitManager() {
		add(new UnitSystem(DATA_SYSTEM_ID, "c", "mps", "mbar", "m", "station"));
		add(new UnitSystem("metric", "c", "mps", "mbar", "km", "sea"));
		add(new UnitSystem("us", "f", "mph", "inhg", "mile", "sea"));
		add(new UnitSystem("uk", "c", "mph", "mbar", "mile", "sea"));
		add(new UnitSystem("custom", "c", "mps", "mbar", "km", "sea"));
		// The default comes from the device locale at first use; select() replaces it.
		mySelected = getUnitSystem(getDefaultId());
	}

	private void add(UnitSystem system) {
		mySystems.put(system.getId(), system);
	}

	public static synchronized UnitManager getInstance() {
		if (ourInstance == null) ourInstance = new UnitManager();
		return ourInstance;
	}

	/**
	 * The selected system.
	 */
	public UnitSystem getUnitSystem() {
		return mySelected;
	}

	/**
	 * Null for an unknown id.
	 */
	public UnitSystem getUnitSystem(String id) {
		return mySystems.get(id);
	}

	/**
	 * "us" in the USA, else "metric".
	 */
	public String getDefaultId() {
		return "US".equals(Locale.getDefault().getCountry()) ? "us" : "metric";
	}

	public void select(String id) {
		UnitSystem system = getUnitSystem(id);
		if (system == null) throw new IllegalArgumentException("Unknown unit system, id=" + id);
		mySelected = system;
	}

	/**
	 * A data value of the aspect in the selected unit, e.g. "+12" for 12.3 (temperature), "1013"
	 * (pressure), "2.5" (distance below 10); with showUnit the unit's label follows, e.g.
	 * "2.5 km". NaN gives "?".
	 */
	public String formatValue(String aspect, float value, boolean showUnit) {
		String unit = mySelected.getUnit(aspect);
		// Checked before rounding, because Math.round(NaN) gives 0 and would show a number.
		if (Float.isNaN(value)) return "?";
		float v = UnitConverter.getInstance().convert(getUnitSystem(DATA_SYSTEM_ID).getUnit(aspect), unit, value);
		String text;
		if ("temperature".equals(aspect)) {
			int t = Math.round(v);
			// Positive values get a plus sign: 0.4 rounds to 0 and shows no sign, and -3 stays
			// "-3".
			text = t > 0 ? "+" + t : Integer.toString(t);
		} else if ("inhg".equals(unit) || ("distance".equals(aspect) && !"m".equals(unit) && v < 10)) {
			// Locale.US keeps the decimal point a dot in any device locale; inHg keeps two
			// decimals, as in "29.92".
			text = String.format(Locale.US, "inhg".equals(unit) ? "%.2f" : "%.1f", v);
		} else {
			text = Integer.toString(Math.round(v));
		}
		return showUnit ? text + " " + UnitNames.getName(unit) : text;
	}
}
