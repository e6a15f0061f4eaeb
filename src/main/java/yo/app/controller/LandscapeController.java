package yo.app.controller;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import yo.app.AppController;
import yo.app.activity.guide.InspectorTutorial;
import yo.app.hero.motion.AppTask;
import yo.host.display.WaitScreenController;
import yo.lib.stage.LandscapeChangeEvent;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * What goes on on the app's stage, on the GL thread: the queue of the stage's tasks (location and
 * landscape selections, imports; one at a time, the wait screen shown over an animated one), the
 * play of the landscape, which stops while the controller is paused, and the task a game or a
 * tutorial runs on the screen.
 */
public class LandscapeController {
    /**
     * Told when isPaused() changes.
     */
    public final Signal pauseChangeSignal = new Signal();
    /**
     * Runs once when the start is over (the wait screen has gone), on the GL thread.
     */
    public Runnable afterStartAction;
    private final AppController app;
    private final TaskQueue taskQueue = new TaskQueue();
    private final Scene scene = new Scene();
    private WaitScreenController waitScreenController;
    private InspectorTutorial inspectorTutorial;
    private AppTask currentTask;
    private YoStage stage;
    private boolean paused;

    public LandscapeController(AppController app) {
        this.app = app;
        // Registered at construction, so afterStartAction runs once the first home event has come.
        app.homeSignal.add(homeListener);
    }

    public void setWaitScreenController(WaitScreenController controller) {
        waitScreenController = controller;
    }

    /**
     * The first landscape is on the stage: it plays unless paused, and so does each next one.
     */
    public void onLandscapeLoaded(Landscape landscape) {
        // The stage is known only from here on. Before this, setPaused() changes just the flag,
        // and the flag is applied below.
        stage = app.getView().stageController.yoStage;
        // Each later landscape gets the current play state through landscapeChangeListener.
        stage.onLandscapeChange.add(landscapeChangeListener);
        landscape.setPlay(!paused);
    }

    /**
     * The purchases unlocked the app: the screen is laid out anew for it.
     */
    public void onUnlocked() {
        refresh();
    }

