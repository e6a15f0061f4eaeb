package yo.widget.forecast;

import android.widget.RemoteViews;

/**
 * Fills the buttons cell of a forecast.
 */
public interface ForecastDecorator {
	/**
	 * Writes into the given views in place; nothing is returned.
	 */
	void decorate(RemoteViews views);
}
