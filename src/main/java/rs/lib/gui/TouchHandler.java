/*
 * Listens to one target's onMotion signal and calls the callback on each tap. attach() first
 * disposes any earlier target, so a handler follows one object at a time. DOWN sets pressed; UP,
 * CANCEL or dispose clear it, so an UP without its DOWN is no tap.
 */
package rs.lib.gui;

import rs.lib.display.DisplayObject;
import rs.lib.display.Point;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Turns the touches of a display object into taps: a DOWN on it followed by an UP still on it.
 */
public class TouchHandler {
	public interface Callback {
		void handle(TouchEvent e);
	}

	private DisplayObject target;
	private Callback callback;
	private boolean pressed;

	public void attach(DisplayObject target, Callback callback) {
		dispose();
		this.target = target;
		this.callback = callback;
		target.onMotion.add(motionListener);
	}

	public void dispose() {
		if (target != null) target.onMotion.remove(motionListener);
		target = null;
		pressed = false;
	}

	private final EventListener motionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			if (TouchEvent.DOWN.equals(e.type)) {
				pressed = true;
			} else if (TouchEvent.UP.equals(e.type)) {
				// Stage sends the UP to the object that got the DOWN even when the finger has left
				// it, so the point is tested again here.
				boolean tap = pressed && isOver(e);
				pressed = false;
				if (tap) callback.handle(e);
			} else if (TouchEvent.CANCEL.equals(e.type)) {
				pressed = false;
			}
		}
	};

	private boolean isOver(TouchEvent e) {
		// The touch point is in stage coordinates, so it is mapped into the target's own space
		// before the hit test.
		Point p = target.globalToLocal(new Point(e.x, e.y));
		return target.hitTestLocal(p.x, p.y);
	}
}
