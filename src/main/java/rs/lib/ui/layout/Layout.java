package rs.lib.ui.layout;

import rs.lib.ui.Container;

/**
 * Places the visible children of a container one after another with a gap, inside a padding,
 * and sizes the container to them. align sets the cross-axis position: ALIGN_START, ALIGN_CENTER,
 * ALIGN_END, or ALIGN_START | ALIGN_END to stretch the children to the widest (tallest) one.
 */
public abstract class Layout {
	public static final int ALIGN_START = 1;
	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_END = 4;
	protected float gap;
	protected float padding;
	protected int align = ALIGN_START;

	public void setGap(float value) {
		gap = value;
	}

	public void setPadding(float value) {
		padding = value;
	}

	public void setAlign(int value) {
		align = value;
	}

	/**
	 * Where a child of the given cross size goes within the cross size of the content.
	 */
	protected float crossPosition(float size, float contentSize) {
		// START wins when both START and END are set, which also places stretched children at 0;
		// an align of 0 counts as START.
		if ((align & ALIGN_START) != 0 || align == 0) return 0;
		if ((align & ALIGN_END) != 0) return contentSize - size;
		// CENTER: a child of size 30 in content of size 50 goes at 10.
		return (contentSize - size) / 2;
	}

	protected boolean isStretch() {
		return (align & (ALIGN_START | ALIGN_END)) == (ALIGN_START | ALIGN_END);
	}

	public abstract void apply(Container container);
}
