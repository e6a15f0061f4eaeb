/*
 * Simulates a damped spring pendulum whose angle, in degrees, drives a display object's rotation.
 * A timer ticks at 25 Hz only while the stick is enabled and dirty. A setter marks it dirty, and
 * `tick` clears the flag once motion settles. Each tick advances the angle with Verlet
 * integration, clamps it to ±`maxAngle`, signals `changed` when it differs, then applies it to the
 * target in radians.
 */
package rs.lib.physics;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Damped spring pendulum using Verlet integration.
 */
public class VerticalStick
{
    // Stick will stop ticking whenever it's fully settled
    // Ticks per second
    static private float timeConstant = 25;
    private String tag;
	protected DisplayObject target;
	public float maxAngle = 90;
    public rs.lib.event.Signal changed;
    private boolean enabled = false;
    /**
     * Starts `false`, so the constructor's `updateTimer` does not start the timer; the first
     * stiffness, bias or damping change does.
     */
    private boolean dirty = false;
	private Timer timer;
	private float stiffness = 1;
	private float damping = 0.8f;
	private float bias = 0;
	private float angle = 0;
	/**
	 * Verlet state: velocity is implied by `angle - previousAngle`, so setting both equal stops
	 * motion.
	 */
	private float previousAngle = 0;
    private float timestep = 0;
	private boolean disposed = false;

	private EventListener tickListener = new EventListener(){
        @Override
        public void onEvent(Event e) {
            // Ticks that arrive after `dispose` are ignored with a warning.
            if (disposed) {
                Logger.warn("VerticalStick.tick(), the object is already disposed");
                return;
            }

            tick();
            refresh();
        }
	};

    public VerticalStick() {
        this(null);
    }

    public VerticalStick(DisplayObject target) {
        this.target = target;
        this.changed = new rs.lib.event.Signal();
        this.timestep = 1 / timeConstant;
        // At 25 ticks per second the step is 0.04 s, giving a 40 ms delay scaled by
        // LibConfig.timeSpeed.
        long delay = (long)(Math.max(0, this.timestep * 1000) * LibConfig.timeSpeed);
        // Rounded down to whole milliseconds.
        this.timer = new Timer(delay);
        this.timer.onTick.add(this.tickListener);
        this.enabled = true;
        this.updateTimer();
    }

    public void dispose() {
        this.timer.onTick.remove(this.tickListener);
        this.timer.stop();
        this.disposed = true;
    }

    /**
     * Verlet step: next = angle + damping·(angle − previous) + force·dt². Example: angle 10,
     * previous 10, stiffness 1, bias 0 gives force −10, acc −0.016, next 9.984.
     */
    private void tick() {
        float force = this.computeForce();
        float acc = force * this.timestep * this.timestep;
        // The last step's displacement, the current angle minus the previous angle.
        float dx = angle - previousAngle;
        // A local that shadows the field, so the field keeps the old angle until `setAngle`.
        float angle = this.angle + (this.damping * dx + acc);
        this.previousAngle = this.angle;

        // Settled when the last displacement plus this step's acceleration is under 0.01 degrees.
        boolean done = Math.abs(dx) + Math.abs(acc) < 0.01f;
        if (angle > maxAngle) {
            angle = maxAngle;
            // Reflects the velocity at the limit. Example: max 90, old angle 88, next 95 clamps to
            // 90 and previous becomes 92, so the next displacement is −2.
            this.previousAngle = angle + (angle - this.previousAngle);
            // At a limit, a small last displacement also counts as settled, even while the force
            // still pushes outward.
            done |= Math.abs(dx) < 0.01f;
        }
        else if (angle < -maxAngle) {
            angle = -maxAngle;
            this.previousAngle = angle + (angle - this.previousAngle);
            done |= Math.abs(dx) < 0.01f;
        }

        setAngle(angle);
        if (done) {
            this.dirty = false;
            this.updateTimer();
        }
    }

    /**
     * The force is zero at angle = bias / stiffness; for example, bias 5 and stiffness 1 rests at
     * 5 degrees.
     */
    private float computeForce() {
        return -this.angle * this.stiffness + this.bias;
    }

    private void refresh() {
        this.applyRotation(this.angle);
    }

    /**
     * Converts degrees to radians; it does nothing without a target.
     */
    protected void applyRotation(float a) {
        if (this.target == null) {
            return;
        }

        this.target.setRotation((float)(a * Math.PI / 180));
    }

    public DisplayObject getTarget() {
        return this.target;
    }

    public void setTarget(DisplayObject obj) {
        this.target = obj;
        // Applies the current angle to the new target at once, without waiting for a tick.
        this.refresh();
    }

    public void  setStiffness(float value) {
        if (this.stiffness == value) return;
        this.stiffness = value;
        this.dirty = true;
        this.updateTimer();
    }

    public void setBias(float value) {
        if (this.bias == value) return;
        this.bias = value;
        this.dirty = true;
        this.updateTimer();
    }

    /**
     * Zeroes position and velocity but leaves `dirty` and the timer as they are.
     */
    public void reset() {
        this.setAngle(0);
        this.previousAngle = this.angle;
        this.refresh();
    }

    public void setDamping(float value) {
        // Unlike the other setters, there is no equality check, so every call marks the stick
        // dirty.
        this.damping = value;
        this.dirty = true;
        this.updateTimer();
    }

    public void setEnabled(boolean value) {
        if (this.enabled == value) return;
        this.enabled = value;
        this.updateTimer();
    }

    private void updateTimer() {
        boolean toStart = this.enabled && this.dirty;
        // Starts or stops the timer only when its running state differs from `enabled && dirty`.
        if (this.timer.isRunning() == toStart) return;
        if (toStart) this.timer.start(); else this.timer.stop();
    }

    private void setAngle(float value) {
        if (this.angle == value) return;
        this.angle = value;
        this.changed.dispatch(null);
    }


    public void setTag(String value) {
        this.tag = value;
    }
}
