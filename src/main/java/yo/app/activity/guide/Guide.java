/*
 * Provides the base lifecycle for one guide. start subscribes to activity pause and resume, stage
 * touches and controller pause changes, records the initial paused state and calls onStart. stop
 * removes those subscriptions, calls onStop, dispatches signal and disposes. Subclasses change
 * behaviour only through the protected on… hooks. showHint and finishOnGlThread carry work to the
 * GL thread and bring the ending back to the main thread, where stop runs.
 */
package yo.app.activity.guide;

import androidx.annotation.MainThread;

import rs.lib.Logger;
import rs.lib.RsSystem;

import yo.app.AppController;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.controller.LandscapeController;
import yo.app.view.panel.Hint;

public class Guide {

    protected final GuideManager manager;
    /**
     * Set once by dispose and never cleared; posted runnables check it, so work arriving after the
     * guide has ended is dropped.
     */
    protected boolean disposed;
    /**
     * True between start and stop; dispose uses it to decide whether the guide must be cancelled
     * first.
     */
    protected boolean running;
    /**
     * Set by cancel before stop runs, so signal listeners can tell a cancelled guide from one that
     * finished.
     */
    protected boolean cancelled;
    /**
     * Activity pause and resume reach the hooks directly through these listeners, without updating
     * paused; only controller pause changes pass through checkPausedState.
     */
    private rs.lib.event.EventListener pausedListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            onPaused();
        }
    };
    private rs.lib.event.EventListener resumedListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            onResumed();
        }
    };
    private rs.lib.event.EventListener pauseStateListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            checkPausedState();
        }
    };
    private rs.lib.event.EventListener touchListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            onViewTouch();
        }
    };
    /**
     * Dispatched with a null event near the end of stop, before dispose; GuideManager listens to
     * it to chain or clear its current guide.
     */
    public rs.lib.event.Signal signal = new rs.lib.event.Signal();
    /**
     * Combined pause state of the activity and the controller, set in start and afterwards
     * refreshed only by checkPausedState.
     */
    protected boolean paused = false;

    public Guide(GuideManager manager) {
        this.manager = manager;
    }

    public final void dispose() {
        if (this.disposed) return;
        // disposed is set before cancel, so the dispose call at the end of stop returns at once
        // and onDispose runs only once.
        disposed = true;
        if (this.running) {
            // cancel goes through stop, which unsubscribes the listeners and dispatches signal
            // before this method continues.
            cancel();
        }
        onDispose();
    }

    protected void onDispose() {
        // override me, please!
    }

    public final void start() {
        LandscapeController controller = getAppController().getController();
        this.running = true;
        getMainActivity().pauseSignal.add(this.pausedListener);
        getMainActivity().resumeSignal.add(this.resumedListener);
        getMainFragment().getAppController().getView().stageView.onTouchSignal.add(this.touchListener);
        controller.pauseChangeSignal.add(this.pauseStateListener);
        // Computed after subscribing, so onStart sees the current state and any later change
        // arrives through pauseStateListener.
        paused = computePaused();
        onStart();
    }

    protected void onStart() {
        // override me, please!
    }

    public void stop() {
        AppController app = getAppController();
        // With no app controller the guide stays running and subscribed; nothing is removed,
        // dispatched or disposed.
        if (app == null) {
            Logger.trace("app is null, skipped");
            return;
        }
        LandscapeController controller = app.getController();
        this.running = false;
        getMainActivity().pauseSignal.remove(this.pausedListener);
        getMainActivity().resumeSignal.remove(this.resumedListener);
        getMainFragment().getAppController().getView().stageView.onTouchSignal.remove(this.touchListener);
        controller.pauseChangeSignal.remove(this.pauseStateListener);
        onStop();
        // Listeners run while the guide is not yet disposed, so they can still read isCancelled
        // and call dispose themselves; the dispose below then returns at once.
        this.signal.dispatch(null);
        dispose();
    }

    protected void onStop() {
        // override me, please!
    }

    public void cancel() {
        // Set before stop, so the signal that stop dispatches already reports the cancellation.
        this.cancelled = true;
        stop();
    }

    @MainThread
    protected void onPaused() {
        //override me, please!
    }

    @MainThread
    protected void onResumed() {
        //override me, please!
    }

    @MainThread
    private void checkPausedState() {
        boolean paused = computePaused();
        // Hooks fire only on a change; for example, the controller pausing while the activity is
        // already paused leaves paused true and calls nothing.
        if (this.paused == paused) return;
        this.paused = paused;
        if (paused) {
            onPaused();
        } else {
            onResumed();
        }
    }

    @MainThread
    private boolean computePaused() {
        LandscapeController controller = getAppController().getController();
        // Paused if either the activity or the landscape controller is paused.
        return getMainActivity().isPaused() || controller.isPaused();
    }

    protected MainFragment getMainFragment() {
        return this.manager.getMainFragment();
    }

    protected MainActivity getMainActivity() {
        return getMainFragment().getMainActivity();
    }

    protected AppController getAppController() {
        return getMainFragment().getAppController();
    }

    protected boolean isFragmentStopped() {
        return getMainFragment().isStopped();
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    protected void onViewTouch() {
        // override me, please
    }

    /**
     * On the GL thread, unless the guide is disposed by then: a hint with this text on the top
     * panel. When the hint finishes, onFinish (if any) gets its HintEvent, then the guide ends.
     */
    protected void showHint(final String text, final rs.lib.event.EventListener onFinish) {
        final AppController app = getAppController();
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                // The guide may have ended before the GL thread runs this, and in that case no
                // hint is shown.
                if (disposed) return;
                Hint hint = new Hint(app.getView().screen.getTopPanel());
                hint.setText(text);
                hint.mode = Hint.DISMISS;
                hint.onFinish.add(new rs.lib.event.EventListener() {
                    @Override
                    public void onEvent(rs.lib.event.Event e) {
                        ((Hint.HintEvent) e).hint.onFinish.remove(this);
                        if (onFinish != null) onFinish.onEvent(e);
                        // The caller's listener runs before the guide is stopped.
                        finishOnGlThread();
                    }
                });
                hint.show();
            }
        });
    }

    protected void finishOnGlThread() {
        // stop touches activity and view signals, so it is moved from the GL thread to the main
        // thread; by the time it runs, the guide may already be disposed or the app gone.
        RsSystem.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                if (getAppController() == null) {
                    Logger.report("Guide.glFinish(), app is null, skipped", "this=" + this);
                    return;
                }
                stop();
            }
        });

    }
}
