/*
 * Shows a text bubble over target bounds. setOpen(true) lays it out and starts an optional close
 * timer; a tap or the timer's tick both run setOpen(false), which disposes the timer and
 * dispatches onClose. Each setter except setAlign and setTimeout invalidates, so the next
 * validation re-sizes and re-places it.
 */
package rs.lib.ui;

import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.FontFormat;
import rs.lib.font.TextField;
import rs.lib.gl.Rectangle;
import rs.lib.gui.TouchHandler;
import rs.lib.util.Timer;

/**
 * A text bubble pointing at target bounds: above them (margin away), centred on them. Once open
 * it closes after the timeout, or when tapped (closedByUser); onClose tells of either.
 */
public class Tooltip extends Control {
	public static final int ALIGN_DEFAULT = 0;
	public final Signal onClose = new Signal();
	public boolean closedByUser;
	private final TextField label = new TextField();
	private final TouchHandler touchHandler = new TouchHandler();
	private Timer timer;
	private long timeout;
	private int align = ALIGN_DEFAULT;
	private float margin;
	private Rectangle targetBounds;
	private boolean open;

	public Tooltip() {
		setVisible(false);
		setInteractive(true);
	}

	@Override
	protected void doInit() {
		addChild(label);
		touchHandler.attach(this, new TouchHandler.Callback() {
			@Override
			public void handle(TouchEvent e) {
				// Set before closing so that onClose listeners can tell a tap from the timeout.
				closedByUser = true;
				setOpen(false);
			}
		});
	}

	public void setAlign(int value) {
		align = value;
	}

	public void setMargin(float value) {
		margin = value;
		invalidate();
	}

	public void setText(String text) {
		label.setText(text);
		invalidate();
	}

	public void setStyle(FontFormat style) {
		label.setFontStyle(style);
		invalidate();
	}

	public void setTimeout(long ms) {
		timeout = ms;
	}

	public void setTargetBounds(Rectangle rect) {
		targetBounds = rect;
		invalidate();
	}

	public void setOpen(boolean value) {
		// Runs doInit first, so the label and the tap handler exist before the tooltip is first
		// shown.
		init();
		// A call with the current value does nothing, so onClose is dispatched once per close.
		if (open == value) return;
		open = value;
		setVisible(value);
		if (value) {
			// Lays out at once, so size and position are right on the frame it becomes visible.
			validate();
			if (timeout > 0) {
				timer = new Timer(timeout, 1);
				timer.onTick.add(timeoutListener);
				timer.start();
			}
			return;
		}
		if (timer != null) timer.dispose();
		timer = null;
		onClose.dispatch(null);
	}

	private final EventListener timeoutListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			setOpen(false);
		}
	};

	@Override
	protected void doLayout() {
		setSize(label.getTextWidth(), label.getTextHeight());
		if (targetBounds == null) return;
		// Centres it on the target: bounds x 100 and width 40 with a tooltip width of 60 give x
		// 90.
		setX(targetBounds.x + (targetBounds.width - getWidth()) / 2);
		// Puts the bottom edge margin above the target: y 200, height 30 and margin 8 give y 162.
		setY(targetBounds.y - getHeight() - margin);
	}

	@Override
	protected void doDispose() {
		touchHandler.dispose();
		if (timer != null) timer.dispose();
		if (parent != null) parent.removeChild(this);
		super.doDispose();
	}
}
