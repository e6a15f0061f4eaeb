package rs.lib.display;

import rs.lib.event.Signal;

/**
 * Node of the display tree: position, pivot, scale, rotation (radians), alpha, visibility,
 * colour transform and touch input. The tree is real state; the renderer is a stand-in that draws
 * nothing (see rs.lib.pixi.PixiRenderer).
 * A point of the parent maps to this object as: translate(x, y) rotate(rotation)
 * scale(scaleX, scaleY) translate(-pivotX, -pivotY).
 */
public class DisplayObject {
	public String name;
	public DisplayObjectContainer parent;
	public Stage stage;
	/**
	 * Touch events that reach this object (TouchEvent), see Stage.dispatchTouch.
	 */
	public final Signal onMotion = new Signal();
	protected boolean myIsDisposed;
	private float x, y, pivotX, pivotY, rotation;
	private float scaleX = 1, scaleY = 1, alpha = 1;
	private boolean visible = true;
	private boolean interactive;
	private float[] colorTransform;

	public float getX() { return x; }
	public void setX(float value) { x = value; }
	public float getY() { return y; }
	public void setY(float value) { y = value; }
	public float getPivotX() { return pivotX; }
	public void setPivotX(float value) { pivotX = value; }
	public float getPivotY() { return pivotY; }
	public void setPivotY(float value) { pivotY = value; }
	public float getScaleX() { return scaleX; }
	public void setScaleX(float value) { scaleX = value; }
	public float getScaleY() { return scaleY; }
	public void setScaleY(float value) { scaleY = value; }

	public void setScale(float value) {
		setScaleX(value);
		setScaleY(value);
	}

	public float getRotation() { return rotation; }
	public void setRotation(float radians) { rotation = radians; }
	public float getAlpha() { return alpha; }
	public void setAlpha(float value) { alpha = value; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean value) { visible = value; }
	public boolean isInteractive() { return interactive; }
	public void setInteractive(boolean value) { interactive = value; }

	/**
	 * A 4x5 colour matrix (android.graphics.ColorMatrix layout), or null for none.
	 */
	public float[] getColorTransform() { return colorTransform; }

	public void setColorTransform(float[] value) { colorTransform = value; }

	/**
	 * Width of the own content before this object's scale.
	 */
	protected float getLocalWidth() { return 0; }

	protected float getLocalHeight() { return 0; }

	/**
	 * abs() keeps the size positive for a mirrored object with negative scale.
	 */
	public float getWidth() { return getLocalWidth() * Math.abs(scaleX); }

	public float getHeight() { return getLocalHeight() * Math.abs(scaleY); }

	/**
	 * Maps a point of this object into its parent, in place.
	 */
	public Point localToParent(Point p) {
		// Pivot (10, 0), scale 2, rotation 0 and x 100 map the local point (15, 0) to (110, 0).
		float lx = (p.x - pivotX) * scaleX;
		float ly = (p.y - pivotY) * scaleY;
		float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
		p.set(x + lx * cos - ly * sin, y + lx * sin + ly * cos);
		return p;
	}

	public Point parentToLocal(Point p) {
		float dx = p.x - x, dy = p.y - y;
		float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
		float lx = dx * cos + dy * sin, ly = -dx * sin + dy * cos;
		// The inverse of localToParent(). A scale of 0 gives an infinite or NaN result.
		p.set(lx / scaleX + pivotX, ly / scaleY + pivotY);
		return p;
	}

	/**
	 * Maps a point of this object to the root of its tree (the stage), in place.
	 */
	public Point localToGlobal(Point p) {
		// Starts with this object's own transform, then applies each ancestor's up to the root.
		for (DisplayObject o = this; o != null; o = o.parent) o.localToParent(p);
		return p;
	}

	public Point globalToLocal(Point p) {
		// Ancestors are undone first, from the root down, in the reverse order of localToGlobal().
		if (parent != null) parent.globalToLocal(p);
		return parentToLocal(p);
	}

	/**
	 * Whether a point of this object's own space lies on it.
	 */
	public boolean hitTestLocal(float lx, float ly) {
		// The local size is 0 unless a subclass overrides it, so a plain object is never hit. The
		// right and bottom edges are excluded.
		return lx >= 0 && ly >= 0 && lx < getLocalWidth() && ly < getLocalHeight();
	}

	/**
	 * The object a touch at the stage point (gx, gy) goes to: this one, when it is visible and
	 * interactive and the point lies on it, or null.
	 */
	public DisplayObject hitTest(float gx, float gy) {
		// Checks only this object's own flags, not those of its ancestors.
		if (!visible || !interactive) return null;
		Point p = globalToLocal(new Point(gx, gy));
		return hitTestLocal(p.x, p.y) ? this : null;
	}

	protected void setStage(Stage value) {
		// Moving from one stage to another calls doStageRemoved() before doStageAdded(); setting
		// the same stage calls neither.
		if (stage == value) return;
		if (stage != null) doStageRemoved();
		stage = value;
		if (stage != null) doStageAdded();
	}

	protected void doStageAdded() {
	}

	protected void doStageRemoved() {
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public void dispose() {
		// Runs once. doDispose() comes before the listeners are removed, so a subclass can still
		// dispatch while it is being disposed.
		if (myIsDisposed) return;
		myIsDisposed = true;
		doDispose();
		onMotion.removeAll();
	}

	protected void doDispose() {
	}
}
