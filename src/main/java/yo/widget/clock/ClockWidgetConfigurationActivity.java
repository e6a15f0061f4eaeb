/*
 * Sets up the shared widget configuration screen for widget kind 5 and marks it as a clock widget.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ClockWidgetConfigurationActivity() {
		super(5);
		setClockWidget(true);
	}
}
