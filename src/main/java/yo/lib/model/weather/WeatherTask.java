/*
 * Makes sure cached weather for one request is fresh, with the task's thread set to the main
 * thread. doStart first asks the manager for an identical running task and, if one exists, copies
 * its progress and outcome instead of loading. Otherwise it registers itself, takes the cache
 * entity from memory or loads it from the database on a worker, and downloads only when the entity
 * is missing, stale or has an error, or when the local cache is ignored. A nonzero timeout fails
 * the task with an error. doFinish detaches every listener and cancels an unfinished download; it
 * unregisters from the manager only if this task registered.
 */
package yo.lib.model.weather;

import rs.lib.RsError;
import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.Timer;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;

import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

public class WeatherTask extends Task {
    private WeatherDownloadTask myLoadTask;
    private WeatherRequest myRequest;
    private WeatherCacheEntity myCacheEntity;
    private static final long DEFAULT_TIMEOUT = 0L;
    /**
     * Zero means no timeout; the timer is started only when this is nonzero.
     */
    private long myTimeoutMs = 0L;
    private Timer myTimeoutTimer;
    /**
     * The identical task this one follows; when it is set, this task never registered with the
     * manager and must not report to it on finish.
     */
    private WeatherTask myPendingTask;

    public WeatherTask(WeatherRequest r) {
        setThread(RsSystem.getInstance().mainThread.getThread());
        myName = ("WeatherTask, request=" + r.requestId);
        myLabel = RsLocale.get("Updating weather");
        myRequest = r;
    }

    /**
     * Needs to run when the local cache is ignored, when the in-memory cache has no entity, or
     * when the entity is stale or holds an error.
     */
    protected boolean doNeed() {
        if (myRequest.ignoreLocalCache) {
            return true;
        }
        WeatherCache weatherCache = WeatherManager.geti().getCache();
        WeatherCacheEntity weatherCacheEntity = weatherCache.getEntity(myRequest.locationId, myRequest.requestId, myRequest.getProviderId(), false);
        if (weatherCacheEntity == null) {
            return true;
        }
        boolean needUpdate = weatherCacheEntity.needUpdate() || weatherCacheEntity.getError() != null;
        return needUpdate;
    }

    protected void doStart() {
        log("doStart: %s", myRequest);
        // This lookup must come before handleWeatherTaskLaunch, otherwise the task would find
        // itself in the pool.
        WeatherTask task = WeatherManager.geti().findWeatherTask(myRequest.locationId, myRequest.requestId, myRequest.getProviderId());
        if (task != null) {
            if (myTimeoutMs != 0) startTimeoutTimer();
            myPendingTask = task;
            task.onProgressSignal.add(onPendingLoadProgress);
            task.onFinishSignal.add(onPendingLoadFinish);
            return;
        }
        WeatherManager.geti().handleWeatherTaskLaunch(this);

        WeatherCache cache = WeatherManager.geti().getCache();
        WeatherCacheEntity entity = cache.getEntity(myRequest.locationId, myRequest.requestId, myRequest.getProviderId(), false);
        if (entity != null) {
            onCacheEntityReady(entity);
        } else {
            // The database read runs in doRun of a WorkerTask; its doFinish hands the result back
            // through onEntityTaskFinish.
            Task entityLoadTask = new WorkerTask() {
                @Override
                protected void doRun() {
                    loadEntity();
                }

                @Override
                protected void doFinish(TaskEvent finishEvent) {
                    WeatherTask.this.onEntityTaskFinish();
                }
            };
            entityLoadTask.setName("WeatherTask.doStart(), entityLoadTask, myRequest..." + (myRequest == null ? "\nnull" : "\n" + myRequest));
            entityLoadTask.start();
        }
    }

    private void loadEntity() {
        long start = System.currentTimeMillis();
        // The database lookup receives empty strings in place of null request or provider ids.
        String requestId = myRequest.requestId == null ? "" : myRequest.requestId;
        String providerId = myRequest.getProviderId() == null ? "" : myRequest.getProviderId();
        myCacheEntity = WeatherDatabaseHolder.geti().getEntity(myRequest.locationId, requestId, providerId);
        log("loadEntity: node found %b finished in %d ms", myCacheEntity != null, System.currentTimeMillis() - start);
    }

    /**
     * A cancelled task drops the result. When the database had no entity, a new empty one is
     * created; it goes into the in-memory cache so later tasks find it there, and the field is
     * cleared because it only carries the worker's result.
     */
    private void onEntityTaskFinish() {
        if (myIsCancelled) {
            return;
        }
        if (myCacheEntity == null) {
            myCacheEntity = new WeatherCacheEntity(myRequest.locationId, myRequest.requestId, myRequest.getProviderId());
        }
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.putEntity(myCacheEntity);
        onCacheEntityReady(myCacheEntity);
        myCacheEntity = null;
    }

