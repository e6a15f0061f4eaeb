/*
 * Drives the launch and lifetime of an app screen whose landscape stage is drawn on a separate GL
 * thread. Launch runs as one root composite preload task. On the main thread, preload builds the
 * view, timers and sound, waits for the host to load, attaches the stage view and resolves the
 * first location from launch params, the saved selection or auto-detection. On the GL thread, once
 * the surface exists and the location is known, stage textures, the UI atlas and the initial
 * landscape load as further children of that composite. When all children are done, afterPreload
 * finishes setup and onReady fades out the wait screen. After that, lifecycle callbacks pause and
 * resume the stage, location and landscape changes are queued as select tasks on the landscape
 * controller, and posted runnables recheck the disposing flag because dispose can run between
 * posting and running.
 */
package yo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;
import java.util.Map;

import rs.lib.DeviceProfile;
import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.atlas.AtlasLoadTask;
import rs.lib.atlas.TextureAtlas;
import rs.lib.display.DisplayContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.DataEvent;
import rs.lib.event.Signal;
import rs.lib.pixi.PixiRenderer;
import rs.lib.display.Stage;
import rs.lib.gl.TextureManager;
import rs.lib.pixi.TextureTask;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.time.Moment;
import rs.lib.util.Assert;
import rs.lib.util.NetworkUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.app.activity.LaunchParams;
import yo.app.controller.LandscapeController;
import yo.app.model.AppModel;
import yo.app.overlay.OverlayController;
import yo.app.view.AppStageHolder;
import yo.app.view.AppView;
import yo.app.view.StageView;
import yo.app.view.ViewController;
import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.control.HostState;
import yo.host.control.LocationSelectTask;
import yo.host.display.HostWidgetInfo;
import yo.host.display.StageHolder;
import yo.host.display.WaitScreenController;
import yo.host.model.HostModel;
import yo.host.model.options.AdConfig;
import yo.host.model.options.DebugPrefs;
import yo.host.model.options.Options;
import yo.lib.AppSession;
import yo.lib.landscape.LandscapeCatalog;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Abstract controller shared by app hosts; a subclass must supply permission result listener
 * registration, which the geo auto-detect path waits on.
 */
@SuppressLint("RtlHardcoded")
public abstract class AppController {

    /**
     * Gates the lifecycle logging in onStart, onStop, onResume and onPause.
     */
    public static boolean debugEnabled;
    /**
     * When true, reloadWeather starts a loop that reloads the current weather on the GL thread
     * every 5000 ms.
     */
    public static boolean liveReloadEnabled;

    private ViewGroup container;
    protected Context context;
    private UiPreloadTask uiPreloadTask;
    /**
     * Surface-created gate: created in attachStageView and set to null once the main thread has
     * marked it done, so a null value inside the surface listener means that work was already
     * handled.
     */
    private Task surfaceTask;
    private HostState hostState;
    private MenuController menuController;
    private OverlayController overlayController;

    private Timer idleTimer;
    private Timer resetTimer;
    private LocationSelectTask locationSelectTask;
    private SoundManager soundPlayer;

    /**
     * True between onNativeUiOpen and onNativeUiClosed; closing while false only logs a warning.
     */
    protected boolean nativeUiOpen = false;
    private StageHolder stageHolder;
    private YoStageLandscapeSelectTask landscapeSelectTask;
    private LandscapeLoadTask landscapeTask;
    private LandscapeImportTask importTask;

    private AppView view;
    private AppModel model;
    private LandscapeController landscapeController;
    /**
     * Tutorial atlas load, created only when createUiPreloadTask decides to show the tutorial;
     * dispose frees its atlas and clears this field.
     */
    public AtlasLoadTask tutorial;
    private ViewController viewController;

    /**
     * Non-null once the live weather reload loop has started, which stops reloadWeather from
     * starting a second loop.
     */
    private Runnable reloadTask;

    /**
     * locationSetSignal fires in onLocationKnown, stageReadySignal in attachStageView before the
     * stage view is built, and waitFinishedSignal on the main thread after the UI preload has
     * finished and a frame task has run.
     */
    public Signal locationSetSignal = new Signal();
    public Signal stageReadySignal = new Signal();
    public Signal waitFinishedSignal = new Signal();

    /**
     * Dispatched when app is ready
     */
    public Signal readySignal = new Signal();
    /**
     * startSignal and stopSignal fire from onStart and onStop, resumeSignal and pauseSignal from
     * onResume and onPause; all of them fire on the main thread.
     */
    public Signal startSignal = new Signal();
    public Signal stopSignal = new Signal();
    public Signal resumeSignal = new Signal();
    public Signal pauseSignal = new Signal();
    public Signal nativeUiOpenSignal = new Signal();
    public Signal nativeUiClosedSignal = new Signal();
    /**
     * idleSignal fires from onIdle, homeSignal after the wait screen fade-out has finished, and
     * homeResetSignal when the reset timer ticks, before the home location is selected.
     */
    public Signal idleSignal = new Signal();
    public Signal homeSignal = new Signal();
    public Signal homeResetSignal = new Signal();
    /**
     * Read at several launch stages: locationId in attachStageView, landscapeUri in
     * loadInitialLandscape, and day and time in onReady; values set after those points have no
     * effect on this launch.
     */
    @NonNull
    public LaunchParams launchParams = new LaunchParams();

    /**
     * Launch role code: role 2 forces the home location at launch, and role 3 lets auto-detection
     * fall back to IP detection when geo detection is unavailable.
     */
    private int role = 1;

    /**
     * Set once in dispose and never cleared; posted callbacks test it to skip work on a torn-down
     * controller.
     */
    private boolean disposing = false;
    /**
     * True from startPreload until afterPreload; while it is true, onStart and onStop leave the
     * stage alone and resolveCurrent, atomicSelectLocation, selectLandscape and openLandscape
     * throw.
     */
    private boolean preloading = false;
    /**
     * Ensures glOnLocationKnown does its work only once, though two paths can call it.
     */
    private boolean locationResolved = false;
    /**
     * Root preload composite. Its children are the main-thread gate, the surface gate, the
     * thread-switched GL composite, any location download or detection task, and the landscape
     * gate; afterPreload runs only once all of them are done.
     */
    private CompositeTask preloadTask;
    /**
     * Runs when the root preload ends; a cancelled preload stops here, otherwise afterPreload is
     * posted to the GL thread and skipped if disposing began meanwhile.
     */
    private Task.FinishCallback preloadCallback = new Task.FinishCallback() {

        @Override
        public void onFinish(TaskEvent event) {
            Logger.log("App.onPreloadFinish()");
            if (event.getTask().isCancelled()) {
                Logger.log("App.onPreloadFinish(), cancelled");
                return;
            }

            glController.post(new Runnable() {
                @Override
                public void run() {
                    if (disposing) {
                        Logger.log("App.onPreloadFinish(), gl, skipped, myIsDisposing");
                        return;
                    }
                    afterPreload();
                }
            });
        }
    };

    /**
     * Both flags start true, so the first onStart and onResume log no "already" error.
     */
    protected boolean stopped = true;
    protected boolean paused = true;

    /**
     * Null until the GL surface is created and again after dispose; onLocationKnown and the timer
     * listeners use null to mean there is no GL thread to post to.
     */
    public ThreadController glController;
    /**
     * Runs when the GL surface is created. It builds the GL-side preload, the app model, the
     * session and the wait screen, runs the GL half of location handling if the location is
     * already known, and queues the UI preload; the surface gate is then finished on the main
     * thread.
     */
    private EventListener glSurfaceCreatedListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            Logger.log("App.onGLSurfaceCreated()");
            // The listener removes itself so a later surface-created event does not build a second
            // model and preload.
            view.stageView.onSurfaceCreated.remove(glSurfaceCreatedListener);
            // GL-side composite: the location-known gate, then the stage texture load and the UI
            // preload as they are added.
            glPreloadTask = new CompositeTask();
            glPreloadTask.setName("App.myGlPreloadTask");
            locationKnownTask = new ManualTask();
            locationKnownTask.setName("App.myLocationKnownTask");

