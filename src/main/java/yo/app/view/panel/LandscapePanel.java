/*
 * Shows the loading state of a stage's landscape content with a message label, a progress bar and
 * a retry button. The panel keeps them in step with the content task of whichever landscape the
 * stage currently holds. It subscribes to that task's start, progress, error and finish signals,
 * and moves those subscriptions to the new task whenever the stage reports a landscape change.
 * Most handlers end in updateView, which derives text and visibility from the task's error and
 * running state. After an error, a delayed check retries if the device was online; if it was
 * offline, a connectivity receiver waits for a network and then retries.
 */
package yo.app.view.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import rs.lib.RsSystem;
import rs.lib.DelayedCall;
import rs.lib.DeviceInfo;
import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.Platform;
import rs.lib.RsError;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.ui.Button;
import rs.lib.ui.Container;
import rs.lib.ui.Panel;
import rs.lib.ui.ProgressBar;
import rs.lib.ui.UiManager;
import rs.lib.ui.layout.Layout;
import rs.lib.ui.layout.VerticalLayout;
import rs.lib.util.RsUtil;

import yo.lib.AppSession;
import yo.lib.stage.LandscapeChangeEvent;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public class LandscapePanel extends Panel {
    /**
     * Tracks whether connectivityReceiver is registered with the system context; every register
     * and unregister path checks and flips this flag, so the receiver is not registered or
     * unregistered twice.
     */
    private boolean receiverRegistered;
    private final EventListener contentStartListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.log("LandscapePanel.onContentLoadStart()");
            // A new load supersedes any pending automatic retry, so the delayed check is stopped
            // before the view switches to the loading message.
            if (delayedCall.isRunning()) {
                delayedCall.stop();
            }
            updateView();
        }

    };
    /**
     * When true, keeps the panel invisible even when updateView has a message to show; only
     * updateView reads it.
     */
    protected boolean hidden = false;
    private YoStage yoStage;
    private Button messageButton;
    private ProgressBar progressBar;
    private final Button retryButton;
    private final EventListener contentProgressListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Task taskControl = landscape.getContentTask();
            // Progress is units over total units; 0 of 0 gives NaN, which is shown as 0. Example:
            // 30 of 120 units gives 0.25, set as 25.
            float p = (float)taskControl.getUnits() / taskControl.getTotalUnits();
            if (Float.isNaN(p)) {
                p = 0;
            }
            p *= 100;
            progressBar.setProgress(p);
        }
    };
    private final EventListener contentErrorListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.log("LandscapePanel.onContentLoadError()");

            // Registers the connectivity receiver if the error happened while offline, or drops it
            // if it is no longer needed.
            updateReceiverRegistration();

            Task task = landscape.getContentTask();
            if (task.getError() != null) {
                if (task.getErrorEvent() == null) {
                    // An error without an error event is rejected with an exception that carries
                    // the task's error and finished state.
                    throw new IllegalStateException("contentTask.getErrorEvent() is null, error=" + task.getError() + ", contentTask.isFinished()=" + task.isFinished());
                }

                // Online errors schedule the delayed check, which retries without force; offline
                // errors wait for the connectivity receiver instead.
                if (RsSystem.getInstance().isConnected()) {
                    delayedCall.start();
                }

            }
            updateView();
        }

    };
    private final EventListener contentFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.log("LandscapePanel.onContentLoadFinish()");
            Task taskControl = landscape.getContentTask();
            // Finish must arrive on the thread of the panel's thread controller unless that
            // controller is already disposed.
            if (!getThreadController().isDisposed() && (getThreadController().getThread() != Thread.currentThread())) {
                throw new IllegalThreadStateException("GL thread expected");
            }

            // Once content has finished, neither a pending retry nor the connectivity watch is
            // needed, so both are torn down.
            delayedCall.cancel();

            if (receiverRegistered) {
                receiverRegistered = false;
                RsSystem.getInstance().getContext().unregisterReceiver(connectivityReceiver);
            }

            // A cancelled task leaves the view unchanged.
            if (taskControl.isCancelled()) {
                return;
            }

            updateView();
        }

    };
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            // The broadcast also fires on disconnects, so retryWhenConnected checks the active
            // network before retrying.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                retryWhenConnected(context);
            }
        }
    };
    private Landscape landscape;
    private EventListener landscapeChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LandscapeChangeEvent c = (LandscapeChangeEvent)event;
            // Listeners move from the old landscape's content task to the new one, so only the
            // current task drives the view; the old landscape's tasks are resumed with (false,
            // true) if it still has any.
            Landscape oldLandscape = c.oldLandscape;
            if (oldLandscape != null) {
                Task oldTask = oldLandscape.getContentTask();
                oldTask.onStartSignal.remove(contentStartListener);
                oldTask.onProgressSignal.remove(contentProgressListener);
                oldTask.onErrorSignal.remove(contentErrorListener);
                oldTask.onFinishSignal.remove(contentFinishListener);
                if (oldLandscape.haveContentTasks()) {
                    oldLandscape.resumeContentTasks(false, true);
                }
            }
            //landscape content control
            Task contentTask = c.newLandscape.getContentTask();
            contentTask.onStartSignal.add(contentStartListener);
            contentTask.onProgressSignal.add(contentProgressListener);
            contentTask.onErrorSignal.add(contentErrorListener);
            contentTask.onFinishSignal.add(contentFinishListener);

            // The field is set before the retry and updateView below, because both read
            // this.landscape.
            landscape = c.newLandscape;
            Logger.log("LandscapePanel.onLandscapeChange(), newContentTask=" + contentTask + ", landscape=" + c.newLandscape + ", newContentTask.getError()=" + contentTask.getError());
            // Any pending retry belonged to the old task, so it is cancelled.
            delayedCall.cancel();

            // A new landscape whose task has already failed is retried at once with force.
            if (contentTask.getError() != null) {
                retry(true);

            }

            updateView();
        }

    };
    private EventListener retryListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // A retry from the button replaces any pending automatic retry and always forces the
            // resume.
            delayedCall.cancel();
            retry(true);
        }
    };
    private final Runnable checkErrorRunnable = new Runnable() {
        @Override
        public void run() {
        // Runs when the delayed call fires; if the error has cleared in the meantime, nothing
        // happens, otherwise it retries without force.
        if (landscape.getContentTask().getError() == null) {
            return;
        }

        retry(false);

        }
    };
    /**
     * Created at the end of the constructor around checkErrorRunnable and set to null in
     * doDispose.
     */
    protected DelayedCall delayedCall;

    public LandscapePanel(YoStage stage) {
        super(new Container(createLayout(stage.stage)));
        this.yoStage = stage;
        name = "landscapePanel";
        setVisible(false);

        final UiManager ui = stage.stage.getUiManager();
        float scale = ui.dpiScale;
        // Message button: non-interactive and hidden until updateView gives it text.
        Button button = new Button();
        button.name = "yo-transparent-button";
        button.setAlphaStyleKey("alpha");
        button.setColorStyleKey("color");
        button.setInteractive(false);
        button.init();
        button.getTitle().setFontStyle(ui.fontStyles.getSmallStyle());
        button.setVisible(false);
        getContent().addChild(button);
        messageButton = button;

        ProgressBar bar = new ProgressBar();

        // Track and bar share one colour and differ only by alpha, 0.8 against 0.2; the height
        // scales with dpiScale, so a scale of 2 gives 16.
        int trackColor = 0x00ffffff;
        int barColor = 0x00ffffff;
        bar.setTrackColor(trackColor);
        bar.setBarColor(barColor);
        float trackAlpha = 0.8f;
        bar.setTrackAlpha(trackAlpha);
        bar.setBarAlpha(0.2f);

        float barHeight = 8 * scale;
        bar.setHeight(barHeight);
        getContent().addChild(bar);
        progressBar = bar;

        button = new Button();
        button.name = "yo-transparent-button";
        button.setAlphaStyleKey("alpha");
        button.setColorStyleKey("color");
        button.init();
        button.getTitle().setFontStyle(ui.fontStyles.getSmallStyle());
        button.getTitle().setText(RsLocale.get("Retry"));
        button.setLayoutMode(Button.LAYOUT_ICON_TEXT);
        if (Platform.isTv) {
            button.setFocusable(true);
        }
        button.autoSize = true;
        button.onClick.add(retryListener);
        button.setIcon(AppSession.current().engine.getTexture("reload"));

        float padding = 0 * scale;
        button.setPivotX(padding);
        button.setPivotY(padding);

        // A minimum touch area of 44 * scale keeps the auto-sized retry button easy to hit even
        // when its icon and text are smaller.
        float pointerMinSize = 44 * scale;
        button.minTouchHeight = button.minTouchWidth = pointerMinSize;
        button.setVisible(false);

        getContent().addChild(button);
        retryButton = button;

        // Subscribes to landscape changes first, then attaches to the stage's current landscape if
        // it has one; later landscapes arrive through landscapeChangeListener.
        stage.onLandscapeChange.add(landscapeChangeListener);
        landscape = stage.getLandscape();

        if (landscape != null) {
            //landscape content control
            Task contentTask = landscape.getContentTask();
            contentTask.onStartSignal.add(contentStartListener);
            contentTask.onProgressSignal.add(contentProgressListener);
            contentTask.onErrorSignal.add(contentErrorListener);
            contentTask.onFinishSignal.add(contentFinishListener);
        }

        delayedCall = new DelayedCall(checkErrorRunnable);
        delayedCall.name = "LandscapePanel, stage=" + stage.stage.name;
    }

    @Override
    public void doDispose() {
        // Mirrors the landscape-change teardown: unsubscribes, resumes the landscape's content
        // tasks, disposes the delayed call and unregisters the receiver before the base disposal.
        yoStage.onLandscapeChange.remove(landscapeChangeListener);
        if (landscape != null) {
            Task oldTask = landscape.getContentTask();
            oldTask.onStartSignal.remove(contentStartListener);
            oldTask.onProgressSignal.remove(contentProgressListener);
            oldTask.onErrorSignal.remove(contentErrorListener);
            oldTask.onFinishSignal.remove(contentFinishListener);
            if (landscape.haveContentTasks()) {
                landscape.resumeContentTasks(false, true);
            }
        }
        landscape = null;

        delayedCall.dispose();
        delayedCall = null;

        if (receiverRegistered) {
            receiverRegistered = false;
            RsSystem.getInstance().getContext().unregisterReceiver(connectivityReceiver);
        }

        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();

        Logger.log("LandscapePanel.doStageAdded()");

        // On attach, the receiver state is re-evaluated; an existing error is retried with force
        // only while the task is still running, and otherwise it is logged as severe.
        updateReceiverRegistration();
        if (landscape != null) {
            Task contentTask = landscape.getContentTask();
            RsError error = contentTask.getError();
            if (error != null) {
                if (!contentTask.isRunning()) {
                    Logger.severe("contentTask.getError() != null, but task not running, contentTask.getError()=" + error + "\nerror.constructionStack...\n" + RsUtil.formatStackTrace(error.constructionStack, true));
                }
                else {
                    retry(true);
                }
            }
        }

        updateView();
    }

    private void retryWhenConnected(Context context) {
        // Queries ConnectivityManager directly. Only when the active network is connected does it
        // drop the receiver and post a forced retry to the stage's thread controller, so the retry
        // and view update run on that thread.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            if (receiverRegistered) {
                receiverRegistered = false;
                RsSystem.getInstance().getContext().unregisterReceiver(connectivityReceiver);
            }

            stage.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    retry(true);
                }
            });
        }
    }

    private static VerticalLayout createLayout(Stage stage) {
        UiManager ui = stage.getUiManager();
        float scale = ui.dpiScale;
        VerticalLayout layout = new VerticalLayout();
        // The children are stretched to the widest; LandscapePreviewPanel aligns its own the same
        // way.
        layout.setAlign(Layout.ALIGN_START | Layout.ALIGN_END);
        // Padding scales with density: 4 * scale, for example 12 at scale 3.
        layout.setPadding(4 * scale);

        return layout;
    }

    private void updateReceiverRegistration() {
        if (landscape == null) {
            return;
        }

        // The receiver is wanted only while the task has an error and the system reports no
        // connection; in every other case it is unregistered.
        if (landscape.getContentTask().getError() != null && !RsSystem.getInstance().isConnected()) {
            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                RsSystem.getInstance().getContext().registerReceiver(connectivityReceiver, iFilter);
            }
        }
        else if (receiverRegistered) {
            receiverRegistered = false;
            RsSystem.getInstance().getContext().unregisterReceiver(connectivityReceiver);
        }
    }

    private void retry(boolean force) {
        // Resumes the current landscape's content tasks with the given force: explicit retries
        // pass true, and the delayed check passes false. this.landscape must be set.
        Logger.log("LandscapePanel.retry(), stage.name=" + stage.name);

        Landscape landscape = this.landscape;
        landscape.resumeContentTasks(true, force);
        updateView();
    }

    private void updateView() {
        if (this.landscape == null) {
            return;
        }
        Task contentTask = this.landscape.getContentTask();
        // The landscape name comes from the stage's current landscape, while the task comes from
        // the panel's tracked landscape.
        Landscape landscape = yoStage.getLandscape();
        UiManager ui = yoStage.stage.getUiManager();
        float scale = ui.dpiScale;
        // Caps the message width at screen width minus 20 * scale; for example, 1080 at scale 3
        // gives 1020.
        messageButton.getLabel().setMaxWidth(DeviceInfo.getScreenWidth() - (20 * scale));

        RsError error = contentTask.getError();

        String landscapeName = null;

        if (landscape.info != null) {
            landscapeName = landscape.info.getManifest().getName();
        }

        boolean infoVisible = true;
        // Error text example: with landscape name "Alps" and a message it reads Landscape "Alps",
        // a newline, then the localized message; with an empty message it reads Landscape "Alps"
        // Error.
        if (error != null) {
            String text = RsLocale.get("Landscape");
            if (landscapeName != null) {
                text += " \"" + landscapeName + "\"";
            }

            String details = error.getMessage();
            if (!TextUtils.isEmpty(details)) {
                text += "\n" + RsLocale.get(details);
            }
            else {
                text += " " + RsLocale.get("Error");
            }

            messageButton.setText(text);
        }
        else if (contentTask.isRunning()) {
            String text = RsLocale.get("Loading landscape...");
            messageButton.setText(text);
        }
        else {
            infoVisible = false;
        }

        messageButton.setVisible(infoVisible);

        // There are three states: an error shows the message and retry button; running without an
        // error shows the loading message and progress; otherwise everything, including the panel,
        // is hidden.
        boolean progressVisible = contentTask.isRunning() && error == null;

        progressBar.setVisible(progressVisible);
        float p = (float)contentTask.getUnits() / contentTask.getTotalUnits();
        if (Float.isNaN(p)) {
            p = 0;
        }

        p *= 100;
        progressBar.setProgress(p);

        boolean retryVisible = error != null;
        if (retryVisible && contentTask.getErrorEvent() == null) {
            String msg = "error=" + error + ", contentTask.isFinished()=" + contentTask.isFinished() + ", landscape=" + this.landscape + ", error.constructionStack...\n" + RsUtil.stackTraceToString(error.constructionStack) + "\nlog...\n" + Logger.getLogText();
            // In debug builds a missing error event throws; otherwise it is reported together with
            // the log text.
            if (LibConfig.debug) {
                throw new IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + msg);
            }
            else {
                Logger.report("LandscapePanel, contentTask.getErrorEvent() is null", msg);
            }
        }

        if (!retryVisible) {
            delayedCall.isRunning();
        }

        retryButton.setVisible(retryVisible);

        // The panel is visible exactly when the message is, unless hidden is set.
        boolean visibility = hidden ? false : infoVisible;
        setVisible(visibility);

        invalidate();
        apply();
    }
}
