/*
 * The caller constructs the builder with a config and two intent factories, sets the width,
 * padding, forecast switch and item count, then calls createRemoteViews(). That call fills both
 * rows with the same cell count from findCellCount(). Times are "local" dates, that is UTC millis
 * shifted by the location's time zone in hours, and toGmt() shifts them back before the forecast
 * is asked. Time cells step three hours from the start of the current local hour, and day cells
 * step one day from local midnight. Cell 0 of each row shows the current weather.
 */
package yo.host.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitManager;
import rs.lib.util.StringUtil;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.views.RemoteViewsUtils;

/**
 * Builds the forecast strip of the expanded notification: a row of hours of today (when the
 * hourly forecast is enabled and the config shows time cells) and a row of days, the first one
 * being "now". Each cell opens what its intent factory gives.
 */
public class ForecastNotificationBuilder {
	/**
	 * The text colour of the strip on the system's notification background (RGB).
	 */
	public static int DEFAULT_TEXT_COLOR = 0x757575;
	/**
	 * The app's colour, the default background of forecast cells (RGB).
	 */
	public static int color = 0x117eb1;
	private static final long HOUR_MS = 3600000L;
	private static final int HOURS_PER_TIME_CELL = 3;

	private final Context myContext;
	private final Location myLocation;
	private final ForecastWeather myForecast;
	private final ForecastNotificationConfig myConfig;
	private final ForecastIntentFactory myForecastIntentFactory;
	private final LocationIntentFactory myLocationIntentFactory;
	private boolean myIsForecastEnabled;
	/**
	 * Stays -1 until setWidth(), and then findCellCount() does not limit the count by width.
	 */
	private int myWidth = -1;
	private int myPadding;
	private int myItemCount = -1;

	public ForecastNotificationBuilder(Context context, Location location, ForecastWeather forecast, ForecastNotificationConfig config,
			ForecastIntentFactory forecastIntentFactory, LocationIntentFactory locationIntentFactory) {
		myContext = context;
		myLocation = location;
		myForecast = forecast;
		myConfig = config;
		myForecastIntentFactory = forecastIntentFactory;
		myLocationIntentFactory = locationIntentFactory;
	}

	/**
	 * The hourly forecast (time cells) is shown.
	 */
	public void setForecastEnabled(boolean value) {
		myIsForecastEnabled = value;
	}

	/**
	 * The width of the strip in pixels.
	 */
	public void setWidth(int px) {
		myWidth = px;
	}

	/**
	 * The padding at each side of the strip in dp.
	 */
	public void setPadding(int dp) {
		myPadding = dp;
	}

	/**
	 * The most day cells to show (the forecast's days); -1 for as many as fit.
	 */
	public void setItemCount(int count) {
		myItemCount = count;
	}

	/**
	 * The live cell takes liveCellWidth and each further cell takes cellWidth, hence the +1.
	 * Example: 720 px wide, 16 dp padding at density 3 (48 px), liveCellWidth 200 and cellWidth
	 * 150 give (720 - 96 - 200) / 150 + 1 = 3. With visibleItemCount 6 and item count 2, the
	 * result is 2. A negative quotient still ends at 1.
	 */
	private int findCellCount() {
		int n = myConfig.visibleItemCount;
		if (myWidth > 0 && myConfig.cellWidth > 0) {
			int padding = Math.round(myPadding * myContext.getResources().getDisplayMetrics().density);
			n = Math.min(n, (myWidth - 2 * padding - myConfig.liveCellWidth) / myConfig.cellWidth + 1);
		}
		if (myItemCount != -1) n = Math.min(n, myItemCount);
		return Math.max(n, 1);
	}

