package yo.app.view.panel;

import rs.lib.display.Point;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.Rectangle;
import rs.lib.ui.Tooltip;

/**
 * A hint bubble just below the top panel. A tap on it runs onAction; in mode DISMISS it is
 * dismissed when left alone for a while, in any other mode it stays until tapped. onFinish tells
 * how it ended (HintEvent.result: ACTION or DISMISS).
 */
public class Hint {
	public static final int ACTION = 1;
	public static final int DISMISS = 2;
	private static final long TIMEOUT_MS = 5000;

	public static class HintEvent extends Event {
		public final Hint hint;
		public final int result;

		public HintEvent(Hint hint, int result) {
			super("finish");
			this.hint = hint;
			this.result = result;
		}
	}

	public int mode;
	public Runnable onAction;
	public final Signal onFinish = new Signal();
	private final TopPanel panel;
	private final Tooltip tooltip = new Tooltip();
	private String text;

	public Hint(TopPanel panel) {
		this.panel = panel;
		tooltip.name = "hint";
	}

	public void setText(String value) {
		text = value;
	}

	public void show() {
		tooltip.setText(text);
		// 5000 ms with no tap closes it, and that close counts as DISMISS.
		if (mode == DISMISS) tooltip.setTimeout(TIMEOUT_MS);
		tooltip.setMargin(0);
		tooltip.init();
		panel.stage.addChild(tooltip);
		// Validated before placing so its height is known for the target bounds.
		tooltip.validate();
		Point p = panel.localToGlobal(new Point(0, 0));
		// The target lies one tooltip height below the panel's bottom, across the panel's width.
		tooltip.setTargetBounds(new Rectangle(p.x, p.y + panel.getHeight() + tooltip.getHeight(), panel.getWidth(), 0));
		tooltip.onClose.addOnce(closeListener);
		tooltip.setOpen(true);
	}

	private final EventListener closeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Read before dispose(); a close by the user counts as ACTION, any other close as
			// DISMISS.
			boolean action = tooltip.closedByUser;
			tooltip.dispose();
			// onAction runs before onFinish listeners hear the result.
			if (action && onAction != null) onAction.run();
			onFinish.dispatch(new HintEvent(Hint.this, action ? ACTION : DISMISS));
		}
	};
}
