package rs.lib.gui;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point;

/**
 * Display-tree helpers.
 */
public class DisplayUtil {

	public static void addOrRemoveChild(DisplayObjectContainer container, DisplayObject child, boolean add) {
		if (add) {
			// An existing child stays where it is; addChild would move it to the top.
			if (child.parent != container) container.addChild(child);
		} else if (child.parent == container) {
			container.removeChild(child);
		}
	}

	/**
	 * Maps the point of ob to the stage into out (which may be the same object as p).
	 */
	public static Point localToGlobal(DisplayObject ob, Point p, Point out) {
		// Copied first, so p is unchanged unless it is out itself.
		out.set(p.x, p.y);
		return ob.localToGlobal(out);
	}

	public static Point globalToLocal(DisplayObject ob, Point p, Point out) {
		out.set(p.x, p.y);
		return ob.globalToLocal(out);
	}
}
