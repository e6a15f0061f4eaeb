package rs.lib.ui.layout;

import rs.lib.display.DisplayObject;
import rs.lib.ui.Container;
import rs.lib.ui.Control;

public class HorizontalLayout extends Layout {

	@Override
	public void apply(Container container) {
		// Height of the tallest visible child, measured before any stretch.
		float contentHeight = 0;
		for (DisplayObject c : container.children) {
			if (c.isVisible()) contentHeight = Math.max(contentHeight, c.getHeight());
		}
		float x = padding;
		for (DisplayObject c : container.children) {
			if (!c.isVisible()) continue;
			if (isStretch() && c instanceof Control) {
				// a child that sizes itself takes its size back now, not in a relayout of the
				// container that would stretch it again without end
				((Control) c).setHeight(contentHeight);
				((Control) c).validate();
			}
			c.setX(x);
			c.setY(padding + crossPosition(c.getHeight(), contentHeight));
			x += c.getWidth() + gap;
		}
		// Drop the trailing gap; with no visible child, x stays at padding and the container is 2
		// * padding wide.
		if (x > padding) x -= gap;
		container.setSize(x + padding, contentHeight + 2 * padding);
	}
}
