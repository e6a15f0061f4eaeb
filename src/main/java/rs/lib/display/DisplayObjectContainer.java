package rs.lib.display;

import java.util.ArrayList;

/**
 * Display node with children, drawn in list order (the last on top).
 */
public class DisplayObjectContainer extends DisplayObject {
	/**
	 * Children are drawn and hit in list order. Change it only through addChildAt and removeChild,
	 * so parent and stage stay in step.
	 */
	public final ArrayList<DisplayObject> children = new ArrayList<>();

	public void addChild(DisplayObject child) {
		addChildAt(child, children.size());
	}

	public void addChildAt(DisplayObject child, int index) {
		// A node has one parent. Re-adding to this container moves the child, and the index then
		// counts without it.
		if (child.parent != null) child.parent.removeChild(child);
		// An index past the end appends instead of throwing.
		children.add(Math.min(index, children.size()), child);
		child.parent = this;
		// A detached container passes a null stage.
		child.setStage(stage);
	}

	public void removeChild(DisplayObject child) {
		// Not a child: its parent and stage are left as they are.
		if (!children.remove(child)) return;
		child.parent = null;
		child.setStage(null);
	}

	public DisplayObject getChildByName(String name) {
		for (DisplayObject child : children) {
			if (name.equals(child.name)) return child;
		}
		return null;
	}

	@Override
	protected void setStage(Stage value) {
		// Stops a stage being pushed down again when it is already set.
		if (stage == value) return;
		super.setStage(value);
		// Walks a copy, so the child list may change while the children are told.
		for (DisplayObject child : new ArrayList<>(children)) child.setStage(value);
	}

	/**
	 * The bounding box of the visible children, from this object's origin.
	 */
	@Override
	protected float getLocalWidth() {
		// Starts at 0, so an empty container, or one with no visible child, measures 0.
		float right = 0;
		for (DisplayObject c : children) {
			// The child's right edge is x minus its scaled pivot plus its width. For example, x
			// 10, pivot 5, scale 2 and width 30 give 30.
			if (c.isVisible()) right = Math.max(right, c.getX() - c.getPivotX() * c.getScaleX() + c.getWidth());
		}
		return right;
	}

	@Override
	protected float getLocalHeight() {
		float bottom = 0;
		for (DisplayObject c : children) {
			if (c.isVisible()) bottom = Math.max(bottom, c.getY() - c.getPivotY() * c.getScaleY() + c.getHeight());
		}
		return bottom;
	}

	/**
	 * The top-most interactive child under the point, else this container when it is interactive
	 * and the point lies on it.
	 */
	@Override
	public DisplayObject hitTest(float gx, float gy) {
		if (!isVisible()) return null;
		// Last child first, because it is drawn on top.
		for (int i = children.size() - 1; i >= 0; i--) {
			DisplayObject hit = children.get(i).hitTest(gx, gy);
			if (hit != null) return hit;
		}
		return super.hitTest(gx, gy);
	}

	@Override
	public void dispose() {
		if (myIsDisposed) return;
		doBeforeChildrenDispose();
		// Walks a copy, so children may leave the list while being disposed.
		for (DisplayObject child : new ArrayList<>(children)) child.dispose();
		super.dispose();
	}

	protected void doBeforeChildrenDispose() {
	}
}
