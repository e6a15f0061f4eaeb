/*
 * Fills a ClockSmallWidget with the clock, date, location name, temperature, weather icon, wind
 * and click targets of one location's moment model. setSize must run before buildRemoteViews,
 * because it chooses between the big and the small layout. setForecastData must also run first,
 * since buildRemoteViews reads it without a null check. Before JELLY_BEAN_MR1 the time and date
 * are written as fixed text. On newer devices the view gets a time zone and a pattern to format
 * with.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;
import java.util.Locale;

import rs.lib.RsSystem;
import rs.lib.event.Signal;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitNames;
import rs.lib.util.IntentUtil;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.PendingIntentProvider;
import yo.widget.WeatherIconUtils;
import yo.widget.WidgetController;
import yo.widget.clock.views.ClockSmallWidget;
import yo.widget.forecast.view.ForecastItemBase;
import yo.widget.forecast.view.ForecastStyle;
import yo.widget.forecast.view.style.CellStyle;

public class ClockWidgetContent {

	public Signal updated = new Signal();
	private final Moment moment;
	private final MomentModel momentModel;
	private final Location location;
	private Context context = RsSystem.getInstance().getContext();
	/**
	 * Decides once, for this instance, between the fixed-text clock and the zone-plus-pattern
	 * clock.
	 */
	private boolean legacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
	private boolean useBigLayout;
	private int layoutHeight;
	private int widgetWidth;
	private ForecastStyle forecastData;
	private boolean calendarEnabled;
	private boolean compact;
	public int backgroundResId = 0;
	private PendingIntentProvider configIntentProvider;
	private PendingIntentProvider refreshIntentProvider;
	public CellStyle.Appearance backgroundStyle;
	private ClockTimer legacyRenderer;
	private ClockTicker legacyTicker;

	public ClockWidgetContent(MomentModel momentModel) {
		this.momentModel = momentModel;
		this.moment = momentModel.moment;
		
		this.location = momentModel.location;
		// The legacy renderer and ticker are created only on the old API, and stay null otherwise.
		if (legacyApi) {
			legacyRenderer = new ClockTimer();
			legacyTicker = new ClockTicker();
		}
	}

	public void setSize(int w, int h, boolean portrait) {
		// Stored first, because fitsBigLayout reads widgetWidth.
		widgetWidth = w;
		useBigLayout = fitsBigLayout(h);
		// The big layout takes its height from the dimension. Otherwise the layout height is 32.
		layoutHeight = useBigLayout ? getMinBigHeight() : 32;
	}

	private boolean fitsBigLayout(int h) {
		// The big layout needs at least JELLY_BEAN, a height in dip of at least the min big height
		// and a width of at least 300 dip. For example, a 280 dip wide widget always gets the
		// small layout.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && LayoutUtils.convertPixelsToDip(context, h) >= getMinBigHeight() && LayoutUtils.convertPixelsToDip(context, widgetWidth) >= 300;
	}
	
	public int getMinBigHeight() {
		return LayoutUtils.getDimen(context, R.dimen.small_clock_widget_min_big_height);
	}

	/**
	 Builds the small clock widget views, or returns null when the location info is missing.
	 */
	public ForecastItemBase buildRemoteViews() {
		ClockSmallWidget result = new ClockSmallWidget();
		result.setLayoutResId(useBigLayout ? R.layout.clock_small_widget_layout_58 : R.layout.clock_small_widget_layout);
		int defaultBackgroundResId = forecastData.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
		// A positive backgroundResId set by the builder takes precedence over the style's rounded
		// or square default.
		result.backgroundResId = backgroundResId > 0 ? backgroundResId : defaultBackgroundResId;
		String resolvedId = location.getResolvedId();
		boolean selectedNotHome = false;
		String currentLocationId = Host.getInstance().getState().getSelectedId();
		String defaultLocationId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
		// True when this widget's location is the selected one and is not the home location.
		selectedNotHome = RsUtil.equal(resolvedId, currentLocationId) && !RsUtil.equal(resolvedId, defaultLocationId);
		float alpha = forecastData.backgroundAlpha;
		int backgroundColor = forecastData.backgroundColor;
		if (selectedNotHome) {
			// a selected location other than home gets a fixed background
			alpha = 0.8f;
			backgroundColor = 0xff117eb1;
		}
		result.backgroundColor = backgroundColor;
		result.alpha = alpha;
		// An explicit background style overrides both the style colours and the selected-location
		// colours.
		if (backgroundStyle != null) {
			result.backgroundColor = backgroundStyle.backgroundColor;
			result.alpha = backgroundStyle.alpha;
		}
		result.textColor = forecastData.textColor;
		
		if (legacyApi) {
			TimeFormat timeApi = RsSystem.getInstance().getTimeFormat();
			Date calendar = this.moment.getDate();
			// On the old API the text is fixed when built, so it only changes when the views are
			// rebuilt.
			result.setClockText(timeApi.formatTime(calendar, false, false));
			String ampm = timeApi.formatAmPm(calendar);
			boolean showAmPm = !TextUtils.isEmpty(ampm);
			result.showAmPm = showAmPm;
			result.setAmPmText(ampm);
			Date date = this.moment.getDate();
			// Date.getDay gives 0 for Sunday, and that value indexes the weekday names list.
			String weekday = DateNames.getWeekdayNames().get(date.getDay());
			String day = "" + date.getDate();
			int month = date.getMonth();
			String monthName = DateNames.getMonthNames().get(month);
			String shortYear = RsLocale.resolveDateFormat(RsLocale.getLang());
			String dateText = TimeUtils.joinDateParts(weekday, monthName, day, shortYear);
			result.setDateText(dateText);
		} else {
			// The minutes offset is divided by 60 and added, in hours, to the moment's zone value
			// before it is formatted as a GMT offset.
			result.setTimeZone(TimeUtils.formatGmtOffset(moment.getTimeZone() + TimeUtils.getOffsetMinutes() / 60.0f));
			result.setTimeFormat(getDatePattern());
		}
		
		LocationInfoCollection infoCollection = LocationInfoCollection.geti();
		LocationInfo info = infoCollection.get(resolvedId);
		
		// The view is already partly filled at this point, but it is thrown away and null is
		// returned, which the builder passes on.
		if (info == null) {
			rs.lib.Logger.log("WidgetController.updateRemoteViews(), info is null, locationId=" + resolvedId + ", skipped");
			return null;
		}

		result.locationName = info.formatTitle();
		
		Weather weather = momentModel.weather;
		
		result.setTemperatureText(WeatherUtil.formatTemperature(weather, false));
		// Icons and wind are shown only for weather that is present and not expired. Otherwise the
		// icon is INVISIBLE, so it keeps its space.
		int visibility = weather.have && !weather.isExpired() ? View.VISIBLE : View.INVISIBLE;
		boolean showWeatherIcons = visibility == View.VISIBLE;
		result.setWeatherIconVisible(showWeatherIcons);
		result.setWeatherIconName(forecastData.iconSet);
		if (visibility == View.VISIBLE) {
			boolean night = momentModel.isNight();
			int iconOffset = pickIcon(weather, night);
			// The icon resource is the icon set's base id plus the picker's offset for the weather
			// and for day or night.
			result.weatherIconRes = WeatherIconUtils.getIconBaseId(forecastData.iconSet) + iconOffset;
		}
		
		boolean useWind = weather.have && !weather.isExpired();
		if (useWind) {
			result.windText = formatWind(weather);
		}

		// Button visibility follows the style's compact flag, while the refresh alpha and the
		// click targets follow this object's compact field.
		boolean showRefreshButton = forecastData.compact;
		result.setButtonsVisible(showRefreshButton);
		
		// The refresh button is dimmed to alpha 51 of 255 in compact mode.
		result.setRefreshAlpha(compact ? 51 : 255);
		// Click targets are attached only when not compact and with the calendar enabled, that is,
		// in the builder's expanded mode.
		if (!compact && isCalendarEnabled()) {
			result.setRootIntent(WidgetController.createClickIntent(context, forecastData.widgetId, location.getId(), 6));
			
			Intent launchIntent = IntentUtil.createClockIntent();
			PendingIntent timePi = PendingIntent.getActivity(context, 0, launchIntent, 0);
			result.setTimeIntent(timePi);
			
			{
				Intent i = new Intent("android.intent.action.VIEW");
				ComponentName c = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
				i.setComponent(c);
				
				// The calendar launcher is attached only if some activity resolves the intent, so
				// the date stays unclickable on devices without it.
				if (IntentUtil.isResolvable(context, i)) {
					PendingIntent datePi = PendingIntent.getActivity(context, 0, i, 0);
					result.setDateIntent(datePi);
				}
			}
			// Both providers are optional. Without one, the matching button gets no intent.
			if (configIntentProvider != null) {
				PendingIntent pi = configIntentProvider.create();
				result.setConfigIntent(pi);
			}
			
			if (refreshIntentProvider != null) {
				PendingIntent pi = refreshIntentProvider.create();
				result.setRefreshIntent(pi);
			}
		}

		return result;
	}


	/**
	 * Returns null when the speed is NaN. Speed and gusts are formatted as absolute values. For
	 * example, speed 5 and gusts 8 give "5-8", then the unit name, then the direction in
	 * parentheses. Gusts within 0.01 of the speed are left out.
	 */
	protected String formatWind(Weather weather) {
		float speed;
		Wind wind = weather.wind;
		speed = wind.speed.getValue();
		if (Float.isNaN(speed)) return null;
		UnitManager f = UnitManager.getInstance();
		String speedStr = f.formatValue("wind_speed", Math.abs(speed), false);
		String speedText = speedStr;
		float gustsSpeed = wind.gustsSpeed.getValue();
		if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01) {
			String gustsSpeedStr = f.formatValue("wind_speed", Math.abs(gustsSpeed), false);
			speedText = speedStr + "-" + gustsSpeedStr;
		} else {
			speedText = speedStr;
		}
		String unitName = UnitManager.getInstance().getUnitSystem().getUnit("wind_speed");
		String speedUnits = UnitNames.getName(unitName);
		speedText += " " + speedUnits;
		// A variable direction shows the localized "Variable" text instead of a bearing. A NaN
		// bearing adds nothing.
		if (wind.direction.variable) {
			speedText += " " + RsLocale.get("Variable");
		} else {
			float windDir = wind.direction.getValue();
			if (!Float.isNaN(windDir)) {
				String dirText = WeatherUtil.formatWindDirection(windDir, true, false);
				speedText += " (" + dirText + ")";
			}
		}
		return speedText;
	}
	
	private int pickIcon(Weather weather, boolean night) {
		return new WeatherIconPicker().pickForDayTime(weather, night);
	}

	@SuppressLint("NewApi")
	private String getDatePattern() {
		StringBuilder builder = new StringBuilder();
		// Below JELLY_BEAN_MR2 a fixed pattern is used. Newer devices ask the locale for its best
		// pattern for the skeleton "EE MMMM dd".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			builder.append("EE dd MMM");
		} else {
			String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd");
			builder.append(pattern);
		}
		return builder.toString();
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public void setConfigIntentProvider(PendingIntentProvider value) {
		this.configIntentProvider = value;
	}

	public void setRefreshIntentProvider(PendingIntentProvider value) {
		this.refreshIntentProvider = value;
	}

	public void setForecastData(ForecastStyle forecastData) {
		this.forecastData = forecastData;
	}

	public boolean isCalendarEnabled() {
		return calendarEnabled;
	}

	public void setCalendarEnabled(boolean calendarEnabled) {
		this.calendarEnabled = calendarEnabled;
		
	}

}
