/*
 * Delays a guide's launch until a timer fires while the app is not paused. The timer exists only
 * while paused is false: updateTimer creates it on resume and drops it on pause, and each stage
 * touch restarts the countdown. immediate skips the wait, launched makes launch run at most once,
 * and log collects a trace that is quoted in the exceptions.
 */
package yo.app.activity.guide;

import androidx.annotation.NonNull;

import rs.lib.LibConfig;
import rs.lib.util.Timer;

abstract public class TimedGuide extends Guide {

    private Timer timer;
    /**
     * Set before start to launch directly in onStart, without a timer.
     */
    public boolean immediate;
    private boolean launched;
    private String log = "";

    public TimedGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void onDispose() {
        //override me, please!
    }

    @Override
    protected void onStart() {
        log += "doStart(), paused=" + this.paused + "\n";
        if (this.immediate) {
            this.launched = true;
            launch();
        } else {
            updateTimer();
        }
    }

    @Override
    protected void onStop() {
        log += "doFinish(), myTimer=myTimer\n";
        // Nothing to do if no timer is held; otherwise it is stopped and unsubscribed, so no tick
        // can launch a stopped guide.
        if (this.timer == null) {
            return;
        }
        this.timer.stop();
        this.timer.onTick.remove(this.timerListener);
        this.timer = null;
    }

    @Override
    protected void onPaused() {
        log += "doPaused(), myTimer=" + this.timer + "\n";
        // Once launched, pause changes no longer touch the timer.
        if (this.launched) {
            return;
        }
        updateTimer();
    }

    @Override
    protected void onResumed() {
        log += "doResumed(), launched=" + this.launched + ", myTimer=" + this.timer + "\n";
        if (this.launched) {
            return;
        }
        updateTimer();
    }

    private void updateTimer() {
        // Four cases: paused with no running timer, or not paused with a running one, need
        // nothing; not paused without one creates and starts a timer; paused with one stops and
        // drops it.
        boolean observe = this.timer == null || !this.timer.isRunning();
        if (this.paused == observe) {
            return;
        }
        if (observe) {
            // A timer that is held but not running counts as absent for observe, yet a new one is
            // refused while it is still held.
            if (this.timer != null) throw new IllegalStateException("myTimer is already created");
            this.timer = createTimer();
            this.timer.onTick.add(this.timerListener);
            this.timer.start();
        } else {
            if (this.timer == null) {
                return;
            }
            this.timer.onTick.remove(this.timerListener);
            this.timer.stop();
            this.timer = null;
        }
    }

    @NonNull
    private Timer createTimer() {
        return new Timer(5000L, 1);
    }

    private final rs.lib.event.EventListener timerListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            if (launched) {
                // A second tick after launch throws, with the lifecycle trace in the message.
                throw new IllegalStateException("Already launched, log..." + "\n" + log);
            }
            launched = true;
            launch();
        }
    };

    abstract protected void launch();

    @Override
    protected void onViewTouch() {
        log += "doViewTouch(), myTimer=" + this.timer + ", myIsLaunched=" + this.launched + ", paused=" + getMainActivity().isPaused() + "\n";
        // Touches after launch or while paused leave the timer alone.
        if (this.launched || paused) {
            return;
        }
        if (this.timer == null) {
            // Debug builds throw when an unlaunched, unpaused guide has no timer; other builds
            // ignore the touch.
            if (LibConfig.debug) throw new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + this.disposed + ", myIsCancelled=" + this.cancelled + ", myIsRunning=" + this.running + "\nlog..." + this.log);
            return;
        }
        // Reset followed by start restarts the countdown from the beginning.
        this.timer.reset();
        this.timer.start();
    }
}
