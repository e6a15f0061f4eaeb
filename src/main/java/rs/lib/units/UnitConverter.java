package rs.lib.units;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts values between units of one aspect: temperature (c, f), wind_speed (mps, kph, mph,
 * knot), pressure (mbar, hpa, inhg, mmhg) and distance (m, km, mile).
 */
public class UnitConverter {
	/**
	 * Created lazily under the class lock by getInstance().
	 */
	private static UnitConverter ourInstance;
	/**
	 * unit -> {factor, offset}: value in the unit = base value * factor + offset, the base units
	 * being c, mps, mbar and m.
	 */
	private final Map<String, float[]> myUnits = new HashMap<>();

	private UnitConverter() {
		put("c", 1, 0);
		put("f", 1.8f, 32);
		put("mps", 1, 0);
		put("kph", 3.6f, 0);
		// 10 mps times 2.2369363 gives about 22.4 mph.
		put("mph", 2.2369363f, 0);
		put("knot", 1.9438445f, 0);
		put("mbar", 1, 0);
		put("hpa", 1, 0);
		put("inhg", 0.02953f, 0);
		put("mmhg", 0.7500617f, 0);
		put("m", 1, 0);
		put("km", 0.001f, 0);
		put("mile", 1 / 1609.344f, 0);
	}

	private void put(String unit, float factor, float offset) {
		myUnits.put(unit, new float[]{factor, offset});
	}

	public static synchronized UnitConverter getInstance() {
		if (ourInstance == null) ourInstance = new UnitConverter();
		return ourInstance;
	}

	public float convert(String fromUnit, String toUnit, float value) {
		// The same unit returns the value unchanged, even for a name not in the table.
		if (fromUnit.equals(toUnit)) return value;
		float[] from = myUnits.get(fromUnit);
		float[] to = myUnits.get(toUnit);
		if (from == null || to == null) throw new IllegalArgumentException("Unknown unit, from=" + fromUnit + ", to=" + toUnit);
		// Goes through the base unit: 86 f gives (86 - 32) / 1.8 = 30 c, which is then scaled and
		// offset into the target unit.
		float base = (value - from[1]) / from[0];
		return base * to[0] + to[1];
	}
}