	public RemoteViews createRemoteViews() {
		RemoteViews root = new RemoteViews(myContext.getPackageName(), myConfig.layoutId);
		RemoteViewsUtils.setBackgroundColor(root, R.id.forecast_notification, myConfig.backgroundColor);
		LocationInfo info = myLocation.getInfo();
		// When info is null the header stays visible but gets no text.
		root.setViewVisibility(R.id.header, myConfig.showHeader ? View.VISIBLE : View.GONE);
		if (myConfig.showHeader && info != null) {
			root.setTextViewText(R.id.header, info.formatTitle());
			root.setTextColor(R.id.header, myConfig.textColor);
		}
		int n = findCellCount();
		// With no LocationInfo the zone falls back to 0, and neither row gets cells.
		float timeZone = info != null ? info.getTimeZone() : 0;
		Date localNow = TimeUtils.getNowShifted(timeZone);
		boolean timeCells = myConfig.showTimeCells && myIsForecastEnabled && info != null;
		// The rows are cleared first, so only the cells made here show.
		root.removeAllViews(R.id.time_cells);
		root.setViewVisibility(R.id.time_cells, timeCells ? View.VISIBLE : View.GONE);
		if (timeCells) {
			// Truncates to the hour: a local 14:37 gives cells at 14:00 (shown as "Now"), 17:00,
			// 20:00 and so on.
			long hourStart = localNow.getTime() - localNow.getTime() % HOUR_MS;
			for (int i = 0; i < n; i++) {
				Date local = new Date(hourStart + i * HOURS_PER_TIME_CELL * HOUR_MS);
				root.addView(R.id.time_cells, createTimeCell(i, local, timeZone, info));
			}
		}
		root.removeAllViews(R.id.day_cells);
		if (info != null) {
			// Day cell i starts i times 24 hours after local midnight.
			long dayStart = TimeUtils.getDayStartMillis(localNow);
			for (int i = 0; i < n; i++) {
				Date localDay = new Date(dayStart + i * 24 * HOUR_MS);
				root.addView(R.id.day_cells, createDayCell(i, localDay, timeZone, info));
			}
		}
		return root;
	}

	private RemoteViews createTimeCell(int i, Date local, float timeZone, LocationInfo info) {
		RemoteViews cell = new RemoteViews(myContext.getPackageName(), myConfig.timeCellLayoutId);
		String time = i == 0 ? RsLocale.get("Now") : TimeUtils.padTwoDigits(local.getHours()) + ":00";
		// Cell 0 shows the current observed temperature, and the others the forecast at the cell's
		// GMT instant.
		float temperature = i == 0 ? currentTemperature() : myForecast.findTemperatureForGmt(toGmt(local, timeZone));
		cell.setTextViewText(R.id.cell_time, time);
		cell.setTextColor(R.id.cell_time, i == 0 ? myConfig.accentColor : myConfig.secondaryTextColor);
		cell.setTextViewText(R.id.cell_temperature, formatTemperature(temperature));
		cell.setTextColor(R.id.cell_temperature, myConfig.textColor);
		applyDivider(cell, i);
		// Cell 0 passes no date, so its intent opens the live moment.
		PendingIntent intent = myLocationIntentFactory.createLocationIntent(i, i == 0, info, i == 0 ? null : local);
		cell.setOnClickPendingIntent(R.id.forecast_cell, intent);
		return cell;
	}

