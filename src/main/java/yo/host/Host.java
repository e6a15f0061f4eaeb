/*
 * Sets up the app process in two phases and serves as the process-wide singleton through
 * getInstance. onCreate sets the global flags, the activity tracker, the download policy and the
 * alarm executors. Deferred work goes through runAfterLoad: the first call creates and starts a
 * HostLoadTask, and when that task finishes afterOptionsLoad builds the remaining services
 * (analytics, remote config, weather cache, location manager, jobs, widgets, ads and
 * notifications). Options changes reach updateOngoingNotification, which starts or stops
 * OngoingNotificationService and fires ongoingChanged only when the shown state flips. Wallpaper
 * start and stop are reported through wallpaperChanged.
 */
package yo.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.multidex.MultiDex;
import androidx.core.app.NotificationManagerCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.ClockConfig;
import com.android.deskclock.EventTracker;
import com.android.deskclock.TaskExecutor;
import com.android.deskclock.alarms.AlarmScheduler;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.ClockProvider;
import com.androidnetworking.AndroidNetworking;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import rs.lib.RsSystem;
import rs.lib.Dispatcher;
import rs.lib.LibConfig;
import rs.lib.Platform;
import rs.lib.RuntimeFlags;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapSettings;
import rs.lib.download2.HttpDownloader;
import rs.lib.download2.InternetAccessLock;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.locale.LocaleUtils;
import rs.lib.state.StateStore;
import rs.lib.time.TimeUtils;
import rs.lib.Logger;
import rs.lib.util.RsUtil;
import rs.lib.task.TaskEvent;
import rs.lib.task.Task;
import rs.lib.task.WorkWatcher;

import yo.app.AppController;
import yo.app.RateDialog;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.adapter.ContextHelper;
import yo.app.service.OngoingNotificationService;
import yo.app.view.ads.AdmobInterstitialOwner;
import yo.host.session.HostSession;
import yo.host.job.JobsController;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.model.AppConfig;
import yo.host.model.HostLoadTask;
import yo.host.model.HostModel;
import yo.host.model.PurchaseState;
import yo.host.model.StartupGate;
import yo.host.model.UsedLocationIdsProvider;
import yo.host.model.options.AdConfig;
import yo.host.model.options.DebugPrefs;
import yo.host.model.options.NotificationPrefs;
import yo.host.model.options.Options;
import yo.host.notification.NotificationHelper;
import yo.lib.AppSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.Weather;
import yo.lib.skyeraser.core.Settings;
import yo.widget.WidgetManager;

