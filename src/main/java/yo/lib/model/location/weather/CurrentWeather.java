/*
 * Keeps the current-conditions weather of one Location in step with the shared weather cache and
 * the weather task manager. Listeners registered with WeatherManager re-announce matching load
 * tasks through onNewTask, and call update() on cache changes and provider switches. update() hops
 * to the main thread, asks the LocationManager for a cache entity, then clones it and posts it to
 * the location's thread controller, where the Weather model is filled and onChange fires. An
 * expiration timer marks the data stale after an age that depends on the station kind and the
 * presentation flag. dispose() unregisters the listeners at once but clears the location, updater
 * and controller later on the main thread, so queued callbacks test the location for null.
 */
package yo.lib.model.location.weather;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Logger;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.RsSystem;
import rs.lib.time.TimeUtils;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherResponse;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public final class CurrentWeather {
    private static final String LOG_TAG = "CurrentWeather";
    /**
     * Age limits in seconds that updateExpired chooses between: the default limit, the limit for
     * stations whose info reports isPws(), and the longer limit used when
     * presentationSafeExpirationAge is set.
     */
    private static final long DEFAULT_EXPIRATION_AGE_SEC = 60 * 60 * 3; // 3H
    private static final long PWS_EXPIRATION_AGE_SEC = 80 * 60; // 80 min
    private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 60 * 60 * 8; // 8H
    /**
     * Holds the last value passed to setAutoUpdate, so a repeated call with the same value posts
     * nothing.
     */
    private boolean myIsAutoUpdate = false;
    private Timer myExpirationTimer;
    private ThreadController myThreadController;
    private boolean myIsExpired = false;
    public Weather weather;
    private Location myLocation;
    /**
     * Forwards a started task only when its request names this location's resolved id, the
     * "current" request and the provider this location picks for "current"; any other task is
     * ignored, and so is every task once disposal has cleared myLocation.
     */
    public EventListener onLoadTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event ev) {
            if (myLocation == null) return;
            TaskEvent e = (TaskEvent) ev;
            WeatherTask task = (WeatherTask) e.getTask();
            WeatherRequest r = task.getRequest();
            String locationId = r.locationId;
            String requestId = r.requestId;
            String providerId = r.getProviderId();
            boolean hit;
            hit = RsUtil.equal(locationId, getResolvedId());
            hit = hit && RsUtil.equal(requestId, "current");
            hit = hit && RsUtil.equal(providerId, myLocation.getProviderId("current"));
            if (!hit) return;
            onNewTask.dispatch(new TaskEvent(task));
        }
    };
    /**
     * Throws if an event arrives after disposal has cleared myLocation, and ignores events while
     * the location reports itself disposed.
     */
    private EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(Event ev) {
            final String locationId = ((WeatherCache.WeatherChangeEvent) ev).locationId;
            final String requestId = ((WeatherCache.WeatherChangeEvent) ev).requestId;
            if (myLocation == null) {
                throw new RuntimeException("myLocation is null");
            }
            if (myLocation.isDisposed()) {
                return;
            }
            // The id check runs after the post, on the controller's thread, against the resolved
            // id at that moment.
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    boolean hit;
                    hit = RsUtil.equal(locationId, getResolvedId());
                    hit = hit && RsUtil.equal(requestId, "current");
                    if (!hit) return;
                    update();
                }
            });
        }
    };
    /**
     * The provider id is part of the load request, so the updater's request is rebuilt before
     * refreshing from cache, notifying listeners and starting a non-flushing reload on the main
     * thread, where reload is meant to run.
     */
    private EventListener onGlobalProviderChange = new EventListener() {
        @Override
        public void onEvent(Event ev) {
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    // A location without an id has nothing to request, so the switch is skipped.
                    if (myLocation.getId() == null) {
                        return;
                    }
                    myAutoUpdater.setRequest(createLoadRequest());
                    update();
                    DataEvent e = new DataEvent("change", new Object());
                    onChange.dispatch(e);
                    RsSystem.getInstance().mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            reload(false);
                        }
                    });
                }
            });
        }
    };
    public Signal onChange;
    public Signal onNewTask;
    /**
     * Provider of the last applied response, which can differ from resolveProviderId() when the
     * cache holds data from another provider.
     */
    private String myLastResponseProviderId;
    private WeatherUpdater myAutoUpdater;
    private WeatherLink myWeatherLink;
    /**
     * Runs when the one-shot expiration timer elapses.
     */
    private EventListener tickExpired = new EventListener() {
        @Override
        public void onEvent(Event ev) {
            setExpired(true);
        }
    };
    /**
     * When true, the eight-hour limit replaces the three-hour one; it is read at the next
     * updateExpired call, so setting it does not reschedule a running timer.
     */
    public boolean presentationSafeExpirationAge = false;
    /**
     * When set, replaces whatever entity the cache returns with a debug entity built from this
     * JSON.
     */
    private JSONObject myDebugJson;

    /**
     * The listeners are added to long-lived WeatherManager signals, so dispose() must be called to
     * remove them. The timer starts with a placeholder delay that updateExpired replaces.
     */
    public CurrentWeather(Location location) {
        myLocation = location;
        myThreadController = location.getThreadController();
        weather = new Weather();
        myExpirationTimer = new Timer(1000, 1);
        myExpirationTimer.onTick.add(tickExpired);
        myWeatherLink = new WeatherLink();
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "current/" + myLocation.name;
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
        onChange = new Signal();
        onNewTask = new Signal();
    }

    public void dispose() {
        myExpirationTimer.stop();
        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
        // Fields are cleared on the main thread after runnables already queued there; those
        // runnables, and later ones, test myLocation for null and return.
        RsSystem.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
                myLocation = null;
                myThreadController = null;
            }
        });
    }

    /**
     * Rebuilds the updater's request for the new location, then refreshes from cache.
     */
    public void onLocationChange() {
        WeatherRequest request = createLoadRequest();
        myAutoUpdater.setRequest(request);
        update();
    }

    public WeatherRequest createLoadRequest() {
        String locationId = myLocation.getId();
        LocationManager manager = myLocation.getManager();
        WeatherRequest request = manager.createWeatherRequest(locationId, "current");
        request.clientItem = myLocation.clientItem;
        return request;
    }

    /**
     * Asks the shared cache whether the entry for this location's "current" request and provider
     * needs a refresh.
     */
    public boolean needUpdate() {
        WeatherRequest r = createLoadRequest();
        return WeatherManager.geti().getCache().needUpdate(r.locationId, r.requestId, r.getProviderId());
    }

    /**
     * Returns null when no server exists. If a task for this location's "current" request is
     * already running, that task is returned and the new request, flush flags included, is
     * dropped.
     */
    @UiThread
    @Nullable
    public WeatherTask reload(boolean flush) {
        if (YoServer.geti() == null) {
            return null;
        }
        WeatherRequest request = createLoadRequest();
        request.ignoreLocalCache = flush;
        request.ignoreServerCache = flush;
        WeatherTask task = WeatherManager.geti().findWeatherTask(request.locationId, "current");
        if (task != null) {
            return task;
        }
        task = new WeatherTask(request);
        task.setName(task.getName() + ", from MetarCurrentWeather.post()");
        task.start();
        return task;
    }
    
    /**
     * Example: data one hour old with the default limit gives oldSec 3600 and timeoutMs (10800 -
     * 3600) * 1000 = 7,200,000, so the timer waits 7,201,000 ms. Station data 90 minutes old hits
     * the 80-minute limit: (4800 - 5400) * 1000 is negative, so it is marked expired at once. A
     * null or future update time leaves it unexpired with no timer.
     */
    private void updateExpired() {
        setExpired(false);
        myExpirationTimer.stop();
        Date date = getWeather().updateTime.value;
        if (date == null) return;
        long oldSec = (long) ((TimeUtils.getNow().getTime() - date.getTime()) / 1000f);
        if (oldSec < 0) return;
        long expirationAgeSec = presentationSafeExpirationAge ? PRESENTATION_SAFE_EXPIRATION_AGE_SEC : DEFAULT_EXPIRATION_AGE_SEC;
        StationInfo stationInfo = myLocation.getInfo().getStationInfo();
        // The station limit wins even over the presentation flag.
        if (stationInfo != null && stationInfo.isPws()) {
            expirationAgeSec = PWS_EXPIRATION_AGE_SEC;
        }
        long timeoutMs = (expirationAgeSec - oldSec) * 1000;
        if (timeoutMs < 0) {
            setExpired(true);
            return;
        }
        // The extra second makes the tick land after the limit has passed.
        myExpirationTimer.setDelay(timeoutMs + 1000);
        myExpirationTimer.setRepeatCount(1);
        myExpirationTimer.start();
    }

    /**
     * onChange fires only when the flag actually changes.
     */
    public void setExpired(boolean expired) {
        if (myIsExpired == expired) return;
        myIsExpired = expired;
        DataEvent event = new DataEvent("change", new Object());
        onChange.dispatch(event);
    }

    public boolean isExpired() {
        return myIsExpired;
    }

    /**
     * The resolved id is read now, before the post, and used later by the main-thread work.
     */
    private void update() {
        final String resolvedId = getResolvedId();
        Logger.log("CurrentWeather.update(), resolvedId=" + resolvedId + ", citem=" + myLocation.clientItem);
        RsSystem.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (myLocation == null) {
                    return;
                }
                mainUpdate(resolvedId);
            }
        });
    }
    /**
     * A geolocation searches for a suitable geolocation cache entity instead of looking up by id,
     * so the callback may receive an entity of another location id; that case is logged as a
     * substitution. The callback can run after disposal and checks myLocation.
     */
    @MainThread
    private void mainUpdate(final String resolvedId) {
        WeatherCacheEntity.Callback callback = new WeatherCacheEntity.Callback() {
            @Override
            public void run(WeatherCacheEntity entity) {
                Logger.log("CurrentWeather.mainUpdate.callback(), resolvedId=" + resolvedId + ", citem=" + (myLocation != null ? myLocation.clientItem : "myLocation is null") + ", entity.expired=" + (entity != null ? entity.isExpired() : "null"));
                if (myLocation == null) {
                    // disposed
                    return;
                }
                boolean isIdSubstitution = entity != null && !RsUtil.equal(entity.getLocationId(), resolvedId);
                if (isIdSubstitution) {
                    String prevLocationId = entity.getLocationId();
                    String s = "Current weather substituted with previous location weather, prev=" + LocationInfoCollection.geti().get(prevLocationId).getName() + " (" + entity.getLocationId() + ")";
                    Logger.log(s);
                }
                updateOnCacheEntityReady(entity);
            }
        };
        LocationManager manager = myLocation.getManager();
        Logger.log("CurrentWeather.update(), myLocation.isGeoLocation()=" + myLocation.isGeoLocation());
        if (myLocation.isGeoLocation()) {
            manager.findGoodGeoLocationCacheWeatherEntity(true, "current", callback);
        }
        else {
            manager.requestCacheWeatherEntity(true, resolvedId, "current", callback);
        }
    }
    /**
     * The debug entity replaces even a null entity. A clone is handed to the controller's thread
     * so it works on its own copy.
     */
    private void updateOnCacheEntityReady(WeatherCacheEntity entity) {
        if (myDebugJson != null) {
            entity = new WeatherCacheEntity("debug", "debug", "debug");
            entity.setWeatherResponse(WeatherResponse.weatherResponseFromString(myDebugJson.toString()));
        }
        final WeatherCacheEntity glEntity = null != entity ? (WeatherCacheEntity) entity.clone() : null;
        Logger.log("CurrentWeather.updateOnCacheEntityReady(), entity=" + entity + ", citem=" + myLocation.clientItem);
        myThreadController.post(new Runnable() {
            @Override
            public void run() {
                // dispose() may have released the location before this ran
                if (myLocation == null || myLocation.isDisposed()) {
                    return;
                }

                glUpdateOnCacheEntityReady(glEntity);
            }
        });
    }

    /**
     * A missing response clears the weather but dispatches no onChange and leaves the expired flag
     * and the timer as they were.
     */
    private void glUpdateOnCacheEntityReady(WeatherCacheEntity entity) {
        Logger.log("CurrentWeather.glUpdateOnCacheEntityReady(), glEntity=" + entity + ", entity.expired=" + (entity != null ? entity.isExpired() : "null") + ", citem=" + myLocation.clientItem);

        WeatherResponse weatherResponse = null;
        if (entity != null) {
            weatherResponse = entity.getWeatherResponse();
        }
        Logger.log("weatherResponse=" + weatherResponse);
        if (weatherResponse == null) {
            // cache is empty yet
            weather.clear();
        } else {
            myLastResponseProviderId = weatherResponse.current.providerId;
            weather.setContent(weatherResponse.current);
            // The entity's error is set after the content and before apply().
            RsError error = entity.getError();
            Logger.log("error=" + error);
            if (error != null) {
                weather.setError(error.getId(), error.getMessage());
            }
            weather.apply();
            myWeatherLink = weatherResponse.current.link;
            // Rescheduled here because the new content may carry a new update time.
            updateExpired();

            DataEvent event = new DataEvent("change", new Object());
            onChange.dispatch(event);
        }
    }

    /**
     * The flag changes at once, while the updater runs on the main thread and is skipped after
     * disposal has released it.
     */
    public void setAutoUpdate(final boolean autoUpdate) {
        if (myIsAutoUpdate == autoUpdate) return;
        myIsAutoUpdate = autoUpdate;

        RsSystem.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (myAutoUpdater != null) myAutoUpdater.run(autoUpdate);
            }
        });
    }

    public Weather getWeather() {
        return weather;
    }

    public boolean have() {
        return weather.have;
    }

    public String resolveProviderId() {
        return myLocation.resolveProviderId("current");
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    @Override
    public String toString() {
        return weather.toString();
    }

    public Date getUpdateTime() {
        return weather.updateTime.value;
    }

    private String getResolvedId() {
        return myLocation.getResolvedId();
    }

    public String getLastResponseProviderId() {
        return myLastResponseProviderId;
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * Passing null goes back to cache data on the next update, which this call triggers.
     */
    public void setDebugJson(JSONObject json) {
        myDebugJson = json;
        update();
    }
}
