/*
 * Holds the listener list that subclasses notify. Subclasses supply start, cancel and isRunning
 * and decide when each listener method is called.
 */
package rs.lib.animation;

import java.util.ArrayList;

/**
 * Base of animations: listeners told of start, end, cancel and repeat.
 */
public abstract class Animator {
	public interface AnimatorListener {
		void onAnimationStart(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationCancel(Animator animation);

		void onAnimationRepeat(Animator animation);
	}

	protected final ArrayList<AnimatorListener> listeners = new ArrayList<>();

	public void addListener(AnimatorListener listener) {
		listeners.add(listener);
	}

	public abstract void start();

	public abstract void cancel();

	public abstract boolean isRunning();
}
