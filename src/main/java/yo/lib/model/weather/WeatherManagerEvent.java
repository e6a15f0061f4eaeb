/*
 * Event with a type string plus an optional location id, request id and task; once a task is set,
 * the location and request ids are read from the task's request and override values set directly.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

public class WeatherManagerEvent extends Event {

	public static String WEATHER_RECEIVED = "weatherReceived";
	public static String PROVIDER_CHANGE = "providerChange";

	private String myLocationId;
	private String myRequestId;
	private WeatherTask myTask;
	
	public WeatherManagerEvent(String type) {
		super(type);
	}

	public void setLocationId(String value) {
		myLocationId = value;
	}
	
	public String getLocationId() {
		if (myTask != null) {
			return myTask.getRequest().locationId;
		}
		return myLocationId;
	}
	public void setRequestId(String value) {
		myRequestId = value;
	}

	public String getRequestId() {
		if (myTask != null) {
			return myTask.getRequest().requestId;
		}
		return myRequestId;
	}
	
	public void setTask(WeatherTask value) {
		myTask = value;
	}

}
