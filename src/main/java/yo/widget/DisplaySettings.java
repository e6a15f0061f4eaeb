package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.location.Location;
import yo.widget.forecast.ForecastDecorator;

/**
 * Settings of one placed widget: its id, kind (type: 3 forecast, 5 clock, 6 small clock), layout,
 * location and whether its buttons show. Kept in DayInfo and saved with the options.
 */
public class DisplaySettings {
	public int widgetId;
	public int type;
	public int layout;
	public String locationId = Location.ID_HOME;
	public boolean buttonsVisible = true;
	/**
	 * The controller of the widget decorates its buttons cell; set while one runs.
	 */
	ForecastDecorator footer;

	public DisplaySettings(int widgetId, int type) {
		this.widgetId = widgetId;
		this.type = type;
		// The layout starts equal to the type; readJson replaces it from "layout" when that key is
		// present.
		this.layout = type;
	}

	public boolean isButtonsVisible() {
		return buttonsVisible;
	}

	/**
	 * The look's "compact" flag: the buttons show.
	 */
	public boolean isCompact() {
		return buttonsVisible;
	}

	public ForecastDecorator getFooter() {
		return footer;
	}

	public static DisplaySettings readJson(JSONObject json) throws JSONException {
		// "id" and "type" are required: getInt throws JSONException when either is missing.
		DisplaySettings settings = new DisplaySettings(json.getInt("id"), json.getInt("type"));
		settings.layout = json.optInt("layout", settings.type);
		settings.locationId = json.optString("locationId", Location.ID_HOME);
		settings.buttonsVisible = json.optBoolean("buttons", true);
		return settings;
	}

	public JSONObject writeJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", widgetId);
		json.put("type", type);
		json.put("layout", layout);
		json.put("locationId", locationId);
		json.put("buttons", buttonsVisible);
		return json;
	}

	@Override
	public String toString() {
		return "widgetId=" + widgetId + ", type=" + type + ", layout=" + layout + ", locationId=" + locationId;
	}
}
