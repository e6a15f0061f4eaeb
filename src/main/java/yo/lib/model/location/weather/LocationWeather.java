/*
 * Pairs a location's current and forecast weather and merges what they report into two signals.
 * Each child's task launch is wrapped on the location thread and added to one shared composite
 * task, which is announced through onNewTask when it starts. Changes from either child set flags
 * in a lazily created LocationWeatherDelta, which apply() sends through onChange and then clears.
 */
package yo.lib.model.location.weather;

import androidx.annotation.UiThread;

import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends EventDispatcher {
	public Location location;
	public CurrentWeather current;
	public ForecastWeather forecast;
	public Signal onChange;
	public Signal onNewTask;
	
	public LocationWeather(Location location) {
		this.location = location;
		this.current = new CurrentWeather(location);
		this.current.onNewTask.add(onCurrentTaskLaunch);
		this.current.onChange.add(onCurrentChange);
		
		this.forecast = new ForecastWeather(location);
		this.forecast.onNewTask.add(onForecastTaskLaunch);
		this.forecast.onChange.add(onForecastChange);
		
		this.onChange = new Signal();
		this.onNewTask = new Signal();
	}
	
	/**
	 * Removes this object's listeners before disposing each child, so no late child event reaches
	 * this object.
	 */
	public void dispose() {
		this.current.onNewTask.remove(onCurrentTaskLaunch);
		this.current.onChange.remove(onCurrentChange);
		this.current.dispose();
		this.current = null;
		
		this.forecast.onNewTask.remove(onForecastTaskLaunch);
		this.forecast.onChange.remove(onForecastChange);
		this.forecast.dispose();
		this.forecast = null;
	}
	
	/**
	 * Marks the whole delta changed but does not call apply, so nothing is dispatched until a
	 * caller applies it.
	 */
	public void onLocationSwitch() {
		this.current.onLocationChange();
		this.forecast.onLocationChange();
		this.requestDelta().all = true;
	}
	
	public void onLocationInfoChange(LocationInfoDelta delta) {
		// A change that only touches the landscape, without all or server being set, leaves
		// weather untouched.
		if (delta.landscape && !delta.all && !delta.server) return;
		
		this.current.onLocationChange();
		this.forecast.onLocationChange();
		this.requestDelta().all = true;
	}
	
	private EventListener onCurrentTaskLaunch = new EventListener() {
		public void onEvent (rs.lib.event.Event e) {handleWeatherLoadTaskLaunch(((TaskEvent)e).getTask());};
	};
	
	
	/**
	 * Each child change is applied at once, so every child event yields its own change dispatch.
	 */
	private EventListener onCurrentChange = new EventListener() {
		public void onEvent (rs.lib.event.Event e) {
			requestDelta().current = true;
			apply();
		};
	};
	
	private EventListener onForecastTaskLaunch = new EventListener() {
		public void onEvent (rs.lib.event.Event e) {handleWeatherLoadTaskLaunch(((TaskEvent)e).getTask());};
	};
	
	
	private EventListener onForecastChange = new EventListener() {
		public void onEvent (rs.lib.event.Event e) {
			requestDelta().forecast = true;
			apply();
		};
	};
	
	private CompositeTask myWeatherTask = null;
	
	/**
	 * Clearing the task lets the next launch start a fresh composite.
	 */
	private EventListener onWeatherLoadFinish = new EventListener() {
		
		@Override
		public void onEvent(rs.lib.event.Event e) {
			myWeatherTask.onFinishSignal.remove(onWeatherLoadFinish);
			myWeatherTask = null;
		}
	};
	
	/**
	 * While the composite is running, each new task joins it and no new event is sent. Otherwise
	 * the composite is started and announced. If starting it finishes at once, onWeatherLoadFinish
	 * has already cleared it, and nothing is dispatched.
	 */
	private void handleWeatherLoadTaskLaunch(final rs.lib.task.Task task) {
		location.getThreadController().post(new Runnable() {
			
			@Override
			public void run() {
				final ThreadSwitchTask ts = new ThreadSwitchTask(task, "LocationWeather.handleWeatherLoadTaskLaunch(), glTask");
				if (myWeatherTask == null) {
					myWeatherTask = new CompositeTask();
					myWeatherTask.setLabel("Location Weather load");
					myWeatherTask.setName(myWeatherTask.getLabel());
					
					myWeatherTask.onFinishSignal.add(onWeatherLoadFinish);
				}
				
				myWeatherTask.add(ts, true, null);
				
				if (myWeatherTask.isRunning()) return;
				myWeatherTask.start();
				
				if (myWeatherTask == null) return;
				
				TaskEvent event = new TaskEvent(myWeatherTask);
				onNewTask.dispatch(event);
			}
		});
	}
	
	@UiThread
	public void reload(boolean forceServerRequest) {
		this.current.reload(forceServerRequest);
		this.forecast.reload(forceServerRequest);
	}
	
	/**
	 * ===============================================================================================
	 * CHANGE
	 * ===============================================================================================
	 */
	private LocationWeatherDelta myDelta = null;
	
	public LocationWeatherDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationWeatherDelta();
		return myDelta;
	}
	
	/**
	 * The delta is cleared before dispatch, so listeners that call requestDelta start a new delta
	 * rather than changing the one being sent.
	 */
	public void apply() {
		if (myDelta == null) return;
		
		rs.lib.event.DataEvent event = new rs.lib.event.DataEvent("change", myDelta);
		myDelta = null;
		onChange.dispatch(event);
	}
	
	/**
	 * Probably we need return NULL if last delta was applied
	 */
	public LocationWeatherDelta getDelta() {
		return myDelta;
	}

	public CompositeTask getWeatherTask() {
		return myWeatherTask;
	}
}
