/*
 * Event that carries the widget whose shown state changed.
 */
package yo.app.view.ideabulb;

import rs.lib.event.Event;

public class WidgetEvent extends Event {
	public Widget widget;

	public WidgetEvent(Widget widget) {
		super("badge");
		this.widget = widget;
	}

}
