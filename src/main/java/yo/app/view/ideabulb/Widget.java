package yo.app.view.ideabulb;

import rs.lib.event.Signal;
import rs.lib.ui.UiComponent;

/**
 * Small view that may be shown or hidden, reporting changes through {@link #changed}.
 */
public class Widget extends UiComponent {
	/**
	 * Receivers get a WidgetEvent and ask the widget for isShown() to decide whether to show it.
	 */
	public final Signal changed = new Signal();
	
	public void onUpdate() {
		
	}

	/**
	 * The base widget is never shown; subclasses override this.
	 */
	public boolean isShown() {
		return false;
	}

}
