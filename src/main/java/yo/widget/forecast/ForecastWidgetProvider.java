/*
 * Widget provider for the forecast widget, passing the fixed value 3 to its base.
 */
package yo.widget.forecast;

import yo.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
	public ForecastWidgetProvider() {
		super(3);
	}
}