    private void onCacheEntityReady(WeatherCacheEntity entity) {
        // With no connection the task fails with "noConnection" without trying a download.
        if (entity == null || entity.needUpdate() || entity.getError() != null || myRequest.ignoreLocalCache) {
            if (!RsSystem.getInstance().isConnected()) {
                errorFinish(new RsError("noConnection", "No connection"));
                return;
            }
            loadWeather();
        } else {
            done();
        }
    }

    private void loadWeather() {
        log("loadWeather:");
        // The timeout covers only the download here; followers start it in doStart instead.
        if (myTimeoutMs != 0L) startTimeoutTimer();

        myLoadTask = new WeatherDownloadTask(myRequest);
        myLoadTask.constructionStack.initCause(constructionStack);
        myLoadTask.setName("WeatherDownloadTask from WeatherTask, requestId=" + myRequest.requestId);
        myLoadTask.onProgressSignal.add(onWeatherLoadProgress);
        myLoadTask.onFinishSignal.add(onWeatherLoadFinish);
        myLoadTask.start();
    }

    /**
     * Runs on every end of the task, so listeners are removed and the timer stopped whether it
     * succeeded, failed, timed out or was cancelled.
     */
    protected void doFinish(TaskEvent e) {
        log("doFinish");
        if (myLoadTask != null) {
            myLoadTask.onProgressSignal.remove(onWeatherLoadProgress);
            myLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
            if (!myLoadTask.isFinished()) {
                myLoadTask.cancel();
            }
        }
        if (myTimeoutTimer != null) {
            myTimeoutTimer.onTick.remove(onTimeout);
            myTimeoutTimer.stop();
            myTimeoutTimer = null;
        }
        // Only a registered task reports to the manager; a follower just detaches from the task it
        // followed.
        if (myPendingTask == null) {
            WeatherManager.geti().handleWeatherTaskFinish(e);
        } else {
            myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
            myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
            myPendingTask = null;
        }
        myLoadTask = null;
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    private EventListener onPendingLoadProgress = new EventListener() {
        public void onEvent(Event event) {
            TaskEvent pe = (TaskEvent) event;
            progress(pe.getTask().getUnits(), pe.getTask().getTotalUnits());
        }
    };

    /**
     * Copies the followed task's outcome: cancellation cancels this task only if it is still
     * running, an error is passed on, and otherwise the task completes.
     */
    private EventListener onPendingLoadFinish = new EventListener() {
        public void onEvent(Event event) {
            WeatherTask task = myPendingTask;
            if (task.isCancelled()) {
                if (myIsRunning) {
                    cancel();
                }
            } else if (task.getError() != null) {
                errorFinish(task.getError());
            } else {
                done();
            }
        }
    };

    private EventListener onWeatherLoadProgress = new EventListener() {
        public void onEvent(Event event) {
            if (myIsCancelled) return;
            TaskEvent pe = (TaskEvent) event;
            progress(pe.getTask().getUnits(), pe.getTask().getTotalUnits());
        }
    };

    /**
     * The cache receives the download result before the error is checked, and an error finishes
     * the task even after cancellation.
     */
    private EventListener onWeatherLoadFinish = new EventListener() {
        public void onEvent(Event event) {
            WeatherCache cache = WeatherManager.geti().getCache();
            cache.afterWeatherDownload(myLoadTask);
            RsError error = myLoadTask.getError();
            Logger.log("WeatherLoadTask.onWeatherLoadFinish(), success=" + myLoadTask.isSuccess() + ", url=" + myLoadTask.getUrl());
            if (error != null) {
                errorFinish(error);
                return;
            }
            if (myIsCancelled) {
                return;
            }
            done();
        }
    };

    /**
     * Sets timeout expiration time in milliseconds
     */
    public void setTimeoutMs(long value) {
        myTimeoutMs = value;
    }

    /**
     * A timer tick that arrives after the task has ended is ignored.
     */
    private EventListener onTimeout = new EventListener() {
        public void onEvent(Event event) {
            Logger.log("WeatherTask.onTimeout()");
            if (!isRunning()) {
                return;
            }
            RsError error = new RsError("error", RsLocale.get("Update error"));
            error.setDetails("Timeout expired, ms=" + myTimeoutMs);
            errorFinish(error);
        }
    };

    /**
     * Throws when no timeout is set; the timer is created once, then reset and restarted on each
     * call.
     */
    private void startTimeoutTimer() {
        if (myTimeoutMs == 0) throw new RuntimeException("myTimeoutMs is 0");
        if (myTimeoutTimer == null) {
            myTimeoutTimer = new Timer(myTimeoutMs, 1);
        }
        myTimeoutTimer.onTick.add(onTimeout);
        myTimeoutTimer.reset();
        myTimeoutTimer.start();
    }

    public WeatherDownloadTask getLoadTask() {
        return myLoadTask;
    }

    public String toString() {
        return "[WeatherTask] " + myRequest.toString() + ", uin=" + getUin();
    }

}
