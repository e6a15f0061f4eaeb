package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.event.Signal;

/**
 * The widgets' settings: the look all widgets share (theme type, background colour and alpha,
 * text and icon colours, icon set, rounded corners) and the DisplaySettings of each placed
 * widget. onChange tells of every change, so the host saves it and the jobs follow the widgets.
 */
public class DayInfo {
	/**
	 * Dispatched only by apply(), which runs outside this object's lock.
	 */
	public final Signal onChange = new Signal();
	/**
	 * Theme type: 0 fixed weekend colour, 2 weekend colour from the text colour, 1 and 3 the
	 * alternate look.
	 */
	public int theme = 0;
	/**
	 * Text colour.
	 */
	public int textColor = 0xffffffff;
	/**
	 * Background colour.
	 */
	public int backgroundColor = 0xff000000;
	/**
	 * Rounded corners.
	 */
	public boolean roundedCorners = true;
	public int iconColor = 0xffffffff;
	private float backgroundAlpha = 0.3f;
	private String iconSet = WeatherIconUtils.ICON_SETS[0];
	private final ArrayList<DisplaySettings> items = new ArrayList<>();

	/**
	 * Background alpha, 0..1.
	 */
	public float getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public void setBackgroundAlpha(float value) {
		// Clamps to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
		backgroundAlpha = Math.max(0, Math.min(1, value));
	}

	/**
	 * Name of the icon set.
	 */
	public String getIconSet() {
		return iconSet;
	}

	public void setIconSet(String value) {
		iconSet = value;
	}

	/**
	 * Takes the look of another; the widgets' settings stay.
	 */
	public synchronized void setLook(DayInfo look) {
		theme = look.theme;
		textColor = look.textColor;
		backgroundColor = look.backgroundColor;
		roundedCorners = look.roundedCorners;
		iconColor = look.iconColor;
		backgroundAlpha = look.backgroundAlpha;
		iconSet = look.iconSet;
	}

	public synchronized ArrayList<DisplaySettings> getAll() {
		// A copy of the list, so callers can iterate without the lock; the DisplaySettings in it
		// are the same objects.
		return new ArrayList<>(items);
	}

	public synchronized DisplaySettings getDisplaySettings(int widgetId) {
		// With duplicate ids the first match wins.
		for (DisplaySettings settings : items) {
			if (settings.widgetId == widgetId) return settings;
		}
		return null;
	}

	public void add(DisplaySettings settings) {
		synchronized (this) {
			items.add(settings);
		}
		// onChange is dispatched after the lock is released, so listeners do not run while holding
		// it.
		apply();
	}

	public void remove(int widgetId) {
		// The lookup and the removal take the lock separately; an unknown id returns without
		// telling of a change.
		DisplaySettings settings = getDisplaySettings(widgetId);
		if (settings == null) return;
		synchronized (this) {
			items.remove(settings);
		}
		apply();
	}

	/**
	 * Tells that the look or a widget's settings have changed.
	 */
	public void apply() {
		onChange.dispatch(null);
	}

	/**
	 * A missing key keeps the current value.
	 */
	public synchronized void readJson(JSONObject json) throws JSONException {
		theme = json.optInt("theme", theme);
		textColor = json.optInt("textColor", textColor);
		backgroundColor = json.optInt("backgroundColor", backgroundColor);
		roundedCorners = json.optBoolean("rounded", roundedCorners);
		iconColor = json.optInt("iconColor", iconColor);
		backgroundAlpha = (float) json.optDouble("alpha", backgroundAlpha);
		iconSet = json.optString("iconSet", iconSet);
		// The widgets are dropped before the array is read: no "widget" array leaves none, and a
		// bad entry throws with only the entries before it kept.
		items.clear();
		JSONArray widgets = json.optJSONArray("widget");
		if (widgets == null) return;
		for (int i = 0; i < widgets.length(); i++) {
			items.add(DisplaySettings.readJson(widgets.getJSONObject(i)));
		}
	}

	public synchronized void writeJson(JSONObject json) throws JSONException {
		json.put("theme", theme);
		json.put("textColor", textColor);
		json.put("backgroundColor", backgroundColor);
		json.put("rounded", roundedCorners);
		json.put("iconColor", iconColor);
		json.put("alpha", backgroundAlpha);
		json.put("iconSet", iconSet);
		JSONArray widgets = new JSONArray();
		for (DisplaySettings settings : items) {
			widgets.put(settings.writeJson());
		}
		json.put("widget", widgets);
	}
}
