package yo.lib.model.location.weather;

/**
 * What changed in a LocationWeather since its last apply().
 */
public class LocationWeatherDelta {
	/**
	 * Set when the whole weather is to be taken as changed.
	 */
	public boolean all;
	public boolean current;
	public boolean forecast;
}
