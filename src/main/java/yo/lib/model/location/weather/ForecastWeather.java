/*
 * Keeps one location's forecast as a list of weather points and answers time lookups on it.
 * Manager and cache events are posted to the location's thread controller, and update() then reads
 * the cache on the main thread. The entity read there is cloned and posted back to the location
 * thread. On that thread glUpdateOnCacheEntityReady resets and rebuilds the points, time range and
 * hour grid, arms the expiration timer and dispatches onChange. The hour grid holds one entry per
 * forecast hour, each giving the index of the point that covers it. dispose() removes the
 * listeners and releases the updater, location and thread controller later on the main thread.
 */
package yo.lib.model.location.weather;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.RsError;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;
import rs.lib.util.RsUtil;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.thread.ThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.Forecast;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherResponse;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;
import yo.lib.model.yodata.YoNumber;

/**
 * Collection of data and methods for easy access to forecast weather, which is delivered as a set of periodical weather points.
 *
 */
public final class ForecastWeather {
	private static final String LOG_TAG = "ForecastWeather";
	/**
	 * 14 hours interpreted as expiration age
	 */
	private static final long EXPIRATION_AGE_SEC = 50400L;
	private Object myData = null;
	private boolean myIsAutoUpdate = false;

	private boolean myIsExpired = false;
	private ThreadController myThreadController;
	private Date myUpdateTime;
	private boolean myIsDisposed;

	/**
	 * Receives every task the weather manager launches, for any location and request kind, and
	 * filters them on the location thread.
	 */
	private EventListener onLoadTaskLaunch = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			if (myIsDisposed) return;
			final WeatherTask loadTask = (WeatherTask)((TaskEvent)e).getTask();
			WeatherRequest request = loadTask.getRequest();
			
			// The ids are read from the request now, but compared in the posted runnable against
			// the resolved id current when it runs.
			final String resolvedId = request.locationId;
			final String requestId = request.requestId;
			
