package rs.lib.display;

import java.util.LinkedHashSet;

import rs.lib.font.FontFormat;
import rs.lib.thread.ThreadController;
import rs.lib.time.Ticker;
import rs.lib.ui.Control;
import rs.lib.ui.UiManager;

/**
 * Root of a display tree, living on one thread (the GL thread of its view). It holds the size of
 * its view, the UI settings, the frame ticker, and routes touches to the objects under them.
 */
public class Stage extends DisplayObjectContainer {
	public final Ticker ticker;
	private final ThreadController threadController;
	private final UiManager uiManager = new UiManager(this);
	private final DisplayContext displayContext = new DisplayContext();
	private final LinkedHashSet<Control> invalidControls = new LinkedHashSet<>();
	private float width, height;
	private int backgroundColor;
	private DisplayObject touchTarget;

	public Stage(ThreadController threadController) {
		this.threadController = threadController;
		ticker = threadController.getTicker();
		// A stage is its own stage, so children added to it get it through setStage.
		stage = this;
	}

	public ThreadController getThreadController() {
		return threadController;
	}

	public UiManager getUiManager() {
		return uiManager;
	}

	public DisplayContext getDisplayContext() {
		return displayContext;
	}

	/**
	 * The default font of text on this stage, the theme's.
	 */
	public FontFormat getFontFormat() {
		return uiManager.theme.getFontFormat();
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * The size of the view the stage fills.
	 */
	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	public Boolean isPortrait() {
		// A square view counts as portrait.
		return height >= width;
	}

	/**
	 * Touch input from the view, at a point of the stage. A DOWN goes to the top-most interactive
	 * object under it, and the moves and the UP that follow go to that same object, which tells
	 * its onMotion signal.
	 */
	public void dispatchTouch(TouchEvent e) {
		// Only a DOWN picks a new target. With nothing under the point, the whole gesture goes
		// nowhere.
		if (TouchEvent.DOWN.equals(e.type)) touchTarget = hitTest(e.x, e.y);
		// Read before clearing, so the UP or CANCEL itself still reaches the object.
		DisplayObject target = touchTarget;
		if (TouchEvent.UP.equals(e.type) || TouchEvent.CANCEL.equals(e.type)) touchTarget = null;
		// A target disposed during the gesture gets no more events.
		if (target == null || target.isDisposed()) return;
		e.target = target;
		target.onMotion.dispatch(e);
	}

	/**
	 * Lays the control out before the next frame, on the stage's thread.
	 */
	public void requestValidation(Control control) {
		// Only the first request of a batch posts the runnable; later ones join the set until it
		// runs. The set drops duplicates and keeps request order.
		if (invalidControls.isEmpty()) threadController.post(validateRunnable);
		invalidControls.add(control);
	}

	private final Runnable validateRunnable = new Runnable() {
		@Override
		public void run() {
			// Loops until empty, so controls invalidated during a validate are laid out in the
			// same pass.
			while (!invalidControls.isEmpty()) {
				Control c = invalidControls.iterator().next();
				// Removed before validate, so a control that asks again during its own validate is
				// queued anew.
				invalidControls.remove(c);
				// a control that left the stage meanwhile is laid out when it comes back
				if (!c.isDisposed() && c.stage == Stage.this) c.validate();
			}
		}
	};
}