    /**
     * The fragment's UI is over the stage: the screen is laid out anew for it.
     */
    public void onFragmentReady() {
        refresh();
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    private void setPaused(boolean value) {
        // An unchanged value is ignored, so pauseChangeSignal fires only on a real change.
        if (paused == value) return;
        paused = value;
        if (stage != null && stage.getLandscape() != null) stage.getLandscape().setPlay(!paused);
        pauseChangeSignal.dispatch(null);
    }

    public boolean isPaused() {
        return paused;
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * Lays out the screen anew, after options or locations may have changed.
     */
    public void refresh() {
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after disposal or before the HUD screen exists; either way
                // nothing is laid out.
                if (app.isDisposing() || app.getView().stageController == null) return;
                app.getView().stageController.invalidate();
            }
        });
    }

    /**
     * Back ends a task running on the screen.
     *
     * @return true when Back was taken
     */
    public boolean onBackPressed() {
        if (currentTask == null) return false;
        // The task is captured now. If it has stopped or been replaced by the time the post runs,
        // it is left alone, yet Back still counts as taken.
        final AppTask task = currentTask;
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                if (task == currentTask) task.stopAnimation();
            }
        });
        return true;
    }

    /**
     * The location search opens over the screen: the HUD goes.
     */
    public void onLocationSearchOpen() {
        setHudVisible(false);
    }

    /**
     * The location search has gone: the HUD comes back.
     */
    public void onLocationSearchHide() {
        setHudVisible(true);
    }

    private void setHudVisible(final boolean visible) {
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                if (app.isDisposing()) return;
                app.getView().screen.getHud().setVisible(visible);
            }
        });
    }

    public Scene getScene() {
        return scene;
    }

    public InspectorTutorial getInspectorTutorial() {
        // Made on first use and kept from then on.
        if (inspectorTutorial == null) inspectorTutorial = new InspectorTutorial(app);
        return inspectorTutorial;
    }

    public AppTask getCurrentTask() {
        return currentTask;
    }

    /**
     * Runs the task over the whole screen until it stops.
     */
    public void startTask(AppTask task) {
        // A running task is stopped before the new one takes its place.
        if (currentTask != null) currentTask.stopAnimation();
        currentTask = task;
        task.events.add(taskStopListener);
        app.getView().screen.addChild(task);
        // Sized to the screen once, at start.
        task.setSize(app.getView().screen.getWidth(), app.getView().screen.getHeight());
        task.startAnimation();
    }

    public void dispose() {
        app.homeSignal.remove(homeListener);
        if (stage != null) stage.onLandscapeChange.remove(landscapeChangeListener);
        taskQueue.dispose();
        if (currentTask != null) {
            currentTask.events.remove(taskStopListener);
            currentTask = null;
        }
    }

    private final EventListener homeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Only the first home event matters.
            app.homeSignal.remove(this);
            app.glController.post(new Runnable() {
                @Override
                public void run() {
                    Runnable action = afterStartAction;
                    // Cleared before running, so the action runs at most once.
                    afterStartAction = null;
                    if (action != null && !app.isDisposing()) action.run();
                }
            });
        }
    };

    private final EventListener landscapeChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Landscape landscape = ((LandscapeChangeEvent) e).newLandscape;
            if (landscape != null) landscape.setPlay(!paused);
        }
    };

    private final EventListener taskStopListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The listener acts on currentTask, which it clears before disposing the task.
            AppTask task = currentTask;
            if (task == null) return;
            currentTask = null;
            task.events.remove(this);
            if (task.parent != null) task.parent.removeChild(task);
            task.dispose();
        }
    };

    /**
     * The landscape's play, which ResumeSceneGuide brings back after the start.
     */
    public class Scene {
        public void resume() {
            if (stage != null && stage.getLandscape() != null) stage.getLandscape().setPlay(!paused);
        }
    }

    /**
     * Runs the stage's tasks one after another; while one added with animate runs, the wait screen
     * covers the stage.
     */
    public class TaskQueue {
        private final ArrayList<Task> tasks = new ArrayList<>();
        /**
         * Kept parallel to tasks: the same index, added and removed together.
         */
        private final ArrayList<Boolean> animated = new ArrayList<>();
        private Task current;
        /**
         * The wait screen was shown over the task that runs.
         */
        private boolean waitShown;
        private final WaitScreen.FinishCallback waitHiddenCallback = new WaitScreen.FinishCallback() {
            @Override
            public void onFinish(boolean finished) {
                rs.lib.Logger.log("LandscapeController: the wait screen is gone, finished=" + finished);
            }
        };

        public void add(Task task, boolean animate) {
            tasks.add(task);
            animated.add(animate);
            // A task added while another runs waits its turn; on an empty queue it starts at once.
            if (current == null) next();
        }

        private void next() {
            if (tasks.isEmpty()) return;
            current = tasks.remove(0);
            boolean animate = animated.remove(0);
            // Hooked before start(), since start() may finish the task at once. The finish then
            // clears current, hence the checks before the wait screen shows.
            current.onFinishSignal.add(finishListener);
            current.start();
            if (animate && current != null && !current.isFinished() && waitScreenController != null) {
                WaitScreen screen = waitScreenController.getScreen();
                screen.setAlpha(1);
                screen.setVisible(true);
                screen.setPage(screen.requestProgressPage());
                waitShown = true;
            }
        }

        private final EventListener finishListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                Task task = ((TaskEvent) e).getTask();
                // Only the finish of the running task counts.
                if (task != current) return;
                task.onFinishSignal.remove(this);
                current = null;
                // The wait screen fades only if this task showed it. In that case
                // waitScreenController was not null.
                if (waitShown) {
                    waitShown = false;
                    waitScreenController.getScreen().fadeOut(waitHiddenCallback);
                }
                next();
            }
        };

        void dispose() {
            // Waiting tasks are cancelled. The running one is unhooked first, so its cancel does
            // not start the next task.
            for (Task task : tasks) task.cancel();
            tasks.clear();
            animated.clear();
            if (current != null) {
                current.onFinishSignal.remove(finishListener);
                current.cancel();
                current = null;
            }
        }
    }
}