	private RemoteViews createDayCell(int i, Date localDay, float timeZone, LocationInfo info) {
		boolean now = i == 0;
		RemoteViews cell = new RemoteViews(myContext.getPackageName(), now ? myConfig.liveDayCellLayoutId : myConfig.dayCellLayoutId);
		// The cell's weekday index picks the name from the weekday names list.
		String name = now ? RsLocale.get("Now") : DateNames.getWeekdayNames().get(localDay.getDay());
		cell.setTextViewText(R.id.cell_day_name, name);
		cell.setTextColor(R.id.cell_day_name, now ? myConfig.accentColor : myConfig.secondaryTextColor);
		Weather weather;
		String temperatureText;
		if (now) {
			weather = myLocation.weather.current.weather;
			temperatureText = formatTemperature(currentTemperature());
		} else {
			// The forecast is read at 13:00 local time. With zone +2, local midnight + 13 h =
			// 13:00 local, which is 11:00 GMT.
			Date noon = toGmt(new Date(localDay.getTime() + 13 * HOUR_MS), timeZone);
			weather = myForecast.findWeatherForGmt(noon);
			temperatureText = formatDayRange(toGmt(localDay, timeZone));
		}
		cell.setTextViewText(R.id.cell_temperature, temperatureText);
		cell.setTextColor(R.id.cell_temperature, myConfig.textColor);
		// Only the "now" cell can get a night icon; forecast days always use the day variant.
		int iconId = weather == null ? WeatherIcon.UNSUPPORTED : getIconPicker().pickForDayTime(weather, now && myLocation.isNightAtGmt(TimeUtils.getNow()));
		// getIdentifier gives 0 for a missing drawable. The icon is then made INVISIBLE, so the
		// cell keeps its layout.
		int resId = iconId == WeatherIcon.UNSUPPORTED ? 0 : myContext.getResources().getIdentifier(iconName(iconId), "drawable", myContext.getPackageName());
		cell.setViewVisibility(R.id.cell_icon, resId != 0 ? View.VISIBLE : View.INVISIBLE);
		if (resId != 0) cell.setImageViewResource(R.id.cell_icon, resId);
		applyDivider(cell, i);
		cell.setOnClickPendingIntent(R.id.forecast_cell, myForecastIntentFactory.createForecastIntent(i, now, info, localDay));
		return cell;
	}

	private static WeatherIconPicker getIconPicker() {
		return Host.getInstance().getModel().getWeatherIconPicker();
	}

	private String iconName(int iconId) {
		// Only "colorBright" selects the bright set; any other style value uses "color".
		String style = "colorBright".equals(myConfig.iconStyle) ? "color_bright" : "color";
		return "weather_icons_" + style + "_large_" + StringUtil.formatNumber(iconId);
	}

	private void applyDivider(RemoteViews cell, int i) {
		// Dividers go before every cell but the first.
		boolean visible = myConfig.showDividers && i > 0;
		cell.setViewVisibility(R.id.divider, visible ? View.VISIBLE : View.GONE);
		if (visible) RemoteViewsUtils.setBackgroundColor(cell, R.id.divider, myConfig.dividerColor);
	}

	private float currentTemperature() {
		Weather weather = myLocation.weather.current.weather;
		// No data or expired data gives NaN, which formatTemperature shows as empty text.
		if (!weather.have || weather.isExpired()) return Float.NaN;
		return weather.temperature.getValue();
	}

	private static Date toGmt(Date local, float timeZone) {
		// Fractional zones are kept: 5.5 shifts the time by 5.5 × 3600000 = 19800000 ms.
		return new Date(local.getTime() - (long) (timeZone * HOUR_MS));
	}

	/**
	 * "max° / min°" of the forecast points of the day that starts at the GMT time.
	 */
	private String formatDayRange(Date gmtDayStart) {
		float max = Float.NaN;
		float min = Float.NaN;
		if (myForecast.forecastPoints != null) {
			long start = gmtDayStart.getTime();
			long end = start + 24 * HOUR_MS;
			for (WeatherPoint point : myForecast.forecastPoints) {
				long t = point.getStart().getTime();
				// The window is half-open, [start, start + 24 h), so a point at the next midnight
				// belongs to the next day.
				if (t < start || t >= end) continue;
				float value = point.getWeather().temperature.getValue();
				if (Float.isNaN(value)) continue;
				if (Float.isNaN(max) || value > max) max = value;
				if (Float.isNaN(min) || value < min) min = value;
			}
		}
		// Empty when no point in the day has a temperature.
		if (Float.isNaN(max)) return "";
		return formatTemperature(max) + " / " + formatTemperature(min);
	}

	private static String formatTemperature(float value) {
		if (Float.isNaN(value)) return "";
		UnitManager units = UnitManager.getInstance();
		String label = units.formatValue("temperature", value, false);
		// The degree sign is added only when the unit system's label lacks one.
		if (!units.getUnitSystem().hasDegreeSign()) label += "°";
		return label;
	}
}
