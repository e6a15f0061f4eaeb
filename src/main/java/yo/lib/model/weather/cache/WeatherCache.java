/*
 * Keeps downloaded weather responses in memory, keyed by normalized location id, request type and
 * optional provider id, and writes changed entries to the weather database in the background.
 * afterWeatherDownload turns a finished download into an entity, sets its updated flag, calls
 * invalidate and dispatches onWeatherChange; the overridden doValidate then calls save. save first
 * purges stale entries (deleting them from the database on a worker task), then starts a SaveTask
 * with the entities whose updated flag is set, clearing those flags. Only one SaveTask runs at a
 * time: a save requested while one is running sets a pending flag, and the finish listener starts
 * the next one. put, putEntity, getEntity, save and afterWeatherDownload throw unless called on
 * the main thread.
 */
package yo.lib.model.weather.cache;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.data.DataModel;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import rs.lib.time.TimeUtils;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.Weather;

public class WeatherCache extends DataModel<Map<String, WeatherCacheEntity>> {

	private static final String LOG_TAG = "WeatherCache";

	private static final String MAX_AGE = "maxAge";
	/**
	 * Upper bound for the server's max-age header; larger values are reported and clamped to 86400
	 * s, one day.
	 */
	private static final int MAX_AGE_LIMIT_SEC = 86400;

	/**
	 * Age since the last successful download after which purge drops a non-forecast entry (24 h);
	 * the forecast limit below is 72 h.
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = ((long)24)*60*60*1000;
	private static long FORECAST_WEATHER_EXPIRATION_MS = ((long)72)*60*60*1000;

	/**
	 * Non-null while a save is in flight; save then only sets myIsSavePending instead of starting
	 * a second writer.
	 */
	private Task myRunningSaveTask;
	private boolean myIsSavePending;

	public UsedLocationIdsProvider usedLocationIdsProvider;

