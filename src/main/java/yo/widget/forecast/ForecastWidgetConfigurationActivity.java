/*
 * Configures forecast widgets through the base configuration screen, adding nothing but its kind.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {

	/**
	 * Kind 3, matching ForecastWidgetProvider.
	 */
	public ForecastWidgetConfigurationActivity() {
		super(3);
	}
}