public class Host extends Application {
    /**
     * Set at the very start of onCreate and used as the base for the startup timing log.
     */
    public static long startTime;
    private RequestLogger requestLogger;
    private static Host instance;
    /**
     * Non-null only when the NaN check in onCreate fails; onCreate then returns before instance is
     * assigned.
     */
    public Exception initError;
    public  Exception loadError;
    /**
     * Created by the first runAfterLoad call; isLoaded stays false until this task reports
     * finished.
     */
    private HostLoadTask loadTask;
    /**
     * Holds the RemoteConfigController created in afterOptionsLoad, so getImageCache returns null
     * until loading finishes; DownloadPolicy.shouldDownload and RequestLogger both read it.
     */
    private RemoteConfigController imageCache;
    private AdmobInterstitialOwner interstitialOwner;
    private HostModel model;
    private JobsController jobManager;
    public FirebaseAnalytics firebaseAnalytics;
    private int orientation;
    private Locale locale;
    public Weather weather;
    public String debugSeasonId;
    private RateDialog rateDialog;
    private CurrentWeatherHandler currentWeatherHandler;
    private NotificationHelper notificationHelper;
    private ActivityLifecycleTracker activityTracker;
    private WidgetManager widgetManager;
    private DownloadPolicy downloadPolicy;
    /**
     * Added to the loaded Options' onChange signal, so every options change re-evaluates whether
     * the ongoing notification should show.
     */
    private EventListener ongoingNotificationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateOngoingNotification();
        }
    };
    /**
     * Created in afterOptionsLoad; the two listeners below feed it tasks, and runWhenWorkFinished
     * waits for them, so none of these may run before loading.
     */
    private WorkWatcher workWatcher;
    /**
     * Registered on the weather cache's onSaveTaskLaunch so each cache save is tracked until it
     * finishes.
     */
    private EventListener workAddedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Task workItem = ((TaskEvent)e).getTask();
            workWatcher.add(workItem);
        }
    };
    /**
     * Registered on the loaded Options' onStart signal; the task it carries is tracked the same
     * way as weather saves.
     */
    private EventListener locationWorkListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Task workItem = ((TaskEvent)e).getTask();
            workWatcher.add(workItem);
        }
    };
    /**
     * Added to the main loop in onCreate; its handler ignores every event.
     */
    private EventListener noOpListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
        }
    };

    public String appInstanceId;
    /**
     * post defers through runAfterLoad, so posting a runnable also starts the host load if it has
     * not begun; isReady mirrors isLoaded.
     */
    public Dispatcher dispatcher = new Dispatcher() {
        @Override
        public void post(Runnable r) {
            getInstance().runAfterLoad(r);
        }

        @Override
        public boolean isReady() {
            return getInstance().isLoaded();
        }
    };
    /**
     * Dispatched only when ongoingNotificationShown actually flips; DownloadPolicy listens to it
     * so it can re-evaluate shouldDownload.
     */
    public Signal ongoingChanged = new Signal();
    public Signal wallpaperChanged = new Signal();
    private boolean wallpaperActive = false;
    private boolean visible = false;
    /**
     * Cached result of updateOngoingNotification; comparing against it keeps the service from
     * being started or stopped twice for the same state.
     */
    private boolean ongoingNotificationShown = false;
    /**
     * A HashSet ignores duplicate registrations and notifies listeners in no fixed order.
     */
    private Set<OrientationListener> orientationListeners = new HashSet();
    private HostSession state;
    /**
     * When true, onCreate records a method trace; loadTracing does the same for afterOptionsLoad,
     * and both write to the same file path.
     */
    private boolean startTracing = false;
    private boolean loadTracing = false;

    /**
     * Runs before onCreate. The comparisons are between constant strings, so the edition resolves
     * to UNLIMITED, premium to true and the store to BETA, and none of the later store branches
     * run.
     */
    public Host() {
        // Must be initialized before lib initialized
        HostModel.edition = "unlimited".equals("free") ? HostModel.Edition.FREE : HostModel.Edition.UNLIMITED;
        AppConfig.premium = "release".equals("release");
        AppConfig.store = HostModel.Store.PLAY_STORE;
        if ("beta".equals("development") || "beta".equals("beta")) {
            AppConfig.store = HostModel.Store.BETA;
        } else if ("beta".equals("samsung")) {
            AppConfig.store = HostModel.Store.SAMSUNG_APPS;
        } else if ("beta".equals("amazon")) {
            AppConfig.store = HostModel.Store.AMAZON;
        } else if ("beta".equals("appland")) {
            AppConfig.store = HostModel.Store.APPLAND;
            HostModel.useWebsiteLinks = true;
        } else if ("beta".equals("huawei")) {
            AppConfig.store = HostModel.Store.HUAWEI;
            HostModel.useWebsiteLinks = true;
        }
    }

    /**
     * One-time assignment: a second call throws. afterOptionsLoad throws if no model has been set
     * by then.
     */
    public void setModel(HostModel model) {
        if (this.model != null) {
            throw new IllegalStateException("myModel is already assigned");
        }
        this.model = model;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        if (this.startTracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        // On failure onCreate stops here, leaving getInstance() null and nothing else initialized.
        initError = checkNaNSupport();
        if (initError != null) {
            return;
        }
        // Assigned before anything below, because DownloadPolicy.register and the executors call
        // Host.getInstance().
        instance = this;
        this.orientation = getResources().getConfiguration().orientation;
        this.locale = Locale.getDefault();
        // With premium true, debug becomes false and beta becomes true (store is BETA), so only
        // applyBetaSettings runs.
        LibConfig.debug = !AppConfig.premium;
        LibConfig.beta = AppConfig.store == HostModel.Store.BETA || !AppConfig.premium;
        MainFragment.debugMode = true;
        if (LibConfig.debug) {
            applyDebugSettings();
        }
        if (LibConfig.beta) {
            applyBetaSettings();
        }
        LibConfig.getMainLoop().add(this.noOpListener);
        RsSystem.init(this);
        LocaleUtils.startupGate = new StartupGate();
        String trackingId = HostModel.isFree() ? "UA-00000000-2" : "UA-00000000-1";
        RsSystem.getInstance().setTrackingId(trackingId);

        // Dividing by 1048576 (1024 * 1024) converts bytes to whole megabytes, e.g. 268435456
        // bytes logs as 256MB.
        Logger.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + (Runtime.getRuntime().maxMemory() / 1048576) + "MB, memory consumed: " + (Runtime.getRuntime().totalMemory() / 1048576) + "MB");

        // The tracker must exist before downloadPolicy.register, which reads
        // getActivityTracker().stateChanged and would fail on a null tracker.
        this.activityTracker = new ActivityLifecycleTracker();
        registerActivityLifecycleCallbacks(this.activityTracker);

        this.downloadPolicy = new DownloadPolicy();
        this.downloadPolicy.register();

        // Routing alarm work through runAfterLoad means the first alarm callback can start the
        // host load, and alarm code runs only once loading has finished.
        TaskExecutor executor = new TaskExecutor() {
            @Override
            public void execute(Runnable r) {
                runAfterLoad(r);
            }
        };
        AlarmService.executor = executor;
        AlarmInitReceiver.executor = executor;
        AlarmStateManager.executor = executor;
        AlarmStateManager.debugEnabled = LibConfig.debug;
        // Forwards alarm events as analytics events with the given category, action and label.
        AlarmStateManager.eventTracker = new EventTracker() {
            @Override
            public void sendEvent(String category, String action, String label) {
                RsSystem.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            }
        };
        AlarmScheduler.setActivityClass(MainActivity.class);
        ClockProvider.setAuthority("yo.app.deskclock.provider");

        if (this.startTracing) {
            Debug.stopMethodTracing();
        }
        Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Runs as the load task's finish callback. The order below matters: workWatcher exists before
     * the weather and options listeners can add tasks, and imageCache is started before
     * InternetAccessLock and RequestLogger read it.
     */
    private void afterOptionsLoad() {
        Host host = this;
        long loadStartTime;
        Logger.log("onLoad()");
        if (host.model == null) {
            throw new IllegalStateException("myModel is null");
        }
        appInstanceId = FirebaseInstanceId.getInstance().getToken();
        Logger.log("androidAppInstanceId=" + appInstanceId);
        if (host.loadTracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        loadStartTime = System.currentTimeMillis();
        TimeUtils.parseDate(AdConfig.getLastLaunchDate());
        host.workWatcher = new WorkWatcher();
        host.workWatcher.setWatcher(true);
        AndroidNetworking.initialize(getApplicationContext(), HttpDownloader.getSharedClient());
        if (LibConfig.debug) {
            ContextHelper.setup(this);
        }
        host.firebaseAnalytics = FirebaseAnalytics.getInstance(host);
        RsSystem.getInstance().firebaseAnalytics = host.firebaseAnalytics;
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(host);
        // BitmapManager may be initialized only once; a second load in the same process would
        // throw here.
        if (BitmapManager.getInstance() != null) {
            throw new IllegalStateException("BitmapManager already initialized");
        }
        BitmapManager.init(getInstance());
        BitmapSettings.recycleEnabled = true;
        host.imageCache = new RemoteConfigController();
        host.imageCache.start();
        // The internet lock reflects the remote config state as read right after start().
        InternetAccessLock.setLocked(host.imageCache.isInternetAccessLocked());
        // Registered only after imageCache is set, because its listener calls getImageCache() on
        // each request.
        host.requestLogger = new RequestLogger();
        host.requestLogger.register();
        host.model.getPurchases().observeChanges();
        WeatherDatabaseHolder.init(getInstance());
        WeatherCache weatherCache = WeatherManager.geti().getCache();
        weatherCache.usedLocationIdsProvider = new UsedLocationIdsProvider();
        // Each weather cache save is added to workWatcher, so runWhenWorkFinished also waits for
        // pending saves.
        weatherCache.onSaveTaskLaunch.add(this.workAddedListener);
        host.currentWeatherHandler = new CurrentWeatherHandler();
        host.currentWeatherHandler.listen();
        Options.getLoaded().onChange.add(this.ongoingNotificationListener);
        Options.getLoaded().onStart.add(this.locationWorkListener);
        LocationManager lm = host.model.getLocationManager();
        lm.setGeoLocationMonitor(new GoogleGeoLocationMonitor(lm, this));
        // Computed before the home location is selected further down; otherwise a first launch
        // could never be detected.
        boolean firstLaunch = lm.getSelectedId() == null;
        String installId = AdConfig.getInstallId();
        // The install ID is made once and then persisted: the current time in milliseconds as
        // lowercase hex, e.g. 255 ms gives "ff".
        if (installId == null) {
            installId = Long.toHexString(System.currentTimeMillis()).toLowerCase();
            AdConfig.setInstallId(installId);
        }
        YoServer.geti().getParams().put("cid", installId);
        if (firstLaunch) {
            try {
                // The version code is stored only on the first launch; a lookup failure is logged
                // and loading continues.
                AdConfig.setVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logException(e);
            }
            refreshWeatherCache();
        }
        if (firstLaunch) {
            RsSystem.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("firstLaunch").build());
        }
        // The label is "yes" only when the notification preference is enabled and visible and the
        // system allows notifications for the app; otherwise it is "no".
        RsSystem.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("temperatureNotificationDisplayed").setLabel(
                NotificationPrefs.isEnabled() && NotificationPrefs.isVisible() && NotificationManagerCompat.from(RsSystem.getInstance().getContext()).areNotificationsEnabled() ?
                        "yes" : "no").build());

        if (lm == null) {
            throw new RuntimeException("locationManager is null unexpectedly");
        }
        // A launch without a selected location starts from the home location.
        if (lm.getSelectedId() == null) {
            lm.selectLocation(Location.ID_HOME, true);
        }
        // Started only after a location is guaranteed to be selected.
        lm.start();
        // The controller is created only when the platform supports jobs and is started only when
        // it obtained a job scheduler, so getJobManager may return null or an unstarted
        // controller.
        if (Platform.jobsSupported) {
            jobManager = new JobsController();
            if(jobManager.getJobScheduler() != null) {
                jobManager.start();
            }
        }
        if (LibConfig.debug) {
            host.initWeather();
        }
        host.state = new HostSession();
        getWidgetManager().start();
        Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext()).build());
        PurchaseState purchases = getInstance().getModel().getPurchases();
        // The rate dialog needs a limited purchase state, no test run, debug prefs off and at
        // least 5 launches, e.g. the fourth launch gets none. With debug false, the debug-prefs
        // clause is always true.
        if (!HostModel.isUnderTest && (!LibConfig.debug || !DebugPrefs.isEnabled()) && purchases.isLimited() && AdConfig.getLaunchCount() >= 5 && !RuntimeFlags.underTest) {
            this.rateDialog = new RateDialog(this);
        }
        // Uses the same conditions as the rate dialog, minus the launch count.
        if (!HostModel.isUnderTest && (!LibConfig.debug || !DebugPrefs.isEnabled()) && purchases.isLimited()) {
            this.interstitialOwner = new AdmobInterstitialOwner(this);
        }
        if (HostModel.edition == HostModel.Edition.UNLIMITED) {
            AppSession.setAppName("SkyViewApp");
        }
        host.notificationHelper = new NotificationHelper(this);
        host.notificationHelper.start();
        // Posted rather than called directly, so the first notification check runs on the main
        // thread after loading returns.
        RsSystem.getInstance().mainThread.post(new Runnable() {
            public void run() {
                updateOngoingNotification();
            }
        });
        Logger.log("bench Host.afterOptionsLoad(), ms=" + (System.currentTimeMillis() - loadStartTime));
        if (host.loadTracing) {
            Debug.stopMethodTracing();
        }
    }

    public boolean isLoaded() {
        return this.loadTask != null && this.loadTask.isFinished();
    }

    /**
     * The first call creates and starts the load task. If the task is already finished, r runs at
     * once on the caller's thread; otherwise it is queued once on the finish signal.
     */
    public void runAfterLoad(final Runnable r) {
        if (this.loadTask == null) {
            this.loadTask = new HostLoadTask();
            this.loadTask.onFinishCallback = new Task.FinishCallback() {
                public void onFinish(TaskEvent e) {
                    afterOptionsLoad();
                }
            };
            this.loadTask.start();
        }
        if (this.loadTask.isFinished()) {
            r.run();
            return;
        }
        this.loadTask.onFinishSignal.addOnce(new EventListener() {
            public void onEvent(Event e) {
                r.run();
            }
        });
        if (!this.loadTask.isStarted()) {
            this.loadTask.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale newLocale = newConfig.locale;
        // Only the language is compared, so a change of country alone does not reload strings.
        if (!RsUtil.equal(newLocale.getLanguage(), this.locale.getLanguage())) {
            applyLocale(newLocale);
        }
        // Listeners get true only for ORIENTATION_PORTRAIT; landscape and any other value give
        // false.
        if (newConfig.orientation != this.orientation) {
            this.orientation = newConfig.orientation;
            for (OrientationListener listener : this.orientationListeners) {
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    private void applyLocale(Locale locale) {
        String id = LocaleUtils.toLanguageCode(locale);
        String name = LocaleUtils.getLanguageName(id);
        // An unsupported language name falls back to the "en" id, but the locale file path is
        // still built from the original name.
        if (new ArrayList(Arrays.asList(HostModel.supportedLanguages)).indexOf(name) == -1) {
            id = "en";
        }
        LocaleUtils.setLanguage(id);
        LocaleUtils.setLocaleCode(id);
        LocaleUtils.writeLocaleFile("lang/" + name + ".js", id);
        this.locale = locale;
        RsLocale.reload();
    }

    /**
     * Returns null when the platform reports NaN correctly, which Java guarantees for Float.NaN; a
     * non-null result aborts onCreate.
     */
    private Exception checkNaNSupport() {
        float value = 2;
        int comparison = value > 2.0F ? 1 : value == 2.0F ? 0 : -1;
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    private void updateOngoingNotification() {
        // Never shown under test. Before Lollipop the visible preference must also be set.
        boolean notificationShown = !RuntimeFlags.underTest && NotificationPrefs.isEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationShown = notificationShown && NotificationPrefs.isVisible();
        }
        if (this.ongoingNotificationShown != notificationShown) {
            this.ongoingNotificationShown = notificationShown;
            Intent intent = new Intent(this, OngoingNotificationService.class);
            if (notificationShown) {
                // From Android O a background app must use startForegroundService for a service
                // that will run in the foreground.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else {
                stopService(intent);
            }
            this.ongoingChanged.dispatch(null);
        }
    }

    /**
     * Reads the stored state value and writes it back unchanged, then invalidates the main-thread
     * options.
     */
    @UiThread
    private void refreshWeatherCache() {
        String serverServiceState = StateStore.getInstance().getStoredValue();
        StateStore.getInstance().setStoredValue(serverServiceState);
        Options.getOnMainThread().invalidate();
    }

    /**
     * The check runs on the main thread, and afterFinish is always posted again rather than run
     * inline, even when no work is pending.
     */
    public void runWhenWorkFinished(final Runnable afterFinish) {
        RsSystem.getInstance().mainThread.post(new Runnable() {
            public void run() {
                Logger.log("myWorkWatcher.isFinished()=" + Host.this.workWatcher.isFinished());
                if (Host.this.workWatcher.isFinished()) {
                    RsSystem.getInstance().mainThread.post(afterFinish);
                } else {
                    Host.this.workWatcher.onFinishSignal.addOnce(new EventListener() {
                        public void onEvent(Event e) {
                            Logger.log("myWorkWatcher.onFinishSignal()");
                            RsSystem.getInstance().mainThread.post(afterFinish);
                        }
                    });
                }
            }
        });
    }

    private void initWeather() {
        createWeather();
    }

    private void createWeather() {
        weather = new Weather();
    }

    /**
     * Idempotent: repeated pauses leave visible false and do nothing else.
     */
    public void onActivityPaused() {
        if (!this.visible) {
            return;
        }
        this.visible = false;
    }

    public void onActivityResumed() {
        if (this.visible) {
            return;
        }
        this.visible = true;
    }

    /**
     * Analytics and wallpaperChanged fire only on the transition from inactive to active; repeated
     * starts are ignored.
     */
    public void onWallpaperStarted() {
        if (this.wallpaperActive) {
            return;
        }
        this.wallpaperActive = true;
        getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("system").setAction("wallpaper_launched").build());
        this.wallpaperChanged.dispatch(null);
    }

    public void onWallpaperStopped() {
        if (!this.wallpaperActive) {
            return;
        }
        this.wallpaperActive = false;
        this.wallpaperChanged.dispatch(null);
    }

    public boolean isWallpaperActive() {
        return this.wallpaperActive;
    }

    @NonNull
    public HostModel getModel() {
        return this.model;
    }

    /**
     * Created on the first call, which may come from afterOptionsLoad or from any earlier caller.
     */
    public WidgetManager getWidgetManager() {
        if (this.widgetManager == null) {
            this.widgetManager = new WidgetManager(this);
        }
        return this.widgetManager;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public Tracker getAnalyticsTracker() {
        return RsSystem.getInstance().getTracker();
    }

    public RemoteConfigController getImageCache() {
        return this.imageCache;
    }


    public ActivityLifecycleTracker getActivityTracker() {
        return this.activityTracker;
    }

    public DownloadPolicy getDownloadPolicy() {
        return this.downloadPolicy;
    }

    public JobsController getJobManager() {
        return this.jobManager;
    }

    public boolean isOngoingNotificationShown() {
        return this.ongoingNotificationShown;
    }

    public HostSession getState() {
        return this.state;
    }

    @UiThread
    public void addOrientationListener(OrientationListener listener) {
        this.orientationListeners.add(listener);
    }

    @UiThread
    public void removeOrientationListener(OrientationListener listener) {
        this.orientationListeners.remove(listener);
    }

    @Nullable
    public RateDialog getRateDialog() {
        return this.rateDialog;
    }

    public void setRateDialog(@Nullable RateDialog dialog) {
        this.rateDialog = dialog;
    }

    public AdmobInterstitialOwner getInterstitialOwner() {
        return this.interstitialOwner;
    }

    /**
     * Returns null before onCreate, and for the whole process if the NaN check failed.
     */
    public static Host getInstance() {
        return instance;
    }

    private void applyDebugSettings() {
        Settings.enabled = true;
        ClockConfig.debugEnabled = true;
        LibConfig.verboseLogging = false;
        LibConfig.networkLogging = false;
        LibConfig.strictMode = false;
        RemoteConfigController.forceFetch = false;
        AppConfig.premium.booleanValue();
    }

    private void applyBetaSettings() {
        AppController.debugEnabled = true;
        LibConfig.profiling = true;
        LibConfig.frameRateLog = true;
        GeoLocationMonitor.TRACE = true;
    }

    public interface OrientationListener {
        void onOrientationChanged(boolean portrait);
    }

}
