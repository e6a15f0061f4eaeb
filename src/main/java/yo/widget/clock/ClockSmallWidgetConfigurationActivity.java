/*
 * Sets up the shared widget configuration screen for widget kind 6 and marks it as a clock widget
 * through setClockWidget(true).
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ClockSmallWidgetConfigurationActivity() {
		super(6);
		setClockWidget(true);
	}

}