			myThreadController.post(new Runnable() {

				@Override
				public void run() {
					ThreadSwitchTask task = new ThreadSwitchTask(loadTask, "ForecastWeather, onLocationLaunch(), ThreadSwitchTask");
					if (getResolvedId() == null) return;
					
					// The task is re-dispatched through onNewTask only for this location's
					// resolved id and the "forecast" request, so LocationWeather can add it to its
					// composite load task.
					boolean isAdoptTask = RsUtil.equal(resolvedId, getResolvedId()) && requestId.equals("forecast");
					if (!isAdoptTask) {
						return;
					}
					
					TaskEvent event = new TaskEvent(task);
					onNewTask.dispatch(event);
				}
			});
			
		}
	};
	
	/**
	 * Cache change events with a missing location or request id are dropped. The rest re-read the
	 * cache only when they match the current resolved id and the "forecast" request.
	 */
	private EventListener onWeatherChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			final WeatherCache.WeatherChangeEvent event = (WeatherCache.WeatherChangeEvent)e;
			final String locationId = event.locationId;
			final String requestId = event.requestId;
			
			if (locationId == null || requestId == null) return;
			myThreadController.post(new Runnable() {
				
				@Override
				public void run() {
					String resolvedId = getResolvedId();
					boolean isValid = locationId.equals(resolvedId) && requestId.equals("forecast");
					if (!isValid) {
						return;
					}
					update();
				}
			});
		}
	};
	
	/**
	 * On a provider change this rebuilds the updater request for the new provider and re-reads the
	 * cache. It also posts a non-forced reload to the main thread and dispatches onChange without
	 * waiting for new data. Locations with no id are skipped.
	 */
	private EventListener onGlobalProviderChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			myThreadController.post(new Runnable() {
				
				@Override
				public void run() {
					if (myLocation.getId() == null) return;
					myAutoUpdater.setRequest(createLoadRequest());
					update();
					
					RsSystem.getInstance().mainThread.post(new Runnable() {

						@Override
						public void run() {
							reload(false);
						}
					});
					DataEvent event = new DataEvent("change", new Object());
					onChange.dispatch(event);
				}
			});
		}
	};
	
	/**
	 * Runs when the one-shot expiration timer set in updateExpired fires.
	 */
	private EventListener tickExpired = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			setExpired(true);
		}
	};
	
	/**
	 * Weather updater
	 */
	private WeatherUpdater myAutoUpdater;
	private WeatherLink myWeatherLink;
	private String myUserPageUrl;
	private TimeRange myTimeRange;
	private Date myFinishTime;
	private List<Long> myHourGrid;
	private Location myLocation;
	private Timer myExpirationTimer;
	public JSONObject myDebugJson;
	public Signal onChange;
	public Signal onNewTask;

	/**
	 * Forecast points served from server.
	 */
	public List<WeatherPoint> forecastPoints;


    /**
     * The disposed flag makes onLoadTaskLaunch ignore events already queued. The updater, location
     * and thread controller are released in a later main-thread post, and the runnables in update
     * and updateOnCacheEntityReady check myLocation for null to skip work once it has run.
     */
    public void dispose() {
        myIsDisposed = true;
        WeatherManager weatherManager = WeatherManager.geti();
        weatherManager.onNewTask.remove(this.onLoadTaskLaunch);
        weatherManager.getCache().onWeatherChange.remove(this.onWeatherChange);
        weatherManager.onProviderChange.remove(this.onGlobalProviderChange);
        myExpirationTimer.onTick.remove(this.tickExpired);
        myExpirationTimer.stop();
        myExpirationTimer = null;
        this.forecastPoints = null;
        myForecastPointCache = null;
        RsSystem.getInstance().mainThread.post(new Runnable() {
          public void run() {
            ForecastWeather.this.myAutoUpdater.dispose();
            ForecastWeather.this.myAutoUpdater = null;
            ForecastWeather.this.myLocation = null;
            ForecastWeather.this.myThreadController = null;
          }
        });
    }

    public void onLocationChange() {
        myAutoUpdater.setRequest(createLoadRequest());
        update();
    }

    /**
     * Asks the cache with the same location, request id and provider that a load request would
     * use.
     */
    public boolean needUpdate() {
        WeatherRequest request = createLoadRequest();
        WeatherCache weatherCache = WeatherManager.geti().getCache();
        return weatherCache.needUpdate(request.locationId, request.requestId, request.getProviderId());
    }

    /**
     * Returns null when there is no server. When a forecast task is already running for the
     * resolved id, that task is returned as is, so forceServerRequest only affects a newly created
     * task. A forced request skips both the local cache and the server cache.
     */
    @UiThread
    @Nullable
    public WeatherTask 
      reload(boolean forceServerRequest)
    {
        if(YoServer.geti() == null)
        {
            return null;
        }
        WeatherRequest request = createLoadRequest();
        request.ignoreLocalCache = forceServerRequest;
        request.ignoreServerCache = forceServerRequest;
        
        WeatherManager weatherManager = WeatherManager.geti();
        WeatherTask weatherTask = weatherManager.findWeatherTask(getResolvedId(), "forecast");
        if (weatherTask != null)
        {
          return weatherTask;
        }
        
        weatherTask = new WeatherTask(request);
        weatherTask.start();
        return weatherTask;
    }

    /**
     * Builds the request from the location id rather than the resolved id and attaches the
     * location's clientItem.
     */
    public WeatherRequest createLoadRequest() {
        String locationId = this.myLocation.getId();
        WeatherRequest result = this.myLocation.getManager().createWeatherRequest(locationId, "forecast");
        result.clientItem = this.myLocation.clientItem;
        return result;
    }

    /**
     * Clears the expired flag and stops the timer, then rearms it from the forecast's update time.
     * With no update time, or one in the future, the forecast stays unexpired and no timer runs.
     */
    private void updateExpired() {
        setExpired(false);
        myExpirationTimer.stop();
        Date updateTime = getUpdateTime();
        if (updateTime == null) return;
        long ageSec = (long)((TimeUtils.getNow().getTime() - updateTime.getTime()) / 1000.0f);
        if ((ageSec < 0)) {
            return;
        }
        
        // Example: updated 10 hours ago gives ageSec 36000, so this is 1000 * (50400 - 36000) =
        // 14,400,000 ms. The timer then fires after 14,401,000 ms. At an age over 14 hours the
        // value is negative and the forecast is marked expired at once.
        long expirationPeriodMs = (1000 * (EXPIRATION_AGE_SEC - ageSec));
        if (expirationPeriodMs < 0) {
            setExpired(true);
            return;
        }
        long delayMs = expirationPeriodMs + 1000;
        myExpirationTimer.setDelay(delayMs);
        myExpirationTimer.setRepeatCount(1);
        myExpirationTimer.start();
    }
    
    /**
     * onChange is dispatched only when the flag actually changes.
     */
    public void setExpired(boolean value) {
        if (myIsExpired == value) return;
        myIsExpired = value;
        DataEvent event = new DataEvent("change", new Object());
        onChange.dispatch(event);
    }
    
    public boolean isExpired() {
        return myIsExpired;
    }

    /**
     * Reads the cached weather on the main thread and fires "change" event when ready.
     */
    private void update() {
       final String resolvedId = getResolvedId();
       RsSystem.getInstance().mainThread.post(new Runnable() {

            @Override
            public void run() {
                if (myLocation == null) return; 
                mainUpdate(resolvedId);
            }
        });
    }

    /**
     * Geo-locations take a suitable cached forecast found by the manager, which may belong to
     * another location. Other locations request the entity for the given resolved id. Either way
     * the callback may run later.
     */
    @MainThread
    private void mainUpdate(final String resolvedId) {
        WeatherCacheEntity.Callback callback = new WeatherCacheEntity.Callback() {

            @Override
            public void run(WeatherCacheEntity entity) {
                // Only logs the substitution; the entity from another location is still used.
                if (entity != null && !RsUtil.equal(entity.getLocationId(), resolvedId)) {
                    String prevId = entity.getLocationId();
                    Logger.log("Forecast weather substituted with previous location weather, prev=" + LocationInfoCollection.geti().get(prevId).getName() + " (" + entity.getLocationId() + ")");
                }
                
                if (myLocation == null) return;
                updateOnCacheEntityReady(entity);
            }
            
        };
        
        LocationManager manager = myLocation.getManager();
        if (myLocation.isGeoLocation()) {
            manager.findGoodGeoLocationCacheWeatherEntity(true, "forecast", callback);
        } else {
            manager.requestCacheWeatherEntity(true, resolvedId, "forecast", callback);
        }
    }
    
    /**
     * Can be delayed to get weather entity from cache database. In this case the entity might be null.
     */
    @MainThread
    private void updateOnCacheEntityReady(WeatherCacheEntity entity) {
        if (myDebugJson != null) {
            entity = new WeatherCacheEntity("debug", "debug", "debug");
            entity.setWeatherResponse(WeatherResponse.weatherResponseFromString(myDebugJson.toString()));
        }
        final WeatherCacheEntity glEntity = entity != null ? (WeatherCacheEntity)entity.clone() : null;
        myThreadController.post(new Runnable() {

            @Override
            public void run() {
                // dispose() may have released the location before this ran
                if (myLocation == null || myLocation.isDisposed()) return;
                glUpdateOnCacheEntityReady(glEntity);
            }
        });
    }
    
    /**
     * Every derived field is reset first, so a null entity, or one without a forecast, leaves no
     * points, no range and no grid. have() is then false and lookups return null or -1, yet
     * onChange is still dispatched.
     */
    private void glUpdateOnCacheEntityReady(WeatherCacheEntity entity) {
        myData = null;
        this.error = null;
        myHourGrid = null;
        myTimeRange = null;
        myFinishTime = null;
        forecastPoints = new ArrayList<WeatherPoint>();
        myForecastPointCacheTail = 0;
        if (entity != null) {
            System.currentTimeMillis();
            readForecastNode(entity);
            buildHourGrid();
            updateExpired();
        }

        DataEvent event = new DataEvent("change", new Object());
        onChange.dispatch(event);
    }

    /**
     * An error from the entity is kept even if a response is present. A missing response or
     * forecast returns before any provider id, link, update time or points are read.
     */
    private void readForecastNode(WeatherCacheEntity entity) {
        // read errors
        RsError error = entity.getError();
        if (error != null) {
            this.error = error;
        }
        
        WeatherResponse response = entity.getWeatherResponse();
        if (response == null) return;
        
        Forecast forecast = response.forecast;
        if (forecast == null) return;
        
        myLastResponseProviderId = forecast.providerId;
        myWeatherLink = forecast.link;
        myUserPageUrl = forecast.link.getUrl();
        myUpdateTime = forecast.updateTime.value;
        forecastPoints = forecast.points;
        // An empty point list leaves myTimeRange and myFinishTime null, so index lookups return
        // -1.
        if (forecastPoints.isEmpty()) return;
        // The range is only set when both ends have times.
        WeatherPoint firstPoint = forecastPoints.get(0);
        WeatherPoint lastPoint = forecastPoints.get(forecastPoints.size() - 1);
        if (firstPoint.getStart() == null 
                || lastPoint.getEnd() == null) {
            Logger.warn("ForecastWeather.update(), start or end time is missing");
            return;
        }
        // The range runs from the first point's start to the last point's end. The finish time is
        // set only when this range is set.
        myTimeRange = new TimeRange(TimeUtils.copyDate(firstPoint.getStart()), TimeUtils.copyDate(lastPoint.getEnd()));
        myFinishTime = forecast.finish;
    }
    
    public Object getData() {
        return myData;
    }

    /**
     * forecastPoints is null only after dispose, when this would throw.
     */
    public boolean have() {
        return forecastPoints.size() != 0;
    }
    public Date getUpdateTime() {
        return myUpdateTime;
    }

    /**
     * @return id of the provider resolved for forecast
     */
    public String resolveProviderId() {
        return myLocation.resolveProviderId("forecast");
    }
    
    public String getUserPageUrl() {
        return myUserPageUrl;
    }
    
    public TimeRange getTimeRangeGmt() {
        return myTimeRange;
    }
    
    public Date getFinishTime() {
        return myFinishTime;
    }
    
    private String getResolvedId() {
        return myLocation.getResolvedId();
    }
    
    /**
     * The flag changes at once, but the updater is started or stopped on the main thread. The post
     * is skipped if dispose has already released the updater.
     */
    public void setAutoUpdate(boolean value) {
        if (myIsAutoUpdate == value) return;
        myIsAutoUpdate = value;
        final boolean finalValue = value;
        RsSystem.getInstance().mainThread.post(new Runnable() {

            @Override
            public void run() {
                WeatherUpdater autoUpdater = myAutoUpdater;
                if (autoUpdater == null)  return;
                autoUpdater.run(finalValue);
            }
            
        });
    }
    
    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }
    
    /**
     * A non-null value makes the next cache read use this JSON instead of the cache. Passing null
     * goes back to cached data.
     */
    public void setDebugJson(JSONObject value) {
        myDebugJson = value;
        update();
    }
    
    /**
     * Each point adds one grid entry per hour it spans, holding its own index. Example: points
     * 10:00–13:00 and 13:00–16:00 give [0,0,0,1,1,1], and a lookup at 14:30 reads entry 4, which
     * is point 1. A gap or overlap between points is only logged, so later points sit right after
     * the previous entries, not at their true hour offset.
     */
    private void buildHourGrid() {
        int forecastPointCount = forecastPoints.size();
        if (forecastPointCount == 0) {
            return;
        }
        myHourGrid = new ArrayList<Long>();

        WeatherPoint forecastPoint = forecastPoints.get(0);

        Date from = forecastPoint.getStart();
        long startMinute = TimeUtils.getHourIndex(from);

        // More than 500 points throws instead of building a grid.
        if (forecastPointCount > 500 || forecastPointCount < 0) {
            throw new RuntimeException("forecastPointCount is too big, value=" + forecastPointCount);
        }

        for (int i = 0; i < forecastPointCount; i++) {
            forecastPoint = forecastPoints.get(i);
            from = forecastPoint.getStart();
            if (LibConfig.debug) {
                // Date.getYear() counts from 1900
                if (from.getYear() == 70) {
                    throw new RuntimeException("unexpected year, from=" + from + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName() + ", from text=" + forecastPoint.getStartText());
                }
            }

            Date to = forecastPoint.getEnd();

            // A point that ends before it starts stops the build, so it and all later points
            // cannot be found by time.
            if (from.getTime() > to.getTime()) {
                Logger.warn("forecast interval, from > to");
                break;
            }

            long startValue = TimeUtils.getHourIndex(from);
            long finishValue = TimeUtils.getHourIndex(to);

            long index = startValue - startMinute;

            if (index != myHourGrid.size()) {
                Logger.warn("ForecastWeather.buildHourGrid(), index mismatched, expectedIndex=" + index + ", grid.length=" + myHourGrid.size());
            }
            long nhours = finishValue - startValue;

            // A point spanning more than 100 hours throws in debug builds. In other builds it adds
            // no grid entries, and later points shift toward earlier hours.
            if (nhours > 100) {
                if (LibConfig.debug) {
                    throw new RuntimeException("nhours is too big, value=" + nhours + ", from=" + from + ", from.text=" + forecastPoint.getStartText() + ", parsed=" + TimeUtils.parseDateTime(forecastPoint.getStartText()) + ", to=" + to + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName());
                }
            } else {
                pushPointIndexToHourGrid(nhours, i);
            }
        }
    }

    /**
     * A point spanning zero hours adds nothing and cannot be found by time.
     */
    private void pushPointIndexToHourGrid(long nhours, long i) {
        for (int k = 0; k < nhours; k++) {
            myHourGrid.add(i);
        }
    }

    /**
     * Returns null when no grid was built or the time falls outside it.
     */
    public WeatherPoint findForecastPointForGmt(Date time) {
        if (myHourGrid == null) return null;
        int iForecastPoint = findForecastPointIndexForGmt(time);
        if (iForecastPoint == -1) return null;
        return forecastPoints.get(iForecastPoint);
    }
    
    public WeatherPoint findForecastPointForGmtMs(long ms) {
    	int iForecastPoint = this.findForecastPointIndexForGmtMs(ms);
    	if (iForecastPoint == -1) return null;
    	
    	return this.forecastPoints.get(iForecastPoint);
    }

    private YoNumber myTempYoNumber = new YoNumber();
    
    /**
     * Returns NaN when no point covers the time. Otherwise f is the fraction of the point's
     * interval already past; a point 12:00–15:00 asked at 13:30 gives f = 0.5, which is passed to
     * interpolate with the next point's temperature. The result is held in one shared YoNumber
     * reused on each call.
     */
    public float findTemperatureForGmt(Date time) {
        WeatherPoint forecastPoint = findForecastPointForGmt(time);
        if (forecastPoint == null) return Float.NaN;
        Weather w = forecastPoint.getWeather();
        YoNumber value = myTempYoNumber;
        value.setValue(w.temperature.getValue());
        if (forecastPoint.getNext() != null) {
            float f = (float)(time.getTime() - forecastPoint.getStart().getTime()) / (forecastPoint.getEnd().getTime() - forecastPoint.getStart().getTime());
            value.interpolate(forecastPoint.getNext().getWeather().temperature, f);
        }
        
        return value.value;
    }
    
    public Weather findWeatherForGmt(Date time) {
        WeatherPoint point = findForecastPointForGmt(time);
        if (point == null) return null;
        return point.getWeather();
    }
    
    public int findForecastPointIndexForGmt(Date dateNeedle) {
    	if (dateNeedle == null) return -1;
    	long msNeedle = dateNeedle.getTime();
    	return this.findForecastPointIndexForGmtMs(msNeedle);
    }

    /**
     * The hour offset is floored from the start of the time range. Example: start 06:00 and needle
     * 08:59 give 2.98, so index 2. Offsets before the start or past the last grid entry return -1.
     */
    public int findForecastPointIndexForGmtMs(long msNeedle) {
        if (myTimeRange == null) return -1;
        
        int index = (int)Math.floor((msNeedle - myTimeRange.start.getTime()) / 1000.0f / 60 / 60);
        if (index < 0 || index > myHourGrid.size() - 1) {
            return -1;
        }
        return myHourGrid.get(index).intValue();
    }
    
    public RsError error;
    
    private String myLastResponseProviderId;

    /**
     * Uses the finish time when the forecast has one, else the range end, shifted to the
     * location's time zone. When that local time is 15:00 or earlier, the date moves back a day so
     * a partly covered last day is not counted. Results below one become 0.
     */
    public int findForecastDayCount() {
        TimeRange range = getTimeRangeGmt();
        if (range == null) return 0;
        Date to = getFinishTime();
        if (to == null) {
            to = range.end;
        }

        float timezoneHours = myLocation.getInfo().getTimeZone();
        Date dateTo = TimeUtils.copyDate(to);
        dateTo = TimeUtils.shiftDate(dateTo, timezoneHours);
        
        Date dateToday = createTodayDate();
        if (dateTo.getHours() <= 15) {
            dateTo.setDate(dateTo.getDate() - 1);
        }
        
        long daysBetween = TimeUtils.daysBetween(dateTo, dateToday);
        int result = (int)daysBetween + 1;
        if (result <= 0) return 0;
        return result;
    }

    /**
     * Returns the current time shifted to the location's time zone. When it is more than five days
     * past the shifted forecast start, the forecast start is used instead, unless
     * LibConfig.SKIP_DATE_CHECK is set.
     */
    public Date createTodayDate() {
        float timezoneHours = myLocation.getInfo().getTimeZone();
        Date result = TimeUtils.getNowShifted(timezoneHours);
        ForecastWeather forecastWeather = this.myLocation.weather.forecast;
        if (forecastWeather.getTimeRangeGmt() != null && !LibConfig.SKIP_DATE_CHECK) {
            Date forecastStart = TimeUtils.copyDate(forecastWeather.getTimeRangeGmt().start);
            forecastStart = TimeUtils.shiftDate(forecastStart, timezoneHours);
            long daysTo = TimeUtils.daysBetween(forecastStart, result);
            if (daysTo > 5) {
                // probably Date set wrong
                Logger.info("Date is setWrong on computer probably");
                result = forecastStart;
            }
        }
        return result;
    }

    public boolean isDebugJson() {
        return myDebugJson != null;
    }

    public String getDataProviderId() {
        return myLastResponseProviderId;
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }
    
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < forecastPoints.size(); i++) {
            WeatherPoint point = forecastPoints.get(i);
            builder.append(i);
            builder.append("  ");
            builder.append(point.toStringShallow());
            builder.append("\n\n");
        }
        return builder.toString();
    }

    /**
     * Subscribes to three weather manager signals that dispose() must remove. The expiration timer
     * starts with a 1000 ms delay and one repeat; updateExpired replaces the delay before each
     * start.
     */
    public ForecastWeather(Location location)
    {
      myLocation = location;
      myThreadController = location.getThreadController();
      forecastPoints = new ArrayList<WeatherPoint>();
      myForecastPointCache = new ArrayList<WeatherPoint>();
      myAutoUpdater = new WeatherUpdater(location);
      myAutoUpdater.name = ("forecast/" + myLocation.name);
      myWeatherLink = new WeatherLink();
      WeatherManager weatherManager = WeatherManager.geti();
      weatherManager.onNewTask.add(onLoadTaskLaunch);
      weatherManager.getCache().onWeatherChange.add(onWeatherChange);
      weatherManager.onProviderChange.add(onGlobalProviderChange);
      myExpirationTimer = new Timer(1000L, 1);
      myExpirationTimer.onTick.add(this.tickExpired);
      onChange = new Signal();
      onNewTask = new Signal();
    }
  /**
   * Reset to 0 on every rebuild in glUpdateOnCacheEntityReady.
   */
  public int myForecastPointCacheTail = 0;
  public ArrayList<WeatherPoint> myForecastPointCache;
  
  public EventListener onLocationInfoReady = new EventListener()
  {
    public void onEvent(Event e)
    {}
  };
}
