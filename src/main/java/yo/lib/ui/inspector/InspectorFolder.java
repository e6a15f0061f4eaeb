package yo.lib.ui.inspector;

import rs.lib.display.TouchEvent;
import rs.lib.gui.TouchHandler;
import rs.lib.ui.Control;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.phone.PhoneInspector;

/**
 * The weather inspector as a folder: the temperature indicator always shows, and a tap on the
 * (interactive) folder opens or closes the inspector's details below it. The content keeps the
 * stage horizontal margin from the folder's sides.
 */
public class InspectorFolder extends Control {
	private final PhoneInspector inspector;
	private final TemperatureIndicator indicator;
	private final TouchHandler touchHandler = new TouchHandler();
	private boolean open;
	private int margin;

	public InspectorFolder(PhoneInspector inspector, TemperatureIndicator indicator) {
		this.inspector = inspector;
		this.indicator = indicator;
		name = "inspectorFolder";
		addChild(indicator);
		addChild(inspector);
		// Starts hidden to match open being false.
		inspector.setVisible(false);
		touchHandler.attach(this, new TouchHandler.Callback() {
			@Override
			public void handle(TouchEvent e) {
				// Any tap on the folder toggles it.
				setOpen(!open);
			}
		});
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean value) {
		if (open == value) return;
		open = value;
		inspector.setVisible(value);
		invalidate();
		// The folder's height changes with open, so the parent must lay out again too.
		if (parent instanceof Control) ((Control) parent).invalidate();
	}

	public void setStageHorizontalMargin(int value) {
		if (margin == value) return;
		margin = value;
		invalidate();
	}

	/**
	 * The screen turned: the folder measures itself anew.
	 */
	public void wasRotated() {
		// All three lay out again, so no size measured before the turn is reused.
		indicator.invalidate();
		inspector.invalidate();
		invalidate();
	}

	@Override
	protected void doLayout() {
		indicator.validate();
		indicator.setX(margin);
		float h = indicator.getHeight();
		if (open) {
			// Width is set before validate() so the details lay out in the inner width.
			inspector.setWidth(getWidth() - 2 * margin);
			inspector.validate();
			inspector.setX(margin);
			inspector.setY(h);
			h += inspector.getHeight();
		}
		// Width stays as given; height is the indicator's, plus the details' when open.
		setSize(getWidth(), h);
	}

	@Override
	protected void doDispose() {
		touchHandler.dispose();
		super.doDispose();
	}
}
