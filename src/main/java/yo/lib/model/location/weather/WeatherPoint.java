package yo.lib.model.location.weather;

import java.util.Date;

import yo.lib.model.weather.model.Weather;

/**
 * One forecast interval, from start to end (GMT), with its weather and the interval after it.
 */
public class WeatherPoint {
	/**
	 * This one Weather object is kept for the life of the point; the setters change only the
	 * interval.
	 */
	private final Weather myWeather = new Weather("forecast");
	private String myStartText;
	private Date myStart;
	private Date myEnd;
	/**
	 * Null for the last interval; the next links chain the forecast.
	 */
	private WeatherPoint myNext;

	public Weather getWeather() {
		return myWeather;
	}

	public String getStartText() {
		return myStartText;
	}

	public void setStartText(String value) {
		myStartText = value;
	}

	public Date getStart() {
		return myStart;
	}

	public void setStart(Date value) {
		myStart = value;
	}

	public Date getEnd() {
		return myEnd;
	}

	public void setEnd(Date value) {
		myEnd = value;
	}

	public WeatherPoint getNext() {
		return myNext;
	}

	public void setNext(WeatherPoint value) {
		myNext = value;
	}

	/**
	 * The interval and its weather, without the following intervals.
	 */
	public String toStringShallow() {
		// Does not follow myNext, so the text stays one interval long. The Date text uses the
		// default time zone.
		return myStart + " - " + myEnd + ", " + myWeather;
	}
}
