package rs.lib.ui;

import rs.lib.display.DisplayObject;
import rs.lib.ui.layout.Layout;

/**
 * A control whose children are placed by a Layout, which also gives it its size.
 */
public class Container extends Control {
	private final Layout layout;

	public Container(Layout layout) {
		this.layout = layout;
	}

	@Override
	protected void doLayout() {
		// Children validate first, so the layout reads their final sizes; hidden children are
		// skipped.
		for (DisplayObject c : children) {
			if (c instanceof Control && c.isVisible()) ((Control) c).validate();
		}
		layout.apply(this);
	}
}
