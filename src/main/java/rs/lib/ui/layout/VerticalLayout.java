package rs.lib.ui.layout;

import rs.lib.display.DisplayObject;
import rs.lib.ui.Container;
import rs.lib.ui.Control;

public class VerticalLayout extends Layout {

	@Override
	public void apply(Container container) {
		// Width of the widest visible child, measured before any stretch.
		float contentWidth = 0;
		for (DisplayObject c : container.children) {
			if (c.isVisible()) contentWidth = Math.max(contentWidth, c.getWidth());
		}
		float y = padding;
		for (DisplayObject c : container.children) {
			if (!c.isVisible()) continue;
			if (isStretch() && c instanceof Control) {
				// a child that sizes itself takes its size back now, not in a relayout of the
				// container that would stretch it again without end
				((Control) c).setWidth(contentWidth);
				((Control) c).validate();
			}
			c.setX(padding + crossPosition(c.getWidth(), contentWidth));
			c.setY(y);
			y += c.getHeight() + gap;
		}
		// Drop the trailing gap; with no visible child, y stays at padding and the container is 2
		// * padding tall.
		if (y > padding) y -= gap;
		container.setSize(contentWidth + 2 * padding, y + padding);
	}
}
