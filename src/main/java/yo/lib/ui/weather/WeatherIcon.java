package yo.lib.ui.weather;

/**
 * The weather icons: the offset of each in an icon set, whose drawables lie in this order from
 * the set's base id (yo.widget.WeatherIconUtils): ten icons, offsets 0 to 9.
 */
public class WeatherIcon {
	/**
	 * -1 lies outside 0 to 9; check for it before adding to a base id.
	 */
	public static final int UNSUPPORTED = -1;
	public static final int CLEAR_DAY = 0;
	public static final int CLEAR_NIGHT = 1;
	public static final int FAIR_DAY = 2;
	public static final int FAIR_NIGHT = 3;
	public static final int PARTLY_CLOUDY_DAY = 4;
	public static final int PARTLY_CLOUDY_NIGHT = 5;
	public static final int MOSTLY_CLOUDY = 6;
	public static final int OVERCAST = 7;
	public static final int RAIN = 8;
	public static final int SNOW = 9;
}
