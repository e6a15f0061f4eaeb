/*
 * Keeps one location's weather data fresh by deciding when to start a WeatherTask download and
 * then launching it. validate() is the single decision point. Timer ticks, screen-on and
 * connectivity broadcasts, internet-access-lock changes, transient location changes, setRequest
 * and task completion all funnel into it. It then either attaches to an in-flight task, sends a
 * new request, or arms the timer for the time left until the cached entry's next update. When the
 * cache entry holds an error, the delay comes from a retry table indexed by myRetryCount, which
 * restarts whenever the error source changes. Callers supply a request with setRequest, start and
 * stop with run, and finish with dispose; validate, run and dispose throw when called off the main
 * thread.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.annotation.MainThread;

import java.util.Date;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.DataEvent;
import rs.lib.download2.InternetAccessLock;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;
import rs.lib.time.TimeUtils;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WeatherUpdater {
    /**
     * Retry delays in seconds, used when the cached error is an UnknownHostException
     * (ERROR_SOURCE_LAN). validate picks the entry at myRetryCount-1, clamped to the last one, so
     * once the table is exhausted every retry waits its final value.
     */
    private static int[] LAN_RETRY_INTERVALS = new int[]{1, 1, 5, 10, 20, 60, 300};
    /**
     * Retry delays in seconds for every other error source. This is the per-instance default until
     * setServerRetryIntervals replaces it.
     */
    private static int[] DEFAULT_SERVER_RETRY_INTERVALS = new int[]{5, 10, 60, 300, 900, 1800};
    /**
     * Longer public retry tables in seconds, in the same format that setServerRetryIntervals
     * accepts.
     */
    public static int[] LONG_CURRENT_RETRY_INTERVALS = new int[]{300, 600, 900, 1800};
    public static int[] LONG_FORECAST_RETRY_INTERVALS = new int[]{600, 1200, 2400};

    /**
     * Codes returned by findErrorSource. NO means the task had no error; the other codes choose
     * the interval table and decide whether myRetryCount is reset or incremented.
     */
    private static int ERROR_SOURCE_NO = -1;
    private static int ERROR_SOURCE_UNKNOWN = 0;
    private static int ERROR_SOURCE_LAN = 1;
    private static int ERROR_SOURCE_NO_CONNECTION = 2;
    private WeatherRequest myRequest;
    /**
     * Created lazily in run(true). validate stops it on each pass that gets past its early guards,
     * and re-arms it with the remaining delay, so its tick leads back into validate.
     */
    private Timer myTimer;

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (LibConfig.debug) Logger.info("WeatherUpdater.tick(), name=" + WeatherUpdater.this.name);
            WeatherUpdater.this.validate();
        }
    };
    /**
     * Detaches itself and clears myWeatherTask before anything else, because validate does nothing
     * while a task is held. Success, or noConnection while connection detection is supported,
     * resets myRetryCount to 0. Any other error increments it, first restarting from 0 if the
     * source differs from the last one. Example: two UnknownHostException failures give count 2; a
     * following unknown error gives count 1.
     */
    private EventListener onWeatherTaskFinish = new EventListener() {
        public void onEvent(Event e) {
            if (LibConfig.debug)
                Logger.info("WeatherUpdater.onWeatherTaskFinish(), name=" + WeatherUpdater.this.name + ", request...\n" + WeatherUpdater.this.myRequest);
            WeatherTask task = (WeatherTask) ((TaskEvent) e).getTask();
            if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
                throw new RuntimeException("not in main thread, task.name=" + task.getName());
            }
            task.onFinishSignal.remove(this);
            WeatherUpdater.this.myWeatherTask = null;
            // A cancelled task leaves retry state untouched and simply lets validate schedule
            // again.
            if (task.isCancelled()) {
                if (LibConfig.debug) {
                    Logger.info("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
                }
                WeatherUpdater.this.validate();
                return;
            }
            String errorId = null;
            RsError error = task.getError();
            if (error != null) {
                errorId = error.getId();
                Logger.info("errorId=" + errorId);
            }

            int errorSource = WeatherUpdater.this.findErrorSource(errorId);
            if (errorSource == WeatherUpdater.ERROR_SOURCE_NO
                    || (errorSource == WeatherUpdater.ERROR_SOURCE_NO_CONNECTION && WeatherUpdater.this.myIsConnectionDetectionSupported)) {
                WeatherUpdater.this.myRetryCount = 0;
            } else {
                if (WeatherUpdater.this.myLastErrorSource != errorSource) {
                    WeatherUpdater.this.myRetryCount = 0;
                }
                WeatherUpdater.this.myRetryCount = WeatherUpdater.this.myRetryCount + 1;
            }
            WeatherUpdater.this.myLastErrorSource = errorSource;

            // For noConnection no re-validation happens here, and validate already stopped the
            // timer before sending. The next connectivity or screen-on broadcast, lock change or
            // setRequest resumes scheduling.
            if (errorSource != WeatherUpdater.ERROR_SOURCE_NO_CONNECTION) {
                if (LibConfig.debug && errorSource != WeatherUpdater.ERROR_SOURCE_NO) {
                    Logger.info("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
                }
                WeatherUpdater.this.validate();
            }
        }
    };
    /**
     * Registered only while running. Screen-on re-validates directly, and connectivity changes go
     * through onConnectivityAction.
     */
    private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (LibConfig.debug) Logger.info("WeatherUpdater, onScreenOn()");
                WeatherUpdater.this.validate();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                WeatherUpdater.this.onConnectivityAction(c);
            }
        }
    };
    private Exception mySetRequestTrace;
    private EventListener onInternetAccessLockChange = new EventListener() {
        public void onEvent(Event e) {
            Logger.info("WeatherUpdater.onInternetAccessLockChange()");
            WeatherUpdater.this.validate();
        }
    };
    /**
     * Listens only while transient locations are ignored (see setIgnoreTransientLocations). It
     * reacts only to deltas flagged transient, and posts validate to the main thread because
     * validate throws anywhere else.
     */
    private EventListener onLocationChange = new EventListener() {
        public void onEvent(Event event) {
            LocationDelta delta = (LocationDelta) ((DataEvent) event).data;
            if (delta.transientLocation) {
                RsSystem.getInstance().mainThread.post(new Runnable() {
                    public void run() {
                        Logger.info("WeatherUpdater.onLocationChange()");
                        WeatherUpdater.this.validate();
                    }
                });
            }
        }
    };
    private Location myLocation;
    public String name;
    public boolean background = false;
    private long debugInitTime = 0;
    private long debugRequestsCount = 0;
    private String debugSevereLog = "";
    private WeatherTask myWeatherTask;
    private boolean myIsRunning = false;
    private int myLastErrorSource = ERROR_SOURCE_NO;
    private int myRetryCount = 0;
    private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
    private boolean myIsConnected = false;
    /**
     * When false, the updater treats itself as always connected, and noConnection errors then
     * count as retryable failures.
     */
    private boolean myIsConnectionDetectionSupported = true;
    private boolean myIgnoreTransientLocations = false;
    /**
     * Loop guard: each window lasts 5 seconds from the validate call that opened it. The first
     * call after the window lapses resets the counter to 50 without decrementing, and each later
     * call in the window decrements it. Fifty more calls within the window reach 0, which throws
     * when strict mode is on.
     */
    private long myInifiniteLoopCheckStart;
    private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
    private static int INFINITE_LOOP_CHECK_COUNT = 50;
    private static int INFINITE_LOOP_CHECK_SECONDS = 5;
    private ThreadController myThreadController = ThreadControllers.create();

    /**
     * Records the creation time, which the out-of-memory message in sendRequest uses as the
     * updater's lifetime in hours. No listeners are registered until run or
     * setIgnoreTransientLocations is called.
     */
    public WeatherUpdater(Location location) {
        if (this.myThreadController == null) {
            throw new RuntimeException("threadController is null");
        }
        this.debugInitTime = System.currentTimeMillis();
        this.myLocation = location;
    }

    /**
     * Calls run(false) first so the timer, receiver and lock listener are released. It then
     * detaches the location listener and the finish listener of any in-flight task, so a task
     * finishing later does not call back into this object.
     */
    @MainThread
    public void dispose() {
        run(false);
        if (this.myIgnoreTransientLocations) {
            this.myLocation.onChange.remove(this.onLocationChange);
        }
        this.myLocation = null;
        this.myThreadController = null;
        if (this.myWeatherTask != null) {
            this.myWeatherTask.onFinishSignal.remove(this.onWeatherTaskFinish);
            this.myWeatherTask = null;
        }
        if (LibConfig.debug) {
            Logger.info("WeatherUpdater.dispose(), name=" + this.name);
        }
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new RuntimeException("not a main thread");
        }
    }

    /**
     * Does nothing when the state is unchanged, so the receiver and listeners are registered at
     * most once. Because myIsRunning starts false, run(false) before any run(true) never reaches
     * myTimer.stop on a null timer. Starting seeds myIsConnected from the system, or forces it to
     * true when detection is unsupported, and ends with validate. Stopping leaves any in-flight
     * task attached.
     */
    public void run(boolean shouldRun) {
        if (LibConfig.debug) {
            Logger.info("WeatherUpdater.validate(), run(), b=" + shouldRun + ", name=" + this.name);
        }
        Context context = RsSystem.getInstance().getContext();
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new RuntimeException("not a main thread");
        } else if (this.myIsRunning != shouldRun) {
            this.myIsRunning = shouldRun;
            if (this.myIsRunning) {
                if (this.myTimer == null) {
                    this.myTimer = new Timer(1000);
                    this.myTimer.tag = "WeatherUpdater/" + this.name;
                }
                this.myTimer.onTick.add(this.tick);
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                context.registerReceiver(this.myBroadcastReceived, filter);
                this.myIsConnected = RsSystem.getInstance().isConnected();
                if (!this.myIsConnectionDetectionSupported) {
                    this.myIsConnected = true;
                }
                InternetAccessLock.changed.add(this.onInternetAccessLockChange);
                validate();
                return;
            }
            this.myTimer.stop();
            this.myTimer.onTick.remove(this.tick);
            context.unregisterReceiver(this.myBroadcastReceived);
            InternetAccessLock.changed.remove(this.onInternetAccessLockChange);
        }
    }

    /**
     * Guards run in a fixed order: loop check, thread, running, transient location, internet lock,
     * request present. Only after these does it touch the timer or start any work.
     */
    private void validate() {
        long delay;
        Date now;
        long downloadCacheAgeSec;
        long intervalSec;
        long time = System.currentTimeMillis();
        // Fail in strict mode when validate() is re-entered too often within a short period
        if (time - this.myInifiniteLoopCheckStart > INFINITE_LOOP_CHECK_SECONDS * 1000) {
            this.myInifiniteLoopCheckStart = time;
            this.myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
            Logger.info("myInifiniteLoopCheckStart reset, name=" + this.name);
        } else {
            this.myInfiniteLoopCounter--;
            if (this.myInfiniteLoopCounter == 0 && LibConfig.strictMode) {
                com.crashlytics.android.Crashlytics.setString("name", this.name);
                com.crashlytics.android.Crashlytics.setString("myRequest", this.myRequest + "");
                throw new RuntimeException("Infinite loop");
            }
        }
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new RuntimeException("not a main thread");
        }
        if (LibConfig.debug) {
            Logger.info("WeatherUpdater.validate(), name=" + this.name + ", running=" + this.myIsRunning + ", name=" + this.name + ", myWeatherTask=" + this.myWeatherTask);
        }
        if (!this.myIsRunning) {
            if (LibConfig.debug) {
                Logger.info("skip a");
            }
            return;
        }
        if (this.myIgnoreTransientLocations && this.myLocation.isTransient()) {
            Logger.info("WeatherUpdate.validate() skipped because location is transient, myRequest...\n" + this.myRequest);
            return;
        }
        if (InternetAccessLock.isLocked()) {
            return;
        }
        if (this.myRequest == null) {
            if (LibConfig.debug) {
                Logger.info("skip c");
            }
            return;
        }
        // The timer is stopped before the in-flight check, so holding a task leaves no timer
        // pending; the task's completion re-validates instead.
        this.myTimer.stop();
        if (this.myWeatherTask != null) {
            if (LibConfig.debug) {
                Logger.info("skip d");
            }
            return;
        }
        String locationId = this.myRequest.locationId;
        String requestId = this.myRequest.requestId;
        String providerId = this.myRequest.getProviderId();
        // Reuses a task that WeatherManager already has for the same location, request and
        // provider, instead of starting a duplicate download. A finished task is rejected because
        // its finish signal would never fire again.
        WeatherTask task = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);
        if (task != null) {
            if (task.isFinished()) {
                throw new IllegalStateException("Task is already finished");
            }
            task.onFinishSignal.add(this.onWeatherTaskFinish);
            this.myWeatherTask = task;
            if (LibConfig.debug) {
                Logger.info("skip e");
            }
            return;
        }
        Date nextUpdateTime = null;
        Date downloadTime = null;
        downloadCacheAgeSec = 0;
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(locationId, requestId, providerId, false);
        now = TimeUtils.getNow();
        if (LibConfig.debug) {
            if (entity == null) {
                Logger.info("entity is null");
            } else {
                Logger.info("entity.getDownloadTime()=" + entity.getDownloadTime());
            }
        }
        // Reset on every pass. Only the paths that find the cache mismatched, stale or dated in
        // the future set it to true.
        this.myRequest.ignoreLocalCache = false;
        if (entity != null && entity.getDownloadTime() != null) {
            downloadCacheAgeSec = entity.getExpireAgeSec();
            String cacheProviderId = entity.getProviderId();
            String cacheStationId = entity.getStationId();
            // The cache entry came from a different provider or station, so its age is irrelevant
            // and the request goes out at once, bypassing the local cache.
            if (!RsUtil.equal(cacheProviderId, this.myRequest.getProviderId()) || !RsUtil.equal(cacheStationId, this.myRequest.stationId)) {
                if (LibConfig.debug) {
                    Logger.info("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + this.myRequest.getProviderId() + ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + this.myRequest.stationId);
                }
                this.myRequest.ignoreLocalCache = true;
                sendRequest();
                return;
            }
            downloadTime = entity.getDownloadTimeAsDate();
            // A missing parsed date counts as now, so the next update is measured from the present
            // moment.
            if (downloadTime == null) {
                downloadTime = TimeUtils.getNow();
                Logger.warn("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
                log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
            }
            RsError error = entity.getError();
            if (error != null) {
                Logger.info("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);
                // The retry count restarts only when the stored error's source differs from the
                // last one seen. Counts 0 and 1 both use intervals[0], count 3 uses intervals[2],
                // and with the default server table count 9 clamps to index 5, giving 1800 s after
                // downloadTime.
                int errorSource = findErrorSource(error.getId());
                if (this.myLastErrorSource != errorSource) {
                    this.myRetryCount = 0;
                    this.myLastErrorSource = errorSource;
                }
                int[] intervals = this.myServerRetryIntervals;
                if (errorSource == ERROR_SOURCE_LAN) {
                    intervals = LAN_RETRY_INTERVALS;
                }
                if (this.myRetryCount == 0) {
                    intervalSec = intervals[0];
                } else {
                    intervalSec = intervals[(this.myRetryCount - 1) > (intervals.length - 1) ? intervals.length - 1 : this.myRetryCount - 1];
                }
                Logger.info("WeatherUpdater, RETRY. myRetryCount=" + this.myRetryCount + ", intervalSec=" + intervalSec + ", name=" + this.name + ", lastTime=" + downloadTime);
                nextUpdateTime = TimeUtils.copyDate(downloadTime);
                nextUpdateTime.setTime(nextUpdateTime.getTime() + (1000 * intervalSec));
            } else if (downloadTime.getTime() > now.getTime()) {
                this.myRequest.ignoreLocalCache = true;
                sendRequest();
                return;
            } else {
                // Without an error, the wait comes from WeatherCacheEntity.getUpdateDelaySec
                // applied to the entry's expire age, counted from downloadTime.
                intervalSec = WeatherCacheEntity.getUpdateDelaySec(downloadCacheAgeSec);
                nextUpdateTime = TimeUtils.copyDate(downloadTime);
                nextUpdateTime.setTime(nextUpdateTime.getTime() + (1000 * intervalSec));
            }
        }
        // Reached only when there is no cache entry or it has no download time. The request is
        // sent with ignoreLocalCache still false.
        if (nextUpdateTime == null) {
            if (LibConfig.debug) {
                Logger.info("WeatherUpdater.validate(), nextUpdateTime is null, before sendRequest()");
            }
            sendRequest();
            return;
        }
        // Example: downloadTime 10:00 with a 300 s interval gives 10:05. At 10:02 the delay is
        // 180000 ms and the timer is armed; at 10:06 the delay is negative and the request goes
        // out immediately, bypassing the local cache.
        delay = nextUpdateTime.getTime() - now.getTime();
        if (LibConfig.debug) {
            Logger.info("WeatherUpdater.validate(), name=" + this.name + ", delay=" + (delay / 1000) / 60 + " min, delay=" + delay + ", nextUpdateTime=" + nextUpdateTime + ", now=" + TimeUtils.getNow() + ", downloadTime=" + downloadTime + ", downloadTimeText=" + entity.getDownloadTime() + ", httpCacheAgeSec=" + downloadCacheAgeSec);
        }
        if (delay <= 0) {
            Logger.info("delay <= 0, sendRequest(), delay=" + delay);
            if (LibConfig.debug) {
                Logger.info("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay);
            }
            this.myRequest.ignoreLocalCache = true;
            sendRequest();
            return;
        }
        this.myTimer.setDelay(delay);
        this.myTimer.start();
    }

    /**
     * Stamps the background flag and the location's clientItem onto the shared myRequest object,
     * then wraps it in a new WeatherTask. The finish listener is added before start so completion
     * cannot be missed. An OutOfMemoryError from start is rethrown with the request count and
     * lifetime hours.
     */
    private void sendRequest() {
        if (LibConfig.debug) {
            Logger.info("WeatherUpdater.sendRequest(), name=" + this.name + ", request...\n" + this.myRequest + ", retryCount=" + this.myRetryCount);
        }
        log("sendRequest(), name=" + this.name + ", request...\n" + this.myRequest + ", retryCount=" + this.myRetryCount);
        this.debugRequestsCount++;
        this.myRequest.background = this.background;
        this.myRequest.clientItem = this.myLocation.clientItem;
        WeatherTask task = new WeatherTask(this.myRequest);
        task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
        this.myWeatherTask = task;
        task.onFinishSignal.add(this.onWeatherTaskFinish);
        try {
            task.start();
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, requestCount=" + this.debugRequestsCount + ", lifeTime=" + ((System.currentTimeMillis() - this.debugInitTime) / 3600000.0d) + " hours\ncaused by " + RsUtil.stackTraceToString(e));
        }
    }

    /**
     * Maps a null id to NO, "java.net.UnknownHostException" to LAN and "noConnection" to
     * NO_CONNECTION. Any other id maps to UNKNOWN, which uses the server interval table.
     */
    private int findErrorSource(String errorId) {
        if (errorId == null) {
            return ERROR_SOURCE_NO;
        }
        if (RsUtil.equal(errorId, "java.net.UnknownHostException")) {
            return ERROR_SOURCE_LAN;
        }
        if (RsUtil.equal(errorId, "noConnection")) {
            return ERROR_SOURCE_NO_CONNECTION;
        }
        return ERROR_SOURCE_UNKNOWN;
    }

    /**
     * Safe to call from any thread, since the work is posted to the main thread. Retry count and
     * loop guard reset only when there was no request before, or the location, provider or station
     * differs. A new request for the same source, for example one differing only in requestId,
     * keeps the retry state.
     */
    public void setRequest(final WeatherRequest request) {
        this.mySetRequestTrace = new Exception();
        RsSystem.getInstance().mainThread.post(new Runnable() {
            public void run() {
                if (WeatherUpdater.this.myRequest == null || !RsUtil.equal(WeatherUpdater.this.myRequest.locationId, request.locationId) || !RsUtil.equal(WeatherUpdater.this.myRequest.getProviderId(), request.getProviderId()) || !RsUtil.equal(WeatherUpdater.this.myRequest.stationId, request.stationId)) {
                    WeatherUpdater.this.myRetryCount = 0;
                    WeatherUpdater.this.myInifiniteLoopCheckStart = System.currentTimeMillis();
                    WeatherUpdater.this.myInfiniteLoopCounter = WeatherUpdater.INFINITE_LOOP_CHECK_COUNT;
                }
                WeatherUpdater.this.myRequest = request;
                if (LibConfig.debug) {
                    Logger.info("WeatherUpdater.setRequest(), main thread, locationId=" + request.locationId);
                }
                WeatherUpdater.this.validate();
            }
        });
    }

    /**
     * The table must be non-empty because validate reads index 0 on every error pass.
     */
    public void setServerRetryIntervals(int[] intervals) {
        this.myServerRetryIntervals = intervals;
    }

    /**
     * With detection supported, only a change in connected state triggers validate. A reconnect
     * also resets myRetryCount, so the first retry afterwards waits only intervals[0]. With
     * detection unsupported, every broadcast resets the count and validates.
     */
    private void onConnectivityAction(Context context) {
        boolean isConnected = true;
        if (this.myIsConnectionDetectionSupported) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                isConnected = false;
            }
            if (this.myIsConnected != isConnected) {
                if (LibConfig.debug) {
                    Logger.info("WeatherUpdater.onConnectivityAction(), connected=" + isConnected + ", name=" + this.name + ", activeNetwork=" + networkInfo + ", extraInfo=" + (networkInfo != null ? networkInfo.getExtraInfo() : null));
                }
                this.myIsConnected = isConnected;
                if (this.myIsConnected) {
                    this.myRetryCount = 0;
                }
                Logger.info("WeatherUpdater.onConnectivityAction(), end");
                validate();
                return;
            }
            return;
        }
        this.myRetryCount = 0;
        if (LibConfig.debug) {
            Logger.info("WeatherUpdater.onConnectivityAction(), not supported");
        }
        validate();
    }

    /**
     * Changes only the connection fields and does not call validate. Turning detection back on
     * re-reads the system state.
     */
    public void setConnectionDetectionSupported(boolean value) {
        if (this.myIsConnectionDetectionSupported != value) {
            this.myIsConnectionDetectionSupported = value;
            if (this.myIsConnectionDetectionSupported) {
                this.myIsConnected = RsSystem.getInstance().isConnected();
            } else {
                this.myIsConnected = true;
            }
        }
    }

    private void log(String message) {
    }

    /**
     * Adds or removes the location listener only when the flag actually changes. It relies on
     * myLocation, which dispose clears, and dispose removes the listener only while this flag is
     * set.
     */
    public void setIgnoreTransientLocations(boolean value) {
        if (this.myIgnoreTransientLocations != value) {
            this.myIgnoreTransientLocations = value;
            if (!value) {
                this.myLocation.onChange.remove(this.onLocationChange);
            } else {
                this.myLocation.onChange.add(this.onLocationChange);
            }
        }
    }
}
