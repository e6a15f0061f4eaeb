/*
 * Registers the shared widget provider for widget kind 6, the same kind the small clock
 * configuration activity passes.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public class ClockSmallWidgetProvider extends WidgetProvider {
	public ClockSmallWidgetProvider() {
		super(6);
	}

}