            glPreloadTask.add(locationKnownTask);

            // The location-known gate is started at once but finished only in glOnLocationKnown,
            // so the GL preload cannot complete before a location has been resolved and its
            // landscape load requested.
            locationKnownTask.start();

            // The GL composite joins the root preload through a thread-switch wrapper, so the root
            // cannot finish before the GL-side children have finished.
            preloadTask.add(new ThreadSwitchTask(glPreloadTask, "App.onGLSurfaceCreated(), threadSwitch for myGlPreloadTask"));

            // A null surface gate means the main-thread half already ran, so this is a repeated
            // surface creation and the rest is skipped.
            if (surfaceTask == null) {
                Logger.error("App.onGLSurfaceCreated() called for the second time");
                return;
            }

            glController = view.stageView.getThreadController();

            // The model must be created exactly once per controller; a second creation throws.
            if (model != null) {
                throw new RuntimeException("myModel is already created");
            }

            // Debug season and weather come from the host; then the model is set to play.
            model = new AppModel(appId);

            //Use for debug:
            model.getStageModel().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
            model.getStageModel().weatherController.setDebugWeather(Host.getInstance().weather);
            model.setPlay(true);

            viewController = new ViewController(AppController.this);

            // The session is bound to the current thread, the GL thread here; onUiPreloadFinished
            // stores the UI atlas on it and afterPreload throws if that atlas is missing.
            session = AppSession.create(Thread.currentThread());
            {
                DisplayContext displayContext = view.getStage().getDisplayContext();

                // The device scale is computed from the context and stored statically before the
                // display context takes it.
                DeviceProfile.scale = DeviceProfile.computeScale(context);
                displayContext.setScale(DeviceProfile.scale);
            }
            {
                // The wait screen controller is handed to the landscape controller, and its screen
                // is added visible to the app stage over a solid background color until the UI
                // preload clears the color.
                WaitScreenController waitController = new WaitScreenController(getView().getRenderer());
                waitController.name = "WaitScreenController.App";
                landscapeController.setWaitScreenController(waitController);
                WaitScreen screen = waitController.getScreen();
                Stage stage = getView().getStage();
                stage.name = "App stage";
                stage.addChild(screen);
                screen.setVisible(true);
                view.waitScreen = screen;
                waitController.start();
                stage.setBackgroundColor(0x117EB1);
            }