	/**
	 * Runs when a SaveTask finishes: it detaches itself, then either starts one more SaveTask for
	 * entities flagged since the last snapshot, or clears myRunningSaveTask so the next save
	 * starts at once. Unlike save, this restart path does not call purge.
	 */
	private EventListener onSaveTaskFinish = new EventListener() {
		@Override
		@MainThread
		public void onEvent(Event e) {
            Logger.log("WeatherCache.onSaveTaskFinish()");
			// The elapsed time is read from the task that just finished, so this has to run before
			// myRunningSaveTask is replaced.
			log("onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
			myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
			if (myIsSavePending) {
				myIsSavePending = false;
				log("restarting save task ...");
				myRunningSaveTask = new SaveTask(getEntitiesForSaving());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
				try {
					myRunningSaveTask.start();
				} catch (OutOfMemoryError error) {
					Logger.error("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
				}
			} else {
				myRunningSaveTask = null;
				Logger.log("WeatherCache, save finished");
			}

		}
	};

	public Signal onWeatherChange = new Signal();
	public Signal onSaveTaskLaunch = new Signal();
	private String path = null;

	public WeatherCache() {
        super(new ConcurrentHashMap<String, WeatherCacheEntity>());
    }

	/**
	 * Every validation pass ends in a save, so flagged entities reach the database after
	 * invalidate.
	 */
	@Override
	@MainThread
	protected void doValidate() {
		super.doValidate();
		save();
	}

	@MainThread
	private void save() {
        Logger.log("WeatherCache.save()");
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		// A save requested during a running save is folded into a single follow-up save, however
		// many requests arrive meanwhile.
		if (myRunningSaveTask != null) {
			this.log("save: Attemt to save while saving");
			this.myIsSavePending = true;
		} else {
			// Purging first takes expired entries out of the map, so getEntitiesForSaving never
			// collects them.
			this.purge();
			this.myRunningSaveTask = new SaveTask(this.getEntitiesForSaving());
			this.myRunningSaveTask.setName("myRunningSaveTask");
			this.myRunningSaveTask.onFinishSignal.add(this.onSaveTaskFinish);

			try {
				this.myRunningSaveTask.start();
			} catch (OutOfMemoryError error) {
				;
			}

		}
	}

	/**
	 * Collects only entities whose updated flag is set and clears each flag while collecting, so
	 * every change is written once. Example: 10 entries with 2 flagged give a list of 2, and both
	 * flags are now false; entities flagged after this call wait for the next save.
	 */
	private List<WeatherCacheEntity> getEntitiesForSaving() {
		Map<String, WeatherCacheEntity> entries = this.getData();
		List<WeatherCacheEntity> list = new ArrayList(entries.size());
		Iterator iterator = entries.keySet().iterator();

		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			WeatherCacheEntity entity = entries.get(key);
			if(entity.isUpdated()) {
				list.add(entries.get(key));
				entity.setUpdated(false);
			}
		}

		this.log("getUpdatedEntities: total=%d, updated=%d", entries.size(), list.size());
		return list;
	}

	/**
	 * Cancelled tasks are dropped before the main-thread check, so a cancelled download never
	 * changes the cache.
	 */
	public void afterWeatherDownload(WeatherDownloadTask task) {
		this.log("update: %s", task);
		if (task.isCancelled()) {
			return;
		}

		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		// -1 means no usable max-age; if the header cannot be parsed it is stored as-is, and
		// WeatherCacheEntity.getUpdateDelaySec maps it to the default delay.
		int ageSec = -1;
		WeatherRequest request = task.getRequest();
		String locationId = request.locationId;
		String requestId = request.requestId;
		String providerId = request.getProviderId();

		JSONObject json = task.getJson();
		String jsonProviderId = JsonUtil.getString(JsonUtil.findNode(json, "weather/provider"), "id");
		// Station info is read only for "current" requests and is null otherwise.
		StationInfo stationInfo = RsUtil.equal(requestId, "current") ? StationInfo.fromJson(JsonUtil.findNode(json, "weather/station")) : null;
		if (LibConfig.verboseLogging) {
			Logger.log("WeatherManager.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);
		}

		// Provider and station info on the location are updated only after a successful download.
		if (task.isSuccess()) {
			this.updateServerLocationInfo(request, json, jsonProviderId, stationInfo);
		}

		Date downloadTime = TimeUtils.getNow();
		WeatherCacheEntity entity;
        RsError error = task.getError();
		// On error the entity is created if missing and only its error is set; its response and
		// successful download time are kept, while the code after this branch still sets download
		// time, station and the updated flag.
		if (error != null) {
			entity = this.getEntity(locationId, requestId, providerId, true);
			entity.setError(error);
		} else {
			// A null json is only reported in release builds, and the entity is left as it is.
			if (json == null) {
				String url = "url=" + task.getUrl() + ", error=" + error + ", task.cancelled=" + task.isCancelled();
				if (LibConfig.debug) {
					throw new RuntimeException("WeatherCache.update(), response is null\n" + url);
				}

				Logger.report("WeatherCache.update(), response is null", url);
				return;
			}

            JSONObject weatherNode = JsonUtil.findNode(json, "weather");
			// A response without a "weather" node throws in debug builds and otherwise is logged
			// and left out of the cache.
			if (weatherNode == null) {
				String message = "weather is null, response...\n" + json.toString() + ", response.data...\n" + task.debugGetData() + "\n" + "url=" + task.getUrl();
				if (LibConfig.debug) {
					throw new RuntimeException(message);
				}

				Logger.severe(message);
				return;
			}

			WeatherResponse response = new WeatherResponse();
			response.url = task.getUrl();
			if ("current".equals(requestId)) {
				response.current = new Weather();
                response.current.reflectJson(weatherNode);
			} else if ("forecast".equals(requestId)) {
				response.forecast = new Forecast();
                response.forecast.reflectJson(weatherNode);

                //check forecast object
                Forecast forecast = response.forecast;
                Date updateTime = forecast.updateTime.value;
                Date gmt = TimeUtils.getNow();

                // A forecast older than two days is reported but still stored.
                long ageMs = gmt.getTime() - updateTime.getTime();
                // 2 days = 172,800,000 ms, which still fits in int arithmetic.
                long correctAgeMs = 1000*60*60*24*2;
                if (ageMs > correctAgeMs) {
                    Logger.report("Forecast update time is older than 2 days", "url=" + task.getUrl() + ", updateTime=" + updateTime + ", gmt=" + downloadTime);
                }

			} else {
				// Only "current" and "forecast" are handled; any other request id throws here.
				throw new IllegalArgumentException("Unknown request type " + requestId);
			}

			// save and fireChange are false because flagging, invalidation and the change event
			// are done once at the end of this method.
			entity = this.put(locationId, requestId, providerId, response, false, false);
			entity.setError(null);
			entity.setSuccessfulDownloadTime(TimeUtils.copyDate(downloadTime));
			JSONObject httpHeaders = JsonUtil.findNode(json, "httpHeaders");
			// Without httpHeaders the method returns here: the response is already in the map, but
			// expire age, download time, station, the updated flag, invalidate and the change
			// event are skipped.
			if(httpHeaders == null) {
				Logger.warn("WeatherCache.this.fillResponse(), httpHeaders missing");
				return;
			}

			try {
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// value, which leaves ageSec at -1.
				ageSec = Integer.parseInt(JsonUtil.getString(httpHeaders, MAX_AGE));
			} catch (NumberFormatException ex) {
				Logger.warn("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
				Logger.log("requestNode...\n" + response);
			}

			// Example: a max-age of 172800 is reported and stored as 86400.
			if (ageSec > MAX_AGE_LIMIT_SEC) {
				Logger.report("WeatherCache, ageSec is too large", "ageSec=" + ageSec + ", url=" + task.getUrl());
				ageSec = MAX_AGE_LIMIT_SEC;
			}

			entity.setExpireAgeSec(ageSec);
		}

		if (LibConfig.verboseLogging) {
			Logger.log("WeatherCache.update(), before entity.setDownloadTime(), gmt=" + downloadTime + ", gmt.toString()=" + EntityTypeConverter.downloadTimeToString(downloadTime));
		}

		// Reached from both the error and the success path, so downloadTime records the last
		// attempt while successfulDownloadTime records only successes.
		entity.setDownloadTime(downloadTime);
		entity.setStationId(request.stationId);
		entity.setUpdated(true);
		this.invalidate();
		WeatherChangeEvent event = new WeatherChangeEvent(locationId, requestId, providerId);
		this.onWeatherChange.dispatch(event);
	}

    /**
     * Reuses an existing entity under the same key, so its times, error and station stay and only
     * the response is replaced. With save the entity is flagged and invalidate is called; with
     * fireChange the event carries the normalized location id.
     */
    @MainThread
	public WeatherCacheEntity put(String locationId, String requestId, String providerId, WeatherResponse response, boolean save, boolean fireChange) {
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		String uniLocationId = LocationUtil.normalizeId(locationId);
		String key = this.createCacheKey(LocationUtil.normalizeId(uniLocationId), requestId, providerId);
		Map<String, WeatherCacheEntity> entries = this.getData();
		WeatherCacheEntity entity = entries.get(key);
		if (entity == null) {
            entity = new WeatherCacheEntity(uniLocationId, requestId, providerId);
        }

		entity.setWeatherResponse(response);
		entries.put(key, entity);
		if (save) {
			entity.setUpdated(true);
			this.invalidate();
		}

		if (fireChange) {
			WeatherChangeEvent event = new WeatherChangeEvent(uniLocationId, requestId, providerId);
			this.onWeatherChange.dispatch(event);
		}

		return entity;
	}

    /**
     * Stores the entity as given, replacing any entry with the same key; the key uses
     * getProviderId, so an empty internal provider id gives a key without a provider part. Neither
     * the updated flag nor invalidate is touched here.
     */
    @MainThread
	public void putEntity(@NonNull WeatherCacheEntity entity) {
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		String key = this.createCacheKey(LocationUtil.normalizeId(entity.getLocationId()), entity.getRequestId(), entity.getProviderId());
		this.getData().put(key, entity);
		WeatherChangeEvent event = new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
		this.onWeatherChange.dispatch(event);
	}

	/**
	 * The provider id from the response is recorded only when the request did not name a provider,
	 * and the station only when the request did not name a station. Changes are pushed to the
	 * location only if the server info reports itself invalid.
	 */
	private void updateServerLocationInfo(WeatherRequest request, JSONObject json, String responseProviderId, StationInfo stationInfo) {
		String locationId = request.locationId;
		String requestId = request.requestId;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Logger.error("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
			return;
		}

		ServerLocationInfo serverInfo = info.getServerInfo();
		if (RsUtil.equal("current", requestId)) {
			if (request.getProviderId() == null) {
				serverInfo.setCurrentProviderId(responseProviderId);
			}

			if (request.stationId == null) {
				serverInfo.setStationInfo(stationInfo);
			}
		} else if (RsUtil.equal("forecast", requestId)) {
			if (request.getProviderId() == null) {
				serverInfo.setForecastProviderId(responseProviderId);
			}
		}

		if (serverInfo.isInvalid()) {
			if(LibConfig.verboseLogging) {
				Logger.log("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId);
			}

			serverInfo.apply();
			// The delta marks the server part as changed before info.apply() publishes it.
			info.requestDelta().server = true;
			info.apply();
		}
	}

	/**
	 * Builds an error object with "id" (the RsError id, or the exception class name) and
	 * "message"; a JSONException from put is rethrown unchecked.
	 */
	private JSONObject createErrorNode(Exception e) {
		JSONObject response = new JSONObject();

		try {
			String className = e.getClass().getName();
			response.put("id", e instanceof RsError? ((RsError)e).getId():className);
			response.put("message", e.getMessage());
            return response;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A missing entity always needs an update; otherwise the entity's own timing rule decides.
	 */
	public boolean needUpdate(String locationId, String requestId, String providerId) {
		WeatherCacheEntity entity = this.getEntity(locationId, requestId, providerId, false);
		if (entity == null) {
			return true;
		}

		return entity.needUpdate() ;
	}

	/**
	 * With create set, a missing entity is created under the normalized id and added to the map;
	 * otherwise null is returned for a missing key.
	 */
	public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId, boolean create) {
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		String uniLocationId = LocationUtil.normalizeId(locationId);
		String key = this.createCacheKey(uniLocationId, requestId, providerId);
		Map<String, WeatherCacheEntity> entries = this.getData();
		WeatherCacheEntity entity = entries.get(key);
		if (entity == null && create) {
			entity = new WeatherCacheEntity(uniLocationId, requestId, providerId);
			entries.put(key, entity);
		}

		return entity;
	}

	@NonNull
	private String createCacheKey(String locationId, String requestId, String providerId) {
		// Example: location "L1", request "forecast" and provider "p" give "L1_forecast_p"; a null
		// provider gives "L1_forecast".
		String key = locationId + "_" + requestId;
		if (providerId != null) {
			key = key + "_" + providerId;
		}

		return key;
	}

	/**
	 * Removes entries with a response whose successful download is missing or older than the
	 * expiration period, then deletes them from the database on a worker task. The whole purge is
	 * skipped while usedLocationIdsProvider is null, though its result is not read here.
	 */
	private void purge() {
		Date gmt = TimeUtils.getNow();
		if(this.usedLocationIdsProvider == null) {
			Logger.warn("WeatherCache.purge() skipp, usedLocationIdsProvider missing");
			return;
		}

		Map<String,WeatherCacheEntity> entries = this.getData();

		final List<WeatherCacheEntity> list = new ArrayList();
		Iterator iterator = entries.keySet().iterator();

		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			WeatherCacheEntity entity = entries.get(key);
			String locationId = entity.getLocationId();
			LocationInfo info = LocationInfoCollection.geti().get(locationId);

			// Entries without a response are kept whatever their age.
			if(entity.getWeatherResponse() == null) {
				continue;
			}

			String requestId = entity.getRequestId();

			long expirationPeriod = CURRENT_WEATHER_EXPIRATION_MS;
			// Any request id starting with "forecast" gets the 72 h period; all others get 24 h.
			if(requestId.indexOf("forecast") == 0) {
				expirationPeriod = FORECAST_WEATHER_EXPIRATION_MS;
			}

			Date successfullDownloadTime = entity.getSuccessfulDownloadTimeAsDate();
			if(successfullDownloadTime == null) {
				log("purge: successfullDownloadTime null so removing " + entity);
				iterator.remove();
				entries.remove(key);
				list.add(entity);
			} else {
				// Example: a current entry downloaded 25 h ago has age 90,000,000 ms, above
				// 86,400,000, so it is removed.
				long age = gmt.getTime() - successfullDownloadTime.getTime();
				if (age > expirationPeriod) {
					log("purge: Weather request removed because it is expired " + entity);
					iterator.remove();
					entries.remove(key);
					list.add(entity);
				}
			}
		}

		this.log("purge: %d entities left in memory", entries.size());
		// The database task is started only when something was removed.
		if(list.isEmpty()) {
			return;
		}

		final WorkerTask task = new WorkerTask() {
			@Override
			protected void doRun() {
				WeatherCache.this.log("performDelete: records to remove %d", list.size());
				WeatherCacheEntity[] items = new WeatherCacheEntity[list.size()];
				list.toArray(items);
				WeatherDatabaseHolder.geti().deleteAll(items);
			}
		};
		task.start();
	}

	/**
	 * Loads the entity for the request on a task and passes it to the callback when the task
	 * finishes; the result is not put into the map, and a null callback is allowed.
	 */
	public void asyncRequestEntity(WeatherRequest request, final WeatherCacheEntity.Callback callback) {
		final WeatherLoadFromCacheTask cacheLoadTask = new WeatherLoadFromCacheTask(request);
		cacheLoadTask.onFinishCallback = new Task.FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				WeatherCacheEntity entity = cacheLoadTask.getEntity();
				if (callback != null) {
					callback.run(entity);
				}
			}
		};
		cacheLoadTask.start();
	}

	public abstract static class UsedLocationIdsProvider {
		public abstract Set<String> provideUsedLocationIds();
	}

	/**
	 * Dispatched on onWeatherChange with the key parts of the entry that changed.
	 */
	public static class WeatherChangeEvent extends Event {
		public String locationId;
		public String requestId;
		public String providerId;

		public WeatherChangeEvent(String locationId, String requestId, String providerId) {
			super("change");
			this.locationId = locationId;
			this.requestId = requestId;
			this.providerId = providerId;
		}
	}

	/**
	 * Holds the list taken by getEntitiesForSaving and writes it with insertAll on a worker
	 * thread; onSaveTaskLaunch is dispatched in doStart, before the base class starts the task.
	 */
	private class SaveTask extends WorkerTask {
		private final List<WeatherCacheEntity> myEntities;

		public SaveTask(List<WeatherCacheEntity> entities) {
			this.myEntities = entities;
		}

		@Override
		protected void doStart() {
			TaskEvent e = new TaskEvent("start");
			e.setTarget(this);
			WeatherCache.this.onSaveTaskLaunch.dispatch(e);
			super.doStart();
		}

		@Override
		protected void doRun() {
            Logger.log("WeatherCache.SaveTask() start");
			WeatherCache.this.log("performSave");
			WeatherCache.this.log("performSave: entities %d", this.myEntities.size());

			WeatherCacheEntity[] items = new WeatherCacheEntity[this.myEntities.size()];
			this.myEntities.toArray(items);
			WeatherDatabaseHolder.geti().insertAll(items);

            Logger.log("WeatherCache.SaveTask() finish");
		}
	}

	/**
	 * Logs only when verbose logging is on; params are substituted into message.
	 */
	private void log(String message, Object... params) {
		if (LibConfig.verboseLogging) {
			Logger.log(LOG_TAG, message, params);
		}

	}
}
