/*
 * Registers the shared widget provider for widget kind 5, the same kind the clock configuration
 * activity passes.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public class ClockWidgetProvider extends WidgetProvider {
	public ClockWidgetProvider() {
		super(5);
	}
}
