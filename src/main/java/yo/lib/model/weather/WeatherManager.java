/*
 * Keeps one shared weather manager for the process: it tracks which weather tasks are running,
 * owns the shared weather cache and stores the chosen provider ids for current and forecast
 * requests. A WeatherTask registers itself through handleWeatherTaskLaunch and leaves through
 * handleWeatherTaskFinish. In between, findWeatherTask lets a new task spot an identical running
 * task and follow it instead of loading again. The provider setters change their field under the
 * instance lock and fire onProviderChange after releasing it, but only when the value really
 * changes. A null provider id means "use the default", and the resolve methods put the default in
 * its place.
 */
package yo.lib.model.weather;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.RsUtil;

import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager extends EventDispatcher {
	private static final String LOG_TAG = WeatherManager.class.getSimpleName();
	/**
	 * Used in place of a null current or forecast provider id by the resolve methods and the name
	 * helpers below.
	 */
	public static final String CURRENT_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METAR;
	public static final String FORECAST_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METNO;
	/**
	 * Provider ids offered for current conditions; the debug list holds the same six ids in a
	 * different order, while both forecast lists hold the same three ids.
	 */
	public static final String[] DEBUG_CURRENT_PROVIDERS = {WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA_NOWCASTING, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_WUNDERGROUND, WeatherRequest.PROVIDER_OWM};
	public static final String[] CURRENT_PROVIDERS = {WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_FORECA_NOWCASTING, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_WUNDERGROUND, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String[] DEBUG_FORECAST_PROVIDERS = {WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String[] FORECAST_PROVIDERS = {WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	private static WeatherManager ourInstance;
	/**
	 * Tasks launched through handleWeatherTaskLaunch that have not yet finished, in launch order;
	 * reads and writes happen while holding this instance's lock.
	 */
	private List<WeatherTask> myTaskPool;
	public Signal onNewTask;
	public Signal onWeatherTaskFinish;
	public Signal onProviderChange;
	private WeatherCache myCache;
	public boolean desktopEdition = false;
	/**
	 * Null means no explicit choice; resolveCurrentProviderId and resolveProviderId return
	 * CURRENT_PROVIDER_DEFAULT for it.
	 */
	private String myCurrentProviderId;
	private String myForecastProviderId;

	
	/**
	 * Unlike the other two ids, this one starts non-null and has no resolve method.
	 */
	private String myUsaForecastProviderId = WeatherRequest.PROVIDER_NWS;
	private static HashMap<String, String> ourProviderIdToName;
	
	private static HashMap<String, String> ourProviderIdToShortName;

	/**
	 * A null id gives the default provider's name, so "metar" is never needed by callers to show
	 * the default.
	 */
	public static String getCurrentProviderName(String providerId)
	{
		if (providerId == null) return getProviderName(CURRENT_PROVIDER_DEFAULT);
		return getProviderName(providerId);
	}
	
	public static String getForecastProviderName(String providerId)
	{
		if (providerId == null) return getProviderName(FORECAST_PROVIDER_DEFAULT);
		return getProviderName(providerId);
	}

	/**
	 * Only the exact string "current" picks the current default; any other value, including
	 * "forecast", gives the forecast default, and requestId must not be null because equals is
	 * called on it.
	 */
	public String getDefaultProviderId(String requestId)
	{
		return requestId.equals("current") ? CURRENT_PROVIDER_DEFAULT : FORECAST_PROVIDER_DEFAULT;
	}
	
	/**
	 * Short names exist only for the OWM and NWS ids; any other id falls back to getProviderName,
	 * e.g. "yrno" gives "met.no", and an unknown id gives null.
	 */
	public static String getShortProviderName(String providerId)
	{
		if (ourProviderIdToShortName == null) {
			ourProviderIdToShortName = new HashMap<String, String>();
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_OWM, "OWM");
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_NWS, "NWS");
		}
		String name = ourProviderIdToShortName.get(providerId);
		if(name == null) {
			name = getProviderName(providerId);
		}
		return name;
	}
	
	public static String getProviderName(String providerId)
	{
		// The empty string is answered with a localized label before the map is built or
		// consulted; null and unknown ids return null from the map lookup.
		if ("".equals(providerId)) return RsLocale.get("Default");
		
		if (ourProviderIdToName == null) {
			ourProviderIdToName = new HashMap<String, String>();
			ourProviderIdToName.put(WeatherRequest.PROVIDER_METAR, "METAR");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_METNO, "met.no");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_OWM, "Open Weather Map");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_NWS, "National Weather Service");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_WUNDERGROUND, "Weather Underground");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA, "Foreca");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA_NOWCASTING, "Nowcasting");
		}
		return ourProviderIdToName.get(providerId);
	}

	
	/**
	 * Synchronized so that two threads making the first call still create only one instance.
	 */
	public static synchronized WeatherManager geti()
	{
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
		}
		return ourInstance;
	}
	
	private WeatherManager()
	{
		// Stops a second instance from being built once geti has created one.
		if (ourInstance != null) {
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		}
		myTaskPool = new ArrayList<WeatherTask>();
		myCache = new WeatherCache();

		onNewTask = new Signal();
		onProviderChange = new Signal();
		onWeatherTaskFinish = new Signal();
	}
	
	/**
	 * The task is added under the lock, but onNewTask fires after the lock is released, so
	 * listeners run without holding the manager.
	 */
	public void handleWeatherTaskLaunch(WeatherTask task)
	{
		synchronized(this) {
			myTaskPool.add(task);
		}
		TaskEvent event = new TaskEvent(task);
		onNewTask.dispatch(event);
	}
	
	/**
	 * Expected on the main thread, but only logs a warning otherwise. The task leaves the pool in
	 * every case; cancelled tasks stop here without reaching onWeatherTaskFinish, while tasks with
	 * an error are logged and still dispatched.
	 */
	public void handleWeatherTaskFinish(TaskEvent e)
	{
		WeatherTask task = (WeatherTask)e.getTask();
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Logger.warn(LOG_TAG + ".onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread());
		}

		synchronized(this) {
			int index = myTaskPool.indexOf(task);
			if (index != -1) {
				myTaskPool.remove(index);
			}
			else {
				Logger.error(LOG_TAG + ".onWeatherTaskFinish(), index not found");
			}
			if (task.isCancelled()) return;
			if (task.getError() != null) {
				Logger.error(LOG_TAG + ".onWeatherTaskFinish(), error...\n" + task.getError());
			}
		}
		
		onWeatherTaskFinish.dispatch(e);
	}
	
	/**
	 * A null providerId matches a task for any provider.
	 */
	public WeatherTask findWeatherTask(String locationId, String requestId)
	{
		return findWeatherTask(locationId, requestId, null);
	}
	
	/**
	 * Returns the first match in launch order. Example: with a pooled task for "A"/"current" on
	 * "metar", asking for provider "owm" skips it and returns null, while asking with null returns
	 * it. Throws if a pooled task has no request or no location id.
	 */
	public synchronized WeatherTask findWeatherTask(String locationId, String requestId, String providerId)
	{
		WeatherTask result = null;
		for (Task task : myTaskPool) {
			WeatherRequest request = ((WeatherTask)task).getRequest();
			if (request == null) throw new RuntimeException("request is null, task=" + task);
			if (request.locationId == null) throw new RuntimeException("request is null, task=" + task + ", request=" + request);
			if (request.locationId.equals(locationId) && request.requestId.equals(requestId)) {
				// in case providerId given we need to match for providerId. However providerId can be null
				if (providerId != null && !providerId.equals(request.getProviderId())) continue;

				result = (WeatherTask)task;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * True while any task for this location and request kind is pooled, whatever its provider.
	 */
	public boolean isLoading(String locationId, String requestId)
	{
		WeatherTask task = findWeatherTask(locationId, requestId);
		return task != null;
	}
	
	public synchronized WeatherCache getCache()
	{
		return myCache;
	}

	/**
	 * No event fires when the value equals the stored one; setting null returns to the default
	 * provider.
	 */
	public void setCurrentProviderId(String value) {
		synchronized (this) {
			if (RsUtil.equal(myCurrentProviderId, value)) return;
			myCurrentProviderId = value;
		}
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}

	/**
	 * NULL can be valid value
	 */
	public synchronized String getCurrentProviderId()
	{
		return myCurrentProviderId;
	}

	/**
	 * resolves the providerId in case it is null
	 */
	public synchronized String resolveCurrentProviderId()
	{
		return myCurrentProviderId != null ? myCurrentProviderId : CURRENT_PROVIDER_DEFAULT;
	}

	public void setForecastProviderId(String value)
	{
		synchronized(this) {
			if (RsUtil.equal(myForecastProviderId, value)) return;
			myForecastProviderId = value;
		}
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}
	
	/**
	 * Returns the stored value, which may be null, for "current" or "forecast", and null for any
	 * other request kind. resolveProviderId differs only in putting in the default for a null
	 * stored value.
	 */
	public synchronized String getProviderId(String requestId)
	{
		if (RsUtil.equal(requestId, WeatherRequest.CURRENT)) return getCurrentProviderId();
		if (RsUtil.equal(requestId, WeatherRequest.FORECAST)) return getForecastProviderId();
		return null;
	}

	public synchronized String resolveProviderId(String requestId)
	{
		if (RsUtil.equal(requestId, WeatherRequest.CURRENT)) return resolveCurrentProviderId();
		if (RsUtil.equal(requestId, WeatherRequest.FORECAST)) return resolveForecastProviderId();
		return null;
	}
	
	/**
	 * NULL can be valid value
	 */
	public synchronized String getForecastProviderId()
	{
		return myForecastProviderId;
	}

	/**
	 * resolves the providerId in case it is null
	 */
	public synchronized String resolveForecastProviderId()
	{
		return myForecastProviderId != null ? myForecastProviderId : FORECAST_PROVIDER_DEFAULT;
	}
	
	/**
	 * All three setters dispatch the same PROVIDER_CHANGE type, so a listener cannot tell from the
	 * event which id changed.
	 */
	public void setUsaForecastProviderId(String value)
	{
		synchronized(this) {
			if (RsUtil.equal(myUsaForecastProviderId, value)) return;
			myUsaForecastProviderId = value;
		}
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}

	public synchronized String getUsaForecastProviderId()
	{
		return myUsaForecastProviderId;
	}
	
	/**
	 * An empty or absent string is stored as null, meaning the default; this sets the fields
	 * directly, without the lock, without firing onProviderChange, and leaves the US forecast id
	 * untouched.
	 */
	public void readJson(JSONObject j)
	{
		String s = JsonUtil.getString(j, "currentProviderId");
		myCurrentProviderId = "".equals(s) ? null : s;
		s = JsonUtil.getString(j, "forecastProviderId");
		myForecastProviderId = "".equals(s) ? null : s;
	}

}
