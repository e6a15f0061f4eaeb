package rs.lib.ui;

import rs.lib.display.TouchEvent;
import rs.lib.event.Signal;
import rs.lib.gui.TouchHandler;

/**
 * A modal layer over the stage holding one content; it takes every touch under it, a tap beside
 * the content closes it, and onClose tells when it closes.
 */
public class Overlay extends Control {
	public final Signal onClose = new Signal();
	private final Control content;
	private final TouchHandler touchHandler = new TouchHandler();

	public Overlay(Control content) {
		this.content = content;
		addChild(content);
		setVisible(false);
		setInteractive(true);
		touchHandler.attach(this, new TouchHandler.Callback() {
			@Override
			public void handle(TouchEvent e) {
				setOpen(false);
			}
		});
	}

	public Control getContent() {
		return content;
	}

	public void setOpen(boolean value) {
		// A repeated call changes nothing, so onClose fires once per close.
		if (isVisible() == value) return;
		setVisible(value);
		// Fires with a null event on every close, whether from a tap or from code.
		if (!value) onClose.dispatch(null);
	}

	@Override
	protected void doDispose() {
		touchHandler.dispose();
		super.doDispose();
	}
}
