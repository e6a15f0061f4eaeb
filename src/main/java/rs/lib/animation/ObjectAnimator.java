/*
 * Finds the setter and getter by reflection once. Then, on each tick of its own Timer, it turns
 * elapsed time into a position along the frames and sets the interpolated value. start() fixes the
 * frames and the start time, so setFloatValues() takes effect on the next start(). The tick that
 * reaches the end sets the last value, stops the timer and sends end.
 */
package rs.lib.animation;

import java.lang.reflect.Method;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Animates a float property of an object (its setter set&lt;Property&gt;(float)) through the
 * given values, linearly, over the duration, on a 16 ms timer of the calling thread. With a
 * single value the animation runs from the property's present value (get&lt;Property&gt;()).
 */
public class ObjectAnimator extends Animator {
	private final Object target;
	private final Method setter;
	private final Method getter;
	private float[] values;
	private float[] frames;
	private long duration = 300;
	private long startTime;
	private final Timer timer = new Timer(16);

	private ObjectAnimator(Object target, String property) {
		this.target = target;
		String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		try {
			setter = target.getClass().getMethod("set" + name, float.class);
			getter = target.getClass().getMethod("get" + name);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No float property " + property + " on " + target, e);
		}
		timer.onTick.add(tickListener);
	}

	public static ObjectAnimator ofFloat(Object target, String property, float[] values) {
		ObjectAnimator animator = new ObjectAnimator(target, property);
		animator.values = values;
		return animator;
	}

	public void setFloatValues(float[] values) {
		this.values = values;
	}

	public void setDuration(long ms) {
		duration = ms;
	}

	@Override
	public void start() {
		if (values.length == 0) return;
		frames = values;
		// A single value animates from the getter's current value, which must box to Float.
		if (values.length == 1) frames = new float[]{(Float) invoke(getter), values[0]};
		startTime = System.currentTimeMillis();
		timer.start();
		// Listeners are iterated over a copy, so one may change the list during its callback.
		for (AnimatorListener l : listeners.toArray(new AnimatorListener[0])) l.onAnimationStart(this);
	}

	@Override
	public void cancel() {
		// A cancel while idle does nothing; otherwise listeners get cancel and then end.
		if (!timer.isRunning()) return;
		timer.stop();
		for (AnimatorListener l : listeners.toArray(new AnimatorListener[0])) l.onAnimationCancel(this);
		for (AnimatorListener l : listeners.toArray(new AnimatorListener[0])) l.onAnimationEnd(this);
	}

	@Override
	public boolean isRunning() {
		return timer.isRunning();
	}

	private final EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Fraction of the duration elapsed, capped at 1; a duration of zero or less jumps
			// straight to the end.
			float t = duration <= 0 ? 1 : Math.min(1, (System.currentTimeMillis() - startTime) / (float) duration);
			float pos = t * (frames.length - 1);
			// With frames {0, 10, 40} at t = 0.75: pos = 1.5, i = 1, value 10 + 30 * 0.5 = 25. At
			// t = 1, pos equals the last index, so i is held at length - 2 and the value is the
			// last frame.
			int i = Math.min((int) pos, frames.length - 2);
			invoke(setter, frames[i] + (frames[i + 1] - frames[i]) * (pos - i));
			if (t < 1) return;
			timer.stop();
			for (AnimatorListener l : listeners.toArray(new AnimatorListener[0])) l.onAnimationEnd(ObjectAnimator.this);
		}
	};

	private Object invoke(Method m, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
