package rs.lib.ui;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.thread.ThreadController;

/**
 * A sized UI component, laid out by doLayout(): after invalidate() the stage validates it
 * before the next frame, or a caller does at once with validate() (apply() is the same). A
 * change of its size invalidates its parent control. Its touch area is at least
 * minTouchWidth x minTouchHeight, around its centre.
 */
public class Control extends DisplayObjectContainer {
	public float minTouchWidth;
	public float minTouchHeight;
	private float width;
	private float height;
	/**
	 * Starts invalid, so the first validate() always lays the control out.
	 */
	private boolean invalid = true;
	private boolean validating;
	private boolean initialised;
	private boolean clipToBounds;

	public void init() {
		if (initialised) return;
		initialised = true;
		doInit();
	}

	protected void doInit() {
	}

	public void setSize(float w, float h) {
		// An unchanged size is a no-op, which stops a parent and a child from invalidating each
		// other without end.
		if (width == w && height == h) return;
		width = w;
		height = h;
		invalidate();
		if (parent instanceof Control) ((Control) parent).invalidate();
	}

	public void setWidth(float w) {
		setSize(w, height);
	}

	public void setHeight(float h) {
		setSize(width, h);
	}

	@Override
	protected float getLocalWidth() {
		return width;
	}

	@Override
	protected float getLocalHeight() {
		return height;
	}

	public void setClipToBounds(boolean value) {
		clipToBounds = value;
	}

	public boolean isClipToBounds() {
		return clipToBounds;
	}

	public ThreadController getThreadController() {
		return stage.getThreadController();
	}

	public void invalidate() {
		// No requests while doLayout() runs, so a layout that sets its own size does not queue
		// itself; an invalid control is queued already, or is queued when it joins a stage.
		if (validating || invalid) return;
		invalid = true;
		if (stage != null) stage.requestValidation(this);
	}

	public void validate() {
		init();
		if (!invalid || validating) return;
		validating = true;
		try {
			doLayout();
		} finally {
			validating = false;
			// Cleared in finally, so a throwing doLayout() still leaves the control valid and out
			// of validating.
			invalid = false;
		}
	}

	public void apply() {
		validate();
	}

	protected void doLayout() {
	}

	@Override
	protected void setStage(Stage value) {
		super.setStage(value);
		// A control invalidated while off-stage is queued once it joins a stage.
		if (value != null && invalid) value.requestValidation(this);
	}

	@Override
	public boolean hitTestLocal(float lx, float ly) {
		// Slack on each side: width 20 with minTouchWidth 48 gives 14 on either side; no slack
		// when the control is already larger.
		float dx = Math.max(0, (minTouchWidth - width) / 2);
		float dy = Math.max(0, (minTouchHeight - height) / 2);
		return lx >= -dx && ly >= -dy && lx < width + dx && ly < height + dy;
	}
}