            // If the location was resolved on the main thread before the GL surface existed,
            // onLocationKnown could not post to the GL thread, so the GL half is run here
            // instead.
            if (locationId != null) {
                glOnLocationKnown();
            }
            // The UI preload must be created after glPreloadTask exists, because it is added to
            // that composite.
            createUiPreloadTask();
            // The surface gate is finished on the main thread. Both the gate and the disposing
            // flag are rechecked there, because the GL code above does not wait for this runnable.
            RsSystem.getInstance().mainThread.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("onGLSurfaceCreated(), main thread");
                    if (surfaceTask == null) {
                        Logger.error("App.onGLSurfaceCreated() called for the second time");
                        return;
                    }
                    if (disposing) {
                        return;
                    }
                    // Completing the gate and nulling the field marks surface setup as consumed
                    // for the repeat-call checks.
                    surfaceTask.done();
                    surfaceTask = null;
                }
            });
        }

    };
    /**
     * Set on the main thread by onLocationKnown, then read on the GL thread by glOnLocationKnown
     * and the landscape loads.
     */
    private String locationId;
    protected Fragment fragment;

    /**
     * Used when launch params name a location whose info is not cached. On error or cancel it
     * falls back to the manager's selected id and throws if there is none; on success it selects
     * the downloaded info's id and continues with it.
     */
    private EventListener locationInfoLoadedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            task.onFinishSignal.remove(this);
            if (task.isCancelled() || task.getError() != null) {
                String locationId = manager.getSelectedId();
                if (locationId == null) {
                    throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
                }
                onLocationKnown(locationId);
                return;
            }
            String locationId = task.getInfo().getId();
            manager.selectLocation(locationId);
            onLocationKnown(locationId);
        }
    };
    /**
     * On a successful geo request, geo location is enabled in the location manager; either way the
     * first-location path runs with the task's location info, which may be null.
     */
    EventListener geoLocationListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
            Logger.log("onGeoLocationAutoDetectFinish()");
            if (task.isSuccess()) {
                Host.getInstance().getModel().getLocationManager().setGeoLocationEnabled(true);
            }
            onFirstLocationKnown(task.locationInfo);
        }
    };
    /**
     * Completes IP-based first-location detection with whatever info the download task holds.
     */
    EventListener locationInfoListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
            onFirstLocationKnown(task.getInfo());
        }
    };

    /**
     * Ends auto-detection: clears the waiting flag, registers the detected info as the first
     * auto-detected location, applies it and sends analytics, then continues launch with the home
     * id. The home id resolves to the location just registered.
     */
    @UiThread
    private void onFirstLocationKnown(LocationInfo info) {
        if (disposing) {
            return;
        }
        waitingForFirstLocation = false;
        // The watchdog is stopped while the permission prompt is pending, so it restarts here,
        // fresh, only if the app is started and the watchdog is not already running.
        if (!this.launchWatchdog.isRunning() && !this.stopped) {
            this.launchWatchdog.reset();
            this.launchWatchdog.start();
        }
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String value = info == null ? "info=null" : "location: " + info.formatTitleWithSubtitle() + ", id=" + info.getId();
        Logger.log("onFirstLocationKnown(), " + value);
        // Registering and then applying must come before the fixed-home check below, so that the
        // analytics labels show whether detection produced a home.
        locationManager.addFirstAutoDetectedLocation(info);
        locationManager.apply();

        Bundle firebaseBundle = new Bundle();
        Host.getInstance().firebaseAnalytics.logEvent("on_first_location_known", firebaseBundle);

        firebaseBundle = new Bundle();
        Host.getInstance().firebaseAnalytics.logEvent(locationManager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found", firebaseBundle);

        Tracker analyticsTracker = Host.getInstance().getAnalyticsTracker();

        analyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("firstLaunch")
                .setAction("autoDetection")
                .setLabel(locationManager.getFixedHomeId() != null ? "yes" : "no")
                .build());

        // Geo auto-detect counts as available only when Play services report success, the network
        // is up and, from Android M on, fine location permission is granted; the result is only
        // reported to analytics.
        boolean geoAutoDetectIsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS
                && NetworkUtil.isNetworkAvailable(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            geoAutoDetectIsAvailable = geoAutoDetectIsAvailable
                    && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        analyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("firstLaunch")
                .setAction("geoLocation")
                .setLabel(geoAutoDetectIsAvailable ? "yes" : "no")
                .build());
        onLocationKnown(Location.ID_HOME);
    }

    /**
     * Main-thread half of location resolution: it records the id, fires locationSetSignal and adds
     * a started landscape gate to the root preload, so preload cannot finish until loadLandscape's
     * callback completes that gate. The GL half is then posted to the GL thread.
     */
    @MainThread
    private void onLocationKnown(String locationId) {
        Logger.log("onLocationKnown(), locationId=" + locationId);
        this.locationId = locationId;
        locationSetSignal.dispatch(null);
        loadLandscapeTask = new ManualTask();
        loadLandscapeTask.setName("Load Landscape");
        // Requires the root preload to still exist; in strict mode a missing one throws with the
        // disposing state, and otherwise the add below would fail.
        if (preloadTask == null && LibConfig.strictMode) {
            throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + this.disposing);
        }
        loadLandscapeTask.start();
        preloadTask.add(loadLandscapeTask);

        // Without a GL controller the surface does not exist yet; the surface-created listener
        // then runs glOnLocationKnown itself.
        if (glController == null) return;
        glController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                glOnLocationKnown();
            }
        });
    }

    /**
     * True while first-location auto-detection is pending; onStart then does not restart the
     * watchdog.
     */
    private boolean waitingForFirstLocation = false;

    private ManualTask loadLandscapeTask;

    /**
     * Launch watchdog of 60000 ms that reports a stuck launch; it is stopped and nulled in onReady
     * or dispose.
     */
    private Timer launchWatchdog;

    private ManualTask locationKnownTask;

    /**
     * Main-thread gate, finished after the host has loaded and the stage view is attached.
     */
    private ManualTask mainThreadTask;

    /**
     * Permission gate inside the geo detect composite, finished when the subclass reports a
     * permission result, whether granted or not.
     */
    private ManualTask permissionTask;

    private AppSession session;

    private CompositeTask glPreloadTask;

    /**
     * Passed to the app model when the GL surface is created.
     */
    private final String appId;

    /**
     * GL thread. Reachable either from onLocationKnown's post or from the surface listener when
     * the location was known first, and the flag makes only the first call count. It sets the
     * model location and throws if that location has no info, builds and initialises the stage
     * holder, and queues the stage textures into the GL composite. It then starts the initial
     * landscape load and opens the location-known gate.
     */
    private void glOnLocationKnown() {
        Logger.log("App.glOnLocationKnown()");
        if (locationResolved) {
            Logger.warn("glOnLocationKnown() is already called");
            return;
        }
        locationResolved = true;
        model.getLocation().setId(locationId);

        if (model.getLocation().getInfo() == null) {
            throw new RuntimeException("LocationInfo is null, locationId=" + model.getLocation().getId() + ", resolvedLocationId=" + model.getLocation().getResolvedId());
        }
        stageHolder = new AppStageHolder(this);

        stageHolder.init();

        {
            CompositeTask load = stageHolder.getStage().getTextures().requestLoadTask();
            glPreloadTask.add(load);
        }

        loadInitialLandscape();

        // The gate is finished only after the texture load is added, so the GL composite cannot
        // finish with the textures left out.
        locationKnownTask.done();
    }

    /**
     * Chooses the first landscape: a landscape URI in the launch params wins; otherwise the
     * location's stored landscape id is loaded on this thread, and a stored id beginning with
     * "content" goes through loadUri instead.
     */
    private void loadInitialLandscape() {
        String landscapeId = Host.getInstance().getModel().getLandscapeId(locationId);
        if (launchParams.landscapeUri != null) {
            loadUri(Uri.parse(launchParams.landscapeUri));
        } else {
            if (landscapeId != null) {
                String error = "Such url load NOT supported at this level: " + landscapeId;
                boolean isContentUri = landscapeId.startsWith("content");
                Assert.isTrue(!isContentUri, error);
                if (isContentUri) {
                    loadUri(Uri.parse(landscapeId));
                    return;
                }
            }
            loadLandscape(landscapeId, false);
        }
    }

    /**
     * Import has to run on the main thread, so the URI is handed to the main thread controller.
     */
    private void loadUri(final Uri uri) {
        RsSystem.getInstance().mainThread.execute(new Runnable() {
            @Override
            public void run() {
                importLandscape(uri);
            }
        });
    }

    /**
     * Only content uris are imported; for other schemes, and when the import fails or is
     * cancelled, the location's own landscape loads. At most one import runs at a time, later
     * requests are dropped while one is pending.
     */
    @MainThread
    private void importLandscape(Uri uri) {
        // The scheme is lower-cased before comparison, so "CONTENT" and "content" are treated
        // alike.
        String scheme = uri.getScheme().toLowerCase();
        if (!"content".equals(scheme)) {
            loadLocationLandscape();
            return;
        }

        if (importTask != null) {
            // already importing
            return;
        }
        importTask = new LandscapeImportTask(uri);
        importTask.onFinishSignal.addOnce(new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (disposing) {
                    return;
                }
                // The field is captured and cleared before branching, so every outcome allows a
                // later import to start.
                final LandscapeImportTask task = importTask;
                importTask = null;
                if (task.getError() != null) {
                    Logger.error("landscape import error");
                    loadLocationLandscape();
                    return;
                }

                if (task.isCancelled()) {
                    loadLocationLandscape();
                    return;
                }

                // The imported result URI becomes the landscape id of the resolved location's
                // info; it is saved there, then loaded on the GL thread, where loadLandscape must
                // run.
                final String newLandscapeId = task.getResultUri().toString();
                String locationId = model.getLocation().getResolvedId();
                LocationInfo info = LocationInfoCollection.geti().get(locationId);
                info.setLandscapeId(newLandscapeId);
                info.apply();
                glController.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadLandscape(newLandscapeId, false);
                    }
                });
            }
        });
        importTask.start();
    }

    /** The landscape stored for the location loads on the GL thread, completing the preload's gate. */
    private void loadLocationLandscape() {
        // Executed on the GL thread because loadLandscape throws on any other thread; the id is
        // looked up there from the host model.
        glController.execute(new Runnable() {
            @Override
            public void run() {
                loadLandscape(Host.getInstance().getModel().getLandscapeId(locationId), false);
            }
        });
    }

    /**
     * GL thread, from the UI preload's finish callback. It publishes the loaded UI atlas as the
     * session engine, which afterPreload requires, and hands it to the stage UI manager before the
     * task is released. It then builds the widget info and wait screen font styles, switches to
     * the progress page and clears the background color. waitFinishedSignal fires on the main
     * thread from a renderer frame task.
     */
    private void onUiPreloadFinished() {
        WaitScreen waitScreen = getView().waitScreen;
        if (uiPreloadTask.isCancelled()) {
            return;
        }

        // The same atlas is read twice before release; after release the task field is null, so
        // the atlas must not be fetched from it again.
        AppSession.current().engine = uiPreloadTask.getLoadedUi();

        TextureManager textureManager = getView().getRenderer().getTextureManager();
        TextureAtlas uiAtlas = uiPreloadTask.getLoadedUi();
        getView().getStage().getUiManager().init(textureManager, uiAtlas);

        uiPreloadTask.release();
        uiPreloadTask = null;
        {
            DisplayContext displayContext = view.getStage().getDisplayContext();
            HostWidgetInfo widgetInfo = new HostWidgetInfo(displayContext);
            displayContext.widgetInfo = widgetInfo;
            waitScreen.mediumFontStyle = widgetInfo.getMediumFontStyle();
            waitScreen.smallFontStyle = widgetInfo.getSmallFontStyle();
            waitScreen.temperatureFontStyle = widgetInfo.getTemperatureFontStyle();
        }
        waitScreen.setPage(waitScreen.requestProgressPage());
        Stage stage = getView().getStage();
        stage.setBackgroundColor(0);
        getView().getRenderer().frameTasks.add(new Runnable() {
            @Override
            public void run() {
                RsSystem.getInstance().mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disposing) {
                            return;
                        }
                        waitFinishedSignal.dispatch(null);
                    }
                });
            }
        });
    }

    /**
     * Passed to the wait screen fade-out in onReady; the boolean argument is ignored.
     */
    private WaitScreen.FinishCallback waitFinishCallback = new WaitScreen.FinishCallback() {
        @Override
        public void onFinish(boolean b) {
            onWaitFinished();
        }
    };

    /**
     * Posts homeSignal to the main thread once the fade-out has finished, unless disposing.
     */
    @UiThread
    private void onWaitFinished() {
        RsSystem.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                homeSignal.dispatch(null);
            }
        });
    }

    /**
     * Must run on the GL thread, since checkGlThread throws otherwise. It builds a load task for
     * the id and records it in landscapeTask, which afterPreload reads the loaded landscape from.
     * When the load finishes, the preview flag is set only if a preview was asked for and the load
     * succeeded; for example, preview true with a failed load leaves the flag false. The landscape
     * gate is then completed on the main thread.
     */
    public void loadLandscape(String id, final boolean preview) {
        checkGlThread();
        final LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stageHolder.getStage(), id);
        task.onFinishCallback = new Task.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                boolean success = event.getTask().isSuccess();
                stageHolder.getStage().landscapePreview = preview && success;
                RsSystem.getInstance().mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disposing) {
                            return;
                        }
                        loadLandscapeTask.done();
                        loadLandscapeTask = null;
                    }
                });
            }
        };
        landscapeTask = task;
        task.start();
        // The progress page, if there is one, is told the location so it can show it during the
        // load.
        ProgressWaitPage page = getView().waitScreen.getProgressPage();
        if (page != null) {
            page.setLocationId(locationId);
        }
    }

    /**
     * Starts the 60000 ms launch watchdog at construction. Its listener removes itself on the
     * first tick, so at most one report is made. Two specific device brand and model strings skip
     * the report, and only non-debug builds send a non-fatal exception with the launch count and
     * the GL composite state to Crashlytics.
     */
    public AppController(Context context, String appId) {
        this.appId = appId;
        launchWatchdog = new Timer(60000L, 1);
        launchWatchdog.onTick.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                launchWatchdog.onTick.remove(this);
                String brand = Build.MANUFACTURER;
                String model = Build.MODEL;
                boolean trendMicro = "TrendMicro".equals(brand);
                boolean vivoExcluded = "vivo X9".equals(model);
                boolean skipLeakBecauseOfVivo = trendMicro || vivoExcluded;
                if (skipLeakBecauseOfVivo) {
                    return;
                }
                if (!LibConfig.debug) {
                    Crashlytics.setLong("launch count", AdConfig.getLaunchCount());
                    Crashlytics.setString("myGlPreloadTask", glPreloadTask != null ? glPreloadTask.toString() : null);
                    Crashlytics.logException(new IllegalStateException("Launch stuck"));
                }
            }
        });
        launchWatchdog.start();

        this.context = context;
        // Launch start time, used only for the ready-time log in onReady.
        launchStartMillis = System.currentTimeMillis();
    }

    private long launchStartMillis;

    /**
     * Sets disposing first so queued runnables skip their work. If the view was never created,
     * preload has not run and only the watchdog is stopped. Otherwise it cancels the root preload
     * and pending select and load tasks, stops the timers, unregisters listeners, and releases
     * resources in order: landscape controller, sound, widget info, tutorial atlas, session, stage
     * holder, view, model and view controller, and last the GL controller.
     */
    public void dispose() {
        Logger.log("App.dispose(), this=" + this);
        disposing = true;
        if (launchWatchdog != null) {
            launchWatchdog.stop();
            launchWatchdog = null;
        }
        if (this.view == null) {
            return;
        }
        if (glController != null) {
            glController.setDisposing(true);
        }
        if (preloadTask != null) {
            preloadTask.cancel();
            preloadTask = null;
        }

        // The timers and host state are created in preload together with the view, so a non-null
        // view means they exist.
        idleTimer.onTick.remove(idleTickListener);
        idleTimer.stop();
        idleTimer = null;

        resetTimer.onTick.remove(resetTickListener);
        resetTimer.stop();
        resetTimer = null;

        if (this.locationSelectTask != null) {
            locationSelectTask.cancel();
            locationSelectTask = null;
        }

        if (landscapeTask != null) {
            landscapeTask.cancel();
            landscapeTask = null;
        }
        if (landscapeSelectTask != null) {
            landscapeSelectTask.cancel();
            landscapeSelectTask = null;
        }

        hostState.onShake.remove(shakeListener);
        hostState.setEnabled(false);
        hostState = null;
        Host.getInstance().getModel().getPurchases().onChange.remove(modelChangedListener);

        // The settings listener is added only in onReady, so it is removed only if it was
        // registered.
        if (Options.getInstance().onChange.has(settingsChangedListener)) {
            Options.getInstance().onChange.remove(settingsChangedListener);
        }

        landscapeController.dispose();
        if (soundPlayer != null) {
            soundPlayer.dispose();
            soundPlayer = null;
        }
        if (view.getStage() != null) {
            DisplayContext displayContext = view.getStage().getDisplayContext();
            if (displayContext.widgetInfo != null) {
                displayContext.widgetInfo.dispose();
                displayContext.widgetInfo = null;
            }
        }
        if (tutorial != null) {
            TextureAtlas tutorialAtlas = tutorial.getAtlas();
            if (tutorialAtlas != null) {
                tutorialAtlas.dispose();
            }
            tutorial = null;
        }
        if (session != null) {
            session.dispose();
            session = null;
        }
        if (stageHolder != null) {
            stageHolder.dispose();
            stageHolder = null;
        }

        view.waitScreen = null;
        view.dispose();
        view = null;
        // The model and view controller are created together in the surface listener, so both are
        // torn down under this one check; before surface creation both are null.
        if (model != null) {
            model.getLocation().onChange.remove(locationChangedListener);
            viewController.dispose();
            viewController = null;
            model.dispose();
            model = null;
        }
        landscapeController = null;
        if (glController != null) {
            glController.dispose();
            glController = null;
        }
    }

    /**
     * Call this on app launch
     */
    public void onCreate() {
        Logger.log("App.onCreate()");
    }

    /**
     * Starts the preload asynchronously; the stage view is added to the container.
     *
     * @param container
     */
    @MainThread
    public void startPreload(final ViewGroup container) {
        // Preloading is flagged at once, so lifecycle calls in the gap leave the stage alone. The
        // actual preload runs after three nested main-thread posts, so it starts only after three
        // passes through the main message queue.
        preloading = true;
        RsSystem.getInstance().mainThread.post(new Runnable() {

            @Override
            public void run() {
                RsSystem.getInstance().mainThread.post(new Runnable() {

                    @Override
                    public void run() {
                        RsSystem.getInstance().mainThread.post(new Runnable() {

                            @Override
                            public void run() {
                                preload(container);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Phase: main thread
     * @param container
     */
    private void preload(ViewGroup container) {
        // Main thread. It creates the view, landscape controller, host state, two 60000 ms timers
        // and the sound manager. It then starts the root preload with a main-thread gate that
        // finishes once the host has loaded and the stage view is attached; the finish callback is
        // set before start.
        Logger.log("App.preload(), role=" + role);

        view = new AppView(this);
        this.landscapeController = new LandscapeController(this);

        hostState = new HostState();
        idleTimer = new Timer(60000L, 1);
        idleTimer.onTick.add(idleTickListener);
        resetTimer = new Timer(60000L, 1);
        resetTimer.onTick.add(resetTickListener);
        {
            soundPlayer = new SoundManager(context, "sound");
        }
        this.container = container;

        preloadTask = new CompositeTask();
        preloadTask.setName("MainActivity.preload task");
        mainThreadTask = new ManualTask();
        mainThreadTask.start();
        preloadTask.add(mainThreadTask);

        Host.getInstance().runAfterLoad(new Runnable() {
            @Override
            public void run() {
                attachStageView();
                mainThreadTask.done();
            }
        });

        preloadTask.onFinishCallback = preloadCallback;
        preloadTask.start();
    }

    /**
     * Adds the stage view to the container and starts resolving the first location.
     */
    private void attachStageView() {
        // Returns early if disposing began while waiting for the host; otherwise it attaches a
        // full-size stage view and resolves the first location.
        if (disposing) return;
        stageReadySignal.dispatch(null);
        StageView stageView = new StageView(this);
        view.stageView = stageView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A forced width or height of -1 keeps the match-parent size; any other value overrides
        // it.
        if (LibConfig.forcedWidth != -1) {
            params.width = LibConfig.forcedWidth;
        }
        if (LibConfig.forcedHeight != -1) {
            params.height = LibConfig.forcedHeight;
        }
        container.addView(stageView, params);
        surfaceTask = new ManualTask(); //this is marker that surface creation started, so that double initialization not supported
        surfaceTask.setName("Surface Created");
        surfaceTask.start();
        stageView.onSurfaceCreated.add(glSurfaceCreatedListener);
        if (LibConfig.debug) {
            stageView.soundController.setSoundManager(soundPlayer);
            stageView.setDebugFlags(3);
        }

        if (surfaceTask != null) {
            preloadTask.add(surfaceTask);
        }

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String selectedId = locationManager.getSelectedId();

        if (selectedId != null && RsUtil.equal(role, 2)) {
            // role 2 always starts from the home location
            locationManager.selectLocation(Location.ID_HOME, true);
        }
        // Launch params location: the id is resolved and selected, and marked home only when it is
        // the home id. If its info is not cached, a download is added to the root preload and
        // launch continues in locationInfoLoadedListener; otherwise it continues directly.
        if (this.launchParams.locationId != null) {
            String resolvedId = locationManager.resolveId(this.launchParams.locationId);
            boolean setHome = Location.ID_HOME.equals(this.launchParams.locationId);
            locationManager.selectLocation(this.launchParams.locationId, setHome);
            locationManager.apply();
            LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
            if (info == null) {
                ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
                Task task = new LocationInfoDownloadTask(request, locationManager);
                task.onFinishSignal.add(locationInfoLoadedListener);
                preloadTask.add(task, true);
            } else {
                onLocationKnown(this.launchParams.locationId);
            }
        } else {

            // A saved selection counts as chosen unless it is the home placeholder with no fixed
            // home; for example, home selected with no fixed home id starts IP detection.
            selectedId = locationManager.getSelectedId();
            boolean chosen = selectedId != null;
            chosen = chosen && (!Location.ID_HOME.equals(selectedId) || locationManager.getFixedHomeId() != null);
            if (!chosen) {
                startIpDetection();
            } else {
                // If the first location became known more than two minutes ago (w = 120000 ms),
                // home is selected and saved instead; for example, 300000 ms since then is above
                // w, so home is used.
                Date firstLocationKnownTime = AdConfig.getFirstLocationKnownTime();
                if (firstLocationKnownTime != null) {
                    long w = 2 * 60 * 1000;
                    long locationDetectSpentTime = new Date().getTime() - firstLocationKnownTime.getTime();
                    if (locationDetectSpentTime > w) {
                        selectedId = Location.ID_HOME;
                        locationManager.selectLocation(selectedId, true);
                        locationManager.apply();
                    }
                }

                onLocationKnown(selectedId);
            }
        }
    }

    /**
     * Starts background IP detection if no IP info is cached and none is pending, marks the launch
     * as waiting for its first location, and adds a detect task to the root preload; with no
     * detect task the first location is handled at once as unknown.
     */
    private void startIpDetection() {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        Logger.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + lm.getIpLocationInfo());
        if (lm.getIpLocationInfo() == null && !lm.isIpLocationDetectTaskPending()) {
            lm.startIpLocationDetectTask();
        }
        waitingForFirstLocation = true;
        Task geoDetectTask = this.createLocationDetectTask();
        if (geoDetectTask == null) {
            //no network, no google services
            onFirstLocationKnown(null);
        } else {
            preloadTask.add(geoDetectTask, true);
        }
    }

    /**
     * Geo detection is used when Play services report success or an update is required, the
     * network is available and a geo monitor exists; otherwise role 3 falls back to IP detection,
     * and any other role gets null after the "unavailable" event is logged.
     */
    private Task createLocationDetectTask() {
        Bundle firebaseBundle = new Bundle();
        Host.getInstance().firebaseAnalytics.logEvent("create_location_autodetect_task", firebaseBundle);
        GeoLocationMonitor locationMonitor = Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        int servicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        boolean googleLocationServicesAvailable = servicesStatus == ConnectionResult.SUCCESS
                || servicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        if (googleLocationServicesAvailable && NetworkUtil.isNetworkAvailable(getContext()) && locationMonitor != null) {
            Bundle bundle = new Bundle();
            Host.getInstance().firebaseAnalytics.logEvent("location_detection_available", bundle);
            return createGeoDetectTask();
        }

        if (this.role == 3) {
            return this.createIpDetectTask();
        }
        Bundle bundle = new Bundle();
        Host.getInstance().firebaseAnalytics.logEvent("location_detection_unavailable", bundle);
        return null;
    }

    /**
     * Builds a composite of a permission gate (Android M and up) followed by a geo request with a
     * 10000 ms timeout. The gate starts now and finishes when the subclass reports any permission
     * result, so the request does not run before the prompt is answered.
     */
    private Task createGeoDetectTask() {
        CompositeTask composite = new CompositeTask();
        composite.setName("GeoLocation auto-detect composite");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionTask = new ManualTask();
            permissionTask.setName("App.myFirstLocationPermissionTask");
            composite.add(permissionTask);
        }
        {
            GeoLocationMonitor geoLocationMonitor = Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
            if (geoLocationMonitor == null) {
                throw new RuntimeException("locationMonitor is null");
            }
            GeoLocationRequestTask firstLocationRequestTask = new GeoLocationRequestTask(geoLocationMonitor);
            firstLocationRequestTask.onFinishSignal.add(geoLocationListener);
            firstLocationRequestTask.timeoutMs = 10000;
            composite.add(firstLocationRequestTask, false, "successive");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionTask.start();
            launchWatchdog.stop(); // the watchdog does not run while the permission request is pending
            this.addPermissionResultListener(new PermissionResultListener() {
                @Override
                public void onResult(boolean granted) {
                    permissionTask.done();
                }
            });
        }
        return composite;
    }

    /**
     * With IP info already cached, the first location is handled on the spot and an empty
     * composite is returned as the detect task. Otherwise the manager's pending IP task is
     * observed, and with none pending the result is null.
     */
    private Task createIpDetectTask() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
        if (ipInfo != null) {
            LocationInfo info = LocationInfoCollection.geti().get(ipInfo.getLocationId());
            onFirstLocationKnown(info);
            Task task = new CompositeTask();
            task.setName("App.createIpLocationDetectTask()");
            return task;
        }

        LocationInfoDownloadTask ipDetectTask = locationManager.getIpLocationDetectTask();
        if (ipDetectTask == null) return null;
        ipDetectTask.onFinishSignal.add(locationInfoListener);

        return ipDetectTask;
    }

    /**
     * GL thread phase, runs after the preload task has finished.
     */
    private void afterPreload() {
        // Main-thread preload is over here: preloading is cleared and the root task disposed; a
        // cancelled preload stops at this point.
        Logger.log("App.afterPreload(), this=" + this + ", myIsStopped=" + stopped + ", myPreloadTask.isCancelled()=" + preloadTask.isCancelled());

        // The sky atlas must have loaded; a missing one throws before any other step.
        if (this.stageHolder.getStage().getTextures().skyAtlasTask.getAtlas() == null)
            throw new RuntimeException("skyAtlas is null");

        if (disposing) {
            Logger.log("App.afterPreload, skipped, myIsDisposing");
            launchWatchdog.stop();
            return;
        }

        preloading = false;
        boolean isPreloadCancelled = preloadTask.isCancelled();
        preloadTask.onFinishCallback = null;
        preloadTask.dispose();
        preloadTask = null;
        if (isPreloadCancelled) {
            Logger.log("App.afterPreload(), isPreloadCancelled");
            return;
        }

        // If onStop ran during preload it skipped pauseStage, so the stage is paused now; that
        // work runs through posts after the stage controller below exists.
        if (stopped) {
            // stopped while the preload was running
            pauseStage();
        }

        view.createStageController();
        view.stageController.yoStage = this.stageHolder.getStage();

        TextureTask overcastTextureTask = stageHolder.getStage().getTextures().overcastTextureTask;
        if (overcastTextureTask.getTexture() == null) {
            throw new RuntimeException("Overcast texture missing, error=" + overcastTextureTask.getError());
        }

        if (AppSession.current().engine == null) {
            throw new RuntimeException("YoLibrary.uiAtlas is null");
        }
        // The weather limit is applied now, and the purchases listener keeps it current from then
        // on.
        HostModel model = Host.getInstance().getModel();
        applyWeatherLimit();
        model.getPurchases().onChange.add(modelChangedListener);

        stageHolder.start();

        // The initial landscape load must have finished and produced a landscape with info; each
        // failure throws with details.
        if (landscapeTask.isRunning()) {
            throw new IllegalStateException("landscapeTask is still running");
        }
        if (landscapeTask.landscape == null) {
            throw new RuntimeException("landscape missing, landscapeId=" + landscapeTask.landscapeId);
        }
        Landscape landscape = landscapeTask.landscape;
        if (landscape.info == null) {
            throw new IllegalStateException("landscape.info is null, landscape=" + landscape
                    + ", landscape.isDisposed()=" + landscape.isDisposed()
                    + ", landscape.isInitialised()=" + landscape.isInitialised());
        }

        // The load task is disposed and cleared so later selections do not find it and cancel it
        // as a stray task.
        landscapeTask.dispose();
        landscapeTask = null;

        landscapeController.onLandscapeLoaded(landscape);

        onReady();
    }

    /**
     * Final launch step, on the GL thread. It stops the watchdog for good, applies any day and
     * time from the launch params to the moment, starts following location changes and resolves
     * the current location, which is allowed now that preloading is false. The rest runs on the
     * main thread, where the fade-out starts after two nested frame tasks.
     */
    private void onReady() {
        Logger.log("AppController.ready(), ms=" + (System.currentTimeMillis() - launchStartMillis));
        if (launchWatchdog != null) {
            launchWatchdog.stop();
            launchWatchdog = null;
        }
        Moment moment = model.getStageModel().moment;
        Date day = launchParams.day;
        Date time = launchParams.time;
        if (day != null) {
            moment.setLocalDay(day);
        }
        if (time != null) {
            moment.setLocalTime(time);
        }
        moment.apply();

        getModel().getLocation().onChange.add(locationChangedListener);
        resolveCurrent(false);

        ThreadManager.getInstance().getTicker().tick();
        RsSystem.getInstance().mainThread.post(new Runnable() {

            @Override
            public void run() {
                final boolean LOG = LibConfig.debug;

                if (disposing) {
                    return;
                }

                // Host state is enabled with the saved sensitivity before readySignal, so
                // listeners see a live host state.
                hostState.setEnabled(true);
                hostState.onShake.add(shakeListener);
                hostState.setSensitivity(AdConfig.getSensitivity());
                readySignal.dispatch(null);

                // Unlocked purchases trigger the unlock handling only outside test, demo,
                // under-test and restricted modes.
                if (Host.getInstance().getModel().getPurchases().isUnlocked() && !LibConfig.testMode && !LibConfig.demoMode && !HostModel.isUnderTest && !DeviceProfile.restricted) {
                    landscapeController.onUnlocked();
                }
                if (!LOG && !DebugPrefs.isFragmentUiDisabled() && getFragment() != null) {
                    landscapeController.onFragmentReady();
                }

                // Digests are discarded once for upgrades from below the given version codes; the
                // flag is set first, and both upgrades can apply on one launch.
                if (AdConfig.getPreviousVersionCode() < 461 && !AdConfig.isDigestsDiscarded()) {
                    AdConfig.setDigestsDiscarded();
                    discardDigests();
                }
                if (AdConfig.getPreviousVersionCode() < 535 && !AdConfig.isRegionsUpgraded()) {
                    Logger.log("Upgrading regions");
                    AdConfig.setRegionsUpgraded();
                    discardDigests();
                }
                updateHostState();

                Options.getInstance().onChange.add(settingsChangedListener);
                // the fade out starts two frames later
                getView().getRenderer().frameTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        getView().getRenderer().frameTasks.add(new Runnable() {
                            @Override
                            public void run() {
                                if (disposing) {
                                    return;
                                }
                                WaitScreen waitScreen = getView().waitScreen;
                                if (disposing) {
                                    return;
                                }
                                waitScreen.fadeOut(waitFinishCallback);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * GL thread. The UI preload joins the GL composite only if it is not already finished. The
     * tutorial atlas becomes a child of the UI preload when the device is not restricted and
     * either a hint is still unseen or test, demo or debug mode is on; for example, all four hints
     * shown in a normal build means no tutorial.
     */
    private void createUiPreloadTask() {
        PixiRenderer renderer = getView().getRenderer();
        if (renderer == null) {
            throw new RuntimeException("PixiRenderer is null");
        }
        uiPreloadTask = new UiPreloadTask(renderer.getStage());
        uiPreloadTask.setName("App.myUiPreloadTask");
        if (!uiPreloadTask.isFinished()) {
            uiPreloadTask.onFinishCallback = uiPreloadFinishListener;
            this.glPreloadTask.add(uiPreloadTask);
        }

        boolean tutorialSeen = AdConfig.isDayHintShown() && AdConfig.isTimeHintShown()
                && AdConfig.isLocationHintShown() && AdConfig.isWeatherHintShown();
        boolean showTutorial = !DeviceProfile.restricted
                && (!tutorialSeen || LibConfig.testMode || LibConfig.demoMode || LibConfig.debug);
        if (showTutorial) {
            AtlasLoadTask tutorial = new AtlasLoadTask(renderer, "tutorial");
            tutorial.mode = 1;
            this.tutorial = tutorial;
            uiPreloadTask.add(tutorial);
        }
    }

    /**
     * The UI preload result is used only if the controller is not disposing, the GL controller
     * exists, and the task neither was cancelled nor failed.
     */
    private Task.FinishCallback uiPreloadFinishListener = new Task.FinishCallback() {
        @Override
        public void onFinish(TaskEvent event) {
            if (isDisposing()) {
                return;
            }
            if (glController != null) {
                Task task = event.getTask();
                if (!task.isCancelled() && task.getError() == null) {
                    onUiPreloadFinished();
                }
            }
        }
    };
    /**
     * A home or info change resolves the stage again, but not while a location selection is in
     * flight; that selection's callback writes its own choice back to the manager.
     */
    private EventListener locationChangedListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (disposing) return;
            LocationDelta delta = (LocationDelta) ((DataEvent) event).data;
            if (delta.home || delta.info) {
                // resolve current if not in the process of location selection now
                if (locationSelectTask == null) {
                    resolveCurrent(false);
                }
            }
        }
    };
    /**
     * Settings changes push the current sensitivity to the host state.
     */
    private EventListener settingsChangedListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            updateHostState();
        }
    };
    private EventListener modelChangedListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (disposing) {
                return;
            }
            onPurchasesChange();
        }
    };

    /**
     * Main thread. It discards the server digest of every cached location info and applies the
     * collection once at the end.
     */
    @MainThread
    private void discardDigests() {
        Logger.log("App.discardDigestsForAllLocations()...");
        for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.geti().getMap().entrySet()) {
            ServerLocationInfo serverInfo = entry.getValue().getServerInfo();
            Logger.log("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
            serverInfo.discardDigest();
        }
        LocationInfoCollection.geti().apply();
    }

    private void updateHostState() {
        hostState.setSensitivity(AdConfig.getSensitivity());
    }

    @MainThread
    public boolean isPaused() {
        return paused;
    }

    /**
     * Main thread phase
     */
    @MainThread
    public void onStart() {
        // A repeated start only logs an error and carries on. The watchdog restarts from zero
        // unless the first location is still being detected, and the stage resumes only once
        // preload has finished.
        if (AppController.debugEnabled) {
            Logger.log("App.onStart()");
        }
        if (!stopped) {
            Logger.error("App.onStart(), already started");
        }
        stopped = false;
        startSignal.dispatch(null);
        if (launchWatchdog != null && !waitingForFirstLocation) {
            launchWatchdog.reset();
            launchWatchdog.start();
        }

        if (preloading || disposing) {
            return;
        }
        resumeStage();
    }

    /**
     * Main thread phase
     */
    @MainThread
    public void onStop() {
        // A repeated stop only logs an error; the watchdog stops, and the stage pauses only once
        // preload has finished.
        if (AppController.debugEnabled) {
            Logger.log("App.onStop()");
        }
        if (stopped) {
            Logger.error("App.onStop(), already stopped");
        }
        stopped = true;
        stopSignal.dispatch(null);
        if (launchWatchdog != null) {
            launchWatchdog.stop();
        }

        if (preloading || disposing) {
            return;
        }
        pauseStage();
    }

    /**
     * Main thread phase
     */
    @MainThread
    public void onResume() {
        // Only the flag and signal change here; the stage's running state follows onStart and
        // onStop, while pauseStage reads this flag before pausing the view.
        if (AppController.debugEnabled) {
            Logger.log("App.resume()");
        }
        if (!paused) {
            Logger.error("App.resume(), already resumed");
        }
        paused = false;
        resumeSignal.dispatch(null);
    }

    /**
     * Main thread phase
     */
    @MainThread
    public void onPause() {
        // Sets the paused flag that pauseStage checks before pausing the stage view and ticker.
        if (AppController.debugEnabled) {
            Logger.log("App.pause()");
        }
        if (paused) {
            Logger.error("App.pause(), already paused");
        }
        paused = true;
        pauseSignal.dispatch(null);
    }

    /**
     * The main-thread part re-enables the host state, stops both timers and unpauses the ticker
     * and stage view; the landscape controller and model play resume on the GL thread.
     */
    private void resumeStage() {
        hostState.setEnabled(true);
        stopIdleTimer();
        stopResetTimer();
        getView().stageController.stage.ticker.setPaused(false);
        getView().stageView.onResume();
        glController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                landscapeController.resume();
                model.setPlay(true);
            }
        });
    }

    /**
     * The GL thread pauses the landscape controller and model play first, and only then does the
     * main thread pause the stage view and ticker.
     */
    private void pauseStage() {
        hostState.setEnabled(false);
        glController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                landscapeController.pause();
                model.setPlay(false);
                RsSystem.getInstance().mainThread.post(new Runnable() {

                    @Override
                    public void run() {
                        if (disposing) {
                            return;
                        }
                        if (!paused) {
                            // resumed again meanwhile
                            return;
                        }
                        getView().stageView.onPause();
                        getView().stageController.stage.ticker.setPaused(true);
                    }
                });
            }
        });
    }

    public void onIdle() {
        idleSignal.dispatch(null);
    }

    /**
     * Copies the purchases' limited days count into the stage's weather controller.
     */
    private void applyWeatherLimit() {
        AppModel appModel = getModel();
        HostModel hostModel = Host.getInstance().getModel();
        appModel.getStageModel().weatherController.setLimitedDaysCount(hostModel.getPurchases().getLimitedDaysCount());
    }

    /**
     * Main thread. It reapplies the weather limit and then invalidates the stage controller on the
     * GL thread.
     */
    @MainThread
    private void onPurchasesChange() {
        applyWeatherLimit();
        glController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                getView().stageController.invalidate();
            }
        });
    }

    /**
     * Brings the stage in line with the location manager: a different location starts a location
     * selection, otherwise a different landscape starts a landscape selection. A pending
     * selection's target counts as current; a previewed landscape stays until Select or Cancel.
     */
    public void resolveCurrent(boolean animateAction) {
        // Throws while preloading. For example, with the manager selecting "a", the model on "b"
        // and no selection pending, atomicSelectLocation("a") runs. Landscape ids are compared
        // after normalizeUrl, so two spellings of one URL do not start a new selection.
        if (disposing) {
            return;
        }
        if (preloading) {
            throw new IllegalStateException("still preloading");
        }
        HostModel model = Host.getInstance().getModel();
        LocationManager locationManager = model.getLocationManager();
        String locationId = locationManager.getSelectedId();

        if (locationId == null) {
            Logger.error("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
            return;
        }

        String modelLocationId = getModel().getLocation().getId();
        // A pending location selection's target is compared instead of the model's id, so a
        // selection already on its way to the same location is not restarted.
        String locationIdToCheck = this.locationSelectTask == null ? modelLocationId : locationManager.resolveId(this.locationSelectTask.getLocationId());
        if (!RsUtil.equal(locationIdToCheck, locationId)) {
            atomicSelectLocation(locationId, animateAction);
            return;
        }
        if (locationSelectTask != null || getView().stageController.yoStage.landscapePreview) return;
        String modelLandscapeId = getView().stageController.yoStage.getLandscape().info.getId();
        String landscapeId = this.landscapeSelectTask == null ? modelLandscapeId : this.landscapeSelectTask.getLandscapeId();
        String locationLandscapeId = model.getLandscapeId(locationId);

        if (!RsUtil.equal(LandscapeInfo.normalizeUrl(landscapeId), LandscapeInfo.normalizeUrl(locationLandscapeId))) {
            selectLandscape(locationLandscapeId, animateAction);
        }
    }

    /**
     * Runs on the GL thread (posted by selectLocation and the reset timer). It cancels a stray
     * landscape preload and logs analytics. A null id, or one equal to the model's current id, is
     * ignored; otherwise any pending selection is cancelled and a new one is queued on the
     * landscape controller.
     */
    public void atomicSelectLocation(final String locationId, boolean animateAction) {
        if (preloading) {
            throw new IllegalStateException("still preloading");
        }

        if (landscapeTask != null) {
            Logger.warn("myLandscapePreloadTask is not null for no reason, 2", RsUtil.stackTraceToString(landscapeTask.constructionStack));
            landscapeTask.cancel();
            landscapeTask = null;
        }

        Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("app")
                .setAction("atomicSelectLocation")
                .build());

        if (locationId == null) {
            Logger.error("atomicSelectLocation(), locationId=null, skipped");
            return;
        }

        if (RsUtil.equal(locationId, getModel().getLocation().getId())) {
            return;
        }

        final AppView appView = getView();
        YoStage stage = appView.stageController.yoStage;
        LocationSelectTask selectTask = new LocationSelectTask(stage, locationId);
        if (locationSelectTask != null)
            locationSelectTask.cancel();
        locationSelectTask = selectTask; // before callback
        selectTask.onFinishCallback = locationLoadedCallback;
        landscapeController.getTaskQueue().add(selectTask, animateAction);
        final String resolvedId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
        glController.post(new Runnable() {

            @Override
            public void run() {
                // The progress page gets the location id only when the resolved location's info is
                // cached, and null otherwise.
                appView.waitScreen.requestProgressPage().setLocationId(LocationInfoCollection.geti().get(resolvedId) != null ? locationId : null);
            }
        });
    }

    /**
     * The field is cleared only when the current task finishes, so a cancelled older task does not
     * clear a newer one. On success the selection is written back to the manager, flagged home
     * when it is the home id, and the GL ticker is ticked.
     */
    private Task.FinishCallback locationLoadedCallback = new Task.FinishCallback() {

        @Override
        @UiThread
        public void onFinish(TaskEvent event) {
            LocationSelectTask selectTask = (LocationSelectTask) event.getTask();
            if (selectTask == locationSelectTask) locationSelectTask = null;
            if (selectTask.isCancelled() || selectTask.getError() != null) {
                return;
            }
            String locationId = selectTask.getLocationId();
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            locationManager.selectLocation(locationId, Location.ID_HOME.equals(locationId));
            locationManager.apply();
            glController.getTicker().tick();
        }
    };

    /**
     * Must run on the main thread or it throws; it flags and signals the native UI, then pauses
     * the landscape controller on the GL thread.
     */
    public void onNativeUiOpen() {
        Logger.log("App.beforeNativeUiOpen()");
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new RuntimeException("not main thread");
        }

        nativeUiOpen = true;
        nativeUiOpenSignal.dispatch(null);
        glController.post(new Runnable() {
            @Override
            public void run() {
                getController().pause();
            }
        });
    }

    /**
     * Main thread phase after nativeUiOpenSignal.
     */
    public void onNativeUiClosed() {
        // Main thread only; it clears the flag, signals, and resumes the landscape controller on
        // the GL thread.
        Logger.log("App.afterNativeUiClosed()");
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new RuntimeException("not main thread");
        }

        if (!nativeUiOpen) {
            Logger.warn("already closed");
        }
        nativeUiOpen = false;
        nativeUiClosedSignal.dispatch(null);
        glController.post(new Runnable() {
            @Override
            public void run() {
                getController().resume();
            }
        });
    }

    /**
     * Reset before start, so each start counts a full 60000 ms from now.
     */
    public void startIdleTimer() {
        idleTimer.reset();
        idleTimer.start();
    }

    public void stopIdleTimer() {
        idleTimer.stop();
    }

    /**
     * Same reset-then-start rule for the timer that returns to home.
     */
    public void startResetTimer() {
        resetTimer.reset();
        resetTimer.start();
    }

    public void stopResetTimer() {
        resetTimer.stop();
    }

    /**
     * When the reset timer fires, homeResetSignal goes out and the home location is selected on
     * the GL thread without animation; after dispose the GL controller is null and the selection
     * is skipped.
     */
    private EventListener resetTickListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            Logger.log("onResetToHomeTick");
            homeResetSignal.dispatch(null);
            if (glController == null) {
                // already disposed
                return;
            }
            glController.post(new Runnable() {
                @Override
                public void run() {
                    atomicSelectLocation(Location.ID_HOME, false);
                }
            });
        }

    };

    /**
     * Idle ticks go to the view controller on the GL thread; after dispose nothing is posted.
     */
    private EventListener idleTickListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (glController == null) {
                // already disposed
                return;
            }
            glController.post(new Runnable() {

                @Override
                public void run() {
                    viewController.onIdleTick();
                }
            });
        }

    };

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Main-thread entry point that hands the selection to the GL thread.
     */
    @MainThread
    public void selectLocation(final String locationId, final boolean animate) {
        glController.post(new Runnable() {
            @Override
            public void run() {
                atomicSelectLocation(locationId, animate);
            }
        });
    }

    /**
     * Selects land by landscape id and ensures its creation.
     *
     * @param landscapeId
     * @param animateAction
     * @param force
     */
    @MainThread
    public void openLandscape(String landscapeId, final boolean animateAction, final boolean force) {
        // Checks the thread and throws while preloading; a null id is ignored. An id beginning
        // with "content" is imported through a thread-switch task queued on the landscape
        // controller's queue, and a successful import applies the result URI; import errors are
        // only logged, and cancellations are dropped. Any other id is applied directly.
        Assert.checkThread();
        if (preloading) {
            throw new IllegalStateException("still preloading");
        }
        if (landscapeId == null) {
            return;
        }

        if (landscapeId.startsWith("content")) {
            final LandscapeImportTask landscapeImport = new LandscapeImportTask(Uri.parse(landscapeId));
            landscapeImport.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    final LandscapeImportTask task = landscapeImport;
                    if (task.getError() != null) {
                        Logger.error("landscape import error");
                        return;
                    }

                    if (task.isCancelled()) {
                        return;
                    }

                    Uri resultUri = task.getResultUri();
                    applyLandscape(resultUri.toString(), force, animateAction, true);
                }
            });
            glController.post(new Runnable() {
                @Override
                public void run() {
                    landscapeController.getTaskQueue().add(new ThreadSwitchTask(landscapeImport), animateAction);
                }
            });
            return;
        }
        applyLandscape(landscapeId, force, animateAction, false);
    }

    /**
     * Saves the landscape choice on the location's city info. For a geo location whose city uses
     * "#global", the landscape goes on the geo info and the city keeps "#global". An unchanged id
     * returns early unless forced; for example, a stored "x" with a new "x" and force false does
     * nothing. Catalog landscapes are remembered before the GL selection runs.
     */
    @MainThread
    private void applyLandscape(final String landscapeId, boolean force, final boolean animateAction, boolean uriFromImport) {
        Assert.checkThread();
        Location location = getModel().getLocation();
        LocationManager locationManager = location.getManager();

        LocationInfo info = location.resolveCityInfo();

        boolean setGlobalLandscape = location.isGeoLocation() && "#global".equals(info.resolveLandscapeId());
        if (setGlobalLandscape) {
            GeoLocationInfo geoInfo = location.getGeoLocationInfo();
            if (RsUtil.equal(geoInfo.getLandscape(), landscapeId) && !force) {
                return;
            }
            info.setLandscapeId("#global");
            geoInfo.setLandscape(landscapeId);
        } else {
            if (RsUtil.equal(info.getLandscapeId(), landscapeId) && !force) {
                return;
            }
            info.setLandscapeId(landscapeId);
        }
        info.apply();
        // The manager is invalidated and applied after the info is saved, so its listeners see the
        // new landscape.
        locationManager.invalidate();
        locationManager.apply();

        if (LandscapeCatalog.contains(landscapeId)) {
            AdConfig.rememberLandscape(landscapeId);
        }

        glController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                selectLandscape(landscapeId, animateAction);
            }
        });
    }

    /**
     * A pending selection of the same landscape is returned instead of being restarted; otherwise
     * any pending one is cancelled and a new task is queued. Its finish callback disposes the task
     * and clears the field.
     */
    public YoStageLandscapeSelectTask selectLandscape(String landscapeId, boolean animateAction) {
        if (preloading) {
            throw new IllegalStateException("still preloading");
        }
        if (landscapeTask != null) {
            Logger.warn("myLandscapePreloadTask is not null for no reason, 3", RsUtil.stackTraceToString(landscapeTask.constructionStack));
            landscapeTask.cancel();
            landscapeTask = null;
        }
        if (landscapeSelectTask != null) {
            if (RsUtil.equal(landscapeSelectTask.getLandscapeId(), landscapeId)) return landscapeSelectTask;
            landscapeSelectTask.cancel();
        }

        YoStage stage = view.stageController.yoStage;
        landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
        landscapeSelectTask.onFinishCallback = new Task.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                landscapeSelectTask.dispose();
                landscapeSelectTask = null;
            }
        };
        landscapeController.getTaskQueue().add(landscapeSelectTask, animateAction);
        return landscapeSelectTask;
    }

    /**
     * Each shake is logged and a GL-thread runnable is posted that checks the disposing flag.
     */
    private EventListener shakeListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            Logger.log("onShake()");

            glController.post(new Runnable() {
                @Override
                public void run() {
                    if (isDisposing()) {
                        return;
                    }
                }
            });
        }

    };

    /**
     * Implementations must eventually call onResult, because the geo detect composite's permission
     * gate finishes only in that callback.
     */
    public abstract void addPermissionResultListener(PermissionResultListener callback);

    public abstract void removePermissionResultListener(PermissionResultListener callback);

    /**
     * Invalidates the stage controller on the GL thread unless disposing.
     */
    private EventListener invalidateListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (disposing) {
                return;
            }
            glController.post(new Runnable() {

                @Override
                public void run() {
                    getView().stageController.invalidate();
                }
            });
        }
    };

    /**
     * Throws if the model location has no id yet. It reloads current weather and forecast; with
     * live reload on, the runnable reloads current weather and reposts itself on the GL thread
     * every 5000 ms.
     */
    @UiThread
    public void reloadWeather() {
        Location loc = getModel().getLocation();
        if (loc.getId() == null) {
            throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + this.disposing);
        }
        final LocationWeather weather = loc.weather;
        weather.current.reload(true);
        weather.forecast.reload(true);
        if (!liveReloadEnabled || reloadTask != null) {
            return;
        }
        // keeps reloading the current weather every 5 seconds
        reloadTask = new Runnable() {
            @Override
            public void run() {
                weather.current.reload(true);
                glController.postDelayed(this, 5000L);
            }
        };
        reloadTask.run();
    }

    public LandscapeController getController() {
        return landscapeController;
    }

    public ViewController getViewController() {
        return viewController;
    }

    public HostState getHostState() {
        return hostState;
    }

    public SoundManager getSoundPlayer() {
        return soundPlayer;
    }

    public AppModel getModel() {
        return model;
    }

    public AppView getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }

    public boolean isPreloading() {
        return preloading;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getRole() {
        return role;
    }

    /**
     * Menu and overlay controllers are created on first request and reused after that.
     */
    public MenuController getMenuController() {
        if (menuController == null) {
            menuController = new MenuController(this);
        }
        return menuController;
    }

    public OverlayController getOverlayController() {
        if (overlayController == null) {
            overlayController = new OverlayController(this);
        }
        return overlayController;
    }

    public boolean isDisposing() {
        return disposing;
    }

    public StageHolder getLandscapeHolder() {
        return stageHolder;
    }

    /**
     * Throws unless called on the GL controller's thread; it needs the GL controller to exist.
     */
    private void checkGlThread() {
        if (Thread.currentThread() != glController.getThread()) throw new RuntimeException("not GL thread");
    }
}
