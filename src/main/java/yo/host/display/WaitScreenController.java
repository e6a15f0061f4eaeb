package yo.host.display;

import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import yo.host.Host;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Runs the wait screen shown on a renderer's stage while the app starts: once started, it keeps
 * the screen laid out over the stage at each frame while the screen shows, and lets go of the
 * stage once the screen is hidden.
 */
public class WaitScreenController {
	public String name;
	private final PixiRenderer myRenderer;
	private final WaitScreen myScreen;

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The listener removes itself once the screen is hidden or disposed; start() adds it
			// again.
			if (myScreen.isDisposed() || !myScreen.isVisible()) {
				myRenderer.getStage().ticker.onTick.remove(this);
				return;
			}
			Stage stage = myRenderer.getStage();
			// A size different from the stage's marks the screen for a new layout; validate then
			// lays it out only when something was invalidated.
			if (myScreen.getWidth() != stage.getWidth() || myScreen.getHeight() != stage.getHeight()) {
				myScreen.invalidate();
			}
			myScreen.validate();
		}
	};

	public WaitScreenController(PixiRenderer renderer) {
		myRenderer = renderer;
		myScreen = new WaitScreen(Host.getInstance().getModel().getLocationManager());
	}

	public WaitScreen getScreen() {
		return myScreen;
	}

	public void start() {
		myRenderer.getStage().ticker.onTick.add(onTick);
		// Invalidating here makes the first tick lay out the screen even when its size already
		// matches.
		myScreen.invalidate();
	}
}
