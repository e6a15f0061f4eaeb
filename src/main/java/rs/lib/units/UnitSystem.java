package rs.lib.units;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import rs.lib.json.JsonUtil;

/**
 * The unit of each aspect (temperature, wind_speed, pressure, distance) and the pressure level
 * shown ("sea" or "station"). A custom system reads its units from JSON
 * {"temperature": "f", ..., "pressureLevel": "sea"}.
 */
public class UnitSystem {
	private static final String[] ASPECTS = {"temperature", "wind_speed", "pressure", "distance"};
	private final String myId;
	private final Map<String, String> myUnits = new HashMap<>();
	private final Map<String, String> myPendingUnits = new HashMap<>();
	private String myPressureLevel;
	private String myPendingPressureLevel;

	UnitSystem(String id, String temperature, String windSpeed, String pressure, String distance, String pressureLevel) {
		myId = id;
		// The order must match ASPECTS.
		String[] units = {temperature, windSpeed, pressure, distance};
		for (int i = 0; i < ASPECTS.length; i++) {
			myUnits.put(ASPECTS[i], units[i]);
		}
		myPressureLevel = pressureLevel;
	}

	public String getId() {
		return myId;
	}

	public String getUnit(String aspect) {
		return myUnits.get(aspect);
	}

	public boolean isFahrenheit() {
		return "f".equals(getUnit("temperature"));
	}

	public String getPressureLevel() {
		return myPressureLevel;
	}

	/**
	 * Whether formatValue() writes temperatures with a degree sign; it writes the number alone.
	 */
	public boolean hasDegreeSign() {
		return false;
	}

	/**
	 * Reads units to take at the next apply().
	 */
	public void readJson(JSONObject json) {
		for (String aspect : ASPECTS) {
			String unit = JsonUtil.getString(json, aspect);
			// An aspect missing from the JSON keeps its current unit.
			if (unit != null) myPendingUnits.put(aspect, unit);
		}
		// A missing pressureLevel leaves null here, and apply() then keeps the current level.
		myPendingPressureLevel = JsonUtil.getString(json, "pressureLevel");
	}

	public void writeJson(JSONObject json) {
		for (String aspect : ASPECTS) {
			JsonUtil.putString(json, aspect, myUnits.get(aspect));
		}
		JsonUtil.putString(json, "pressureLevel", myPressureLevel);
	}

	/**
	 * Takes the units read; a unit the converter does not know for the aspect is left out.
	 */
	public void apply() {
		UnitConverter converter = UnitConverter.getInstance();
		for (Map.Entry<String, String> entry : myPendingUnits.entrySet()) {
			try {
				// A trial conversion from the current unit tests the new one; if the converter
				// throws, the old unit stays.
				converter.convert(myUnits.get(entry.getKey()), entry.getValue(), 0);
				myUnits.put(entry.getKey(), entry.getValue());
			} catch (IllegalArgumentException e) {
				// not a unit of this aspect
			}
		}
		// Pending values are cleared, so a second apply() changes nothing.
		myPendingUnits.clear();
		if (myPendingPressureLevel != null) myPressureLevel = myPendingPressureLevel;
		myPendingPressureLevel = null;
	}
}
