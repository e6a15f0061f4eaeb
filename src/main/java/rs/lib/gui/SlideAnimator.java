package rs.lib.gui;

import rs.lib.animation.ObjectAnimator;
import rs.lib.display.DisplayObject;

/**
 * Slides a display object horizontally across the width of a target: direction 1 slides it in,
 * from the target's right edge to x = 0; direction 2 slides it out, from x = 0 to that edge.
 */
public class SlideAnimator {
	private final ObjectAnimator animator;
	private DisplayObject target;
	private int direction = 1;

	public SlideAnimator(DisplayObject ob) {
		// Starts with no values. start() sets them from the target's width at that moment.
		animator = ObjectAnimator.ofFloat(ob, "x", new float[0]);
	}

	public void setTarget(DisplayObject target) {
		this.target = target;
	}

	public void setDirection(int value) {
		direction = value;
	}

	public void start() {
		float edge = target.getWidth();
		// The width is read at each start. Any direction other than 1 slides out.
		animator.setFloatValues(direction == 1 ? new float[]{edge, 0} : new float[]{0, edge});
		// A running slide is cancelled before the new one begins.
		animator.cancel();
		animator.start();
	}

	public boolean isRunning() {
		return animator.isRunning();
	}

	public void cancel() {
		animator.cancel();
	}
}
