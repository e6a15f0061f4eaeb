/*
 * Builds the content of an ongoing weather notification: a compact current-weather view for the
 * standard slot and, when enabled, an expanded view in which a forecast strip from
 * ForecastNotificationBuilder hosts a current-weather section. Colours and icon style come from
 * the notification theme preference, which is read in the constructor and again in
 * createForecastConfig. bindViews fills both views from the WeatherSource's moment model and
 * location, and the tappable areas get separate PendingIntent request codes. populateBuilder is
 * the entry point, so setBigContentEnabled and setItemCount must be called before it to affect the
 * next build.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.RsSystem;
import rs.lib.LibFlags;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitConverter;
import rs.lib.units.UnitNames;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitSystem;
import rs.lib.util.DisplayUtil;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.NotificationPrefs;
import yo.host.notification.forecast.ForecastNotificationBuilder;
import yo.host.notification.forecast.ForecastNotificationConfig;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.ui.weather.WeatherIcon;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.views.RemoteViewsUtils;

public class WeatherNotification {
	protected WeatherSource weatherSource;
	private ForecastNotificationBuilder forecastNotification;
	/**
	 * Read only by populateBuilder; it is false by default, so the expanded view is left out until
	 * setBigContentEnabled(true) is called.
	 */
	private boolean bigContentEnabled;
	/**
	 * A null colour leaves the layout's colour as it is. The constructor always assigns
	 * backgroundColor, using 0 (fully transparent) for themes other than day and night, while the
	 * two text colours stay null for those themes.
	 */
	private Integer backgroundColor;
	private Integer topTextColor;
	private Integer bottomTextColor;
	/**
	 * Decides whether bindViews shows the settings button; addCurrentWeatherSection turns it on
	 * only while it binds the expanded section.
	 */
	private boolean configVisible;

	public WeatherNotification(WeatherSource weatherSource) {
		this.weatherSource = weatherSource;
		String theme = NotificationPrefs.getTheme();
		switch (theme) {
			case "day":
				backgroundColor = 0xffffffff;
				topTextColor = 0xde000000;
				bottomTextColor = 0x8a000000;
				break;
			case "night":
				backgroundColor = 0xff000000;
				topTextColor = 0xffffffff;
				// ORing keeps the 0xb3 alpha byte and sets every colour bit, giving 0xb3ffffff,
				// which is white at about 70% opacity.
				bottomTextColor = 0xb3000000 | 0x00ffffff;
				break;
			default:
				backgroundColor = 0;
				break;
		}

		Context context = RsSystem.getInstance().getContext();

		ForecastIntentFactory forecastIntentFactory = new ForecastIntentFactory() {
			@Override
			public PendingIntent createForecastIntent(int index, boolean isNowItem, LocationInfo locationInfo, Date moment) {
				Context context = RsSystem.getInstance().getContext();
				// The first ("now") cell opens the app when hourly forecast is enabled; otherwise
				// it opens the notification controller for that day.
				if (isNowItem) {
					if (isForecastEnabled()) {
						return createAppIntent(context);
					} else {
						return createTimeIntent(moment, getItemRequestCode(index));
					}
				}
				// Cells after the first send a broadcast instead of starting an activity;
				// setPackage limits delivery to receivers in this app's package.
				Intent intent = new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
				intent.setPackage(context.getPackageName());
				intent.putExtra("locationId", weatherSource.getLocation().getId());
				intent.putExtra("extra_item_id", index);
				intent.putExtra("date", TimeUtils.formatIsoDate(moment));
				// The request code index+1 keeps each cell's PendingIntent distinct; if equal
				// intents shared a code, FLAG_UPDATE_CURRENT would overwrite the extras of the
				// earlier cell.
				return PendingIntent.getBroadcast(context, getItemRequestCode(index), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			public PendingIntent createAppIntent(Context context) {
				String uri = HostModel.getAppUri();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(uri));
				// When no activity resolves the app URI, the intent is replaced by a web link to
				// the store page.
				if (context.getPackageManager().resolveActivity(i, PackageManager.MATCH_ALL) == null) {
					//open google play
					i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "yo.app"));
				}
				return PendingIntent.getActivity(context, 31, i, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};

		LocationIntentFactory locationIntentFactory = new LocationIntentFactory() {
			@Override
			public PendingIntent createLocationIntent(int index, boolean isNowIndex, LocationInfo locationInfo, Date moment) {
				Context context = RsSystem.getInstance().getContext();
				// A null moment gives a null moment id, and addLocationExtras then adds no "time"
				// extra.
				String momentId = moment == null ? null : TimeUtils.formatIsoDateTime(moment);
				Intent i = OngoingNotificationController.createIntent(context, weatherSource.getLocation().getId(), null, momentId);
				addLocationExtras(i, locationInfo, moment);
				// Request codes are offset by 20 from the index, unlike the index+1 codes used for
				// the cell intents.
				return PendingIntent.getActivity(context, getForecastRequestCode(index), i, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};

		ForecastNotificationConfig config = createForecastConfig();

		forecastNotification = new ForecastNotificationBuilder(context, weatherSource.getLocation(), weatherSource.getForecastModel(), config, forecastIntentFactory, locationIntentFactory);
		forecastNotification.setForecastEnabled(isForecastEnabled());
		// Screen width in dp, converted to pixels; createForecastConfig uses the same value to
		// work out the item count.
		forecastNotification.setWidth(LayoutUtils.convertDipToPixels(context, DisplayUtil.getScreenWidthDp(context)));
		forecastNotification.setPadding(8);
	}

	private boolean isForecastEnabled() {
		boolean hourlyWeatherAvailable = Host.getInstance().getModel().getFeatures().isHourlyWeatherAvailable();
		// Both conditions are needed: the feature must be available, and the global LibFlags
		// switch must not disable forecasts.
		return hourlyWeatherAvailable && !LibFlags.forecastDisabled;
	}

	/**
	 * Protected, so a subclass may change the extras; "time" is written only when a moment is
	 * given.
	 */
	protected void addLocationExtras(Intent i, LocationInfo locationInfo, Date moment) {
		i.putExtra("locationId", weatherSource.getLocation().getId());
		if (moment != null) {
			i.putExtra("time", TimeUtils.formatIsoDateTime(moment));
		}
	}

	private ForecastNotificationConfig createForecastConfig() {
		ForecastNotificationConfig config = new ForecastNotificationConfig();
		config.timeCellLayoutId = R.layout.forecast_notification_time_cell;
		config.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
		config.dayCellLayoutId = R.layout.forecast_day_cell_layout;

		config.showHeader = false;
		config.showTimeCells = true;

		config.layoutId = R.layout.forecast_notification_layout;

		config.showDividers = true;
		config.dividerColor = 0x21ffffff;
		// Setting the alpha byte to 0xff makes the default text colour fully opaque.
		config.textColor = ForecastNotificationBuilder.DEFAULT_TEXT_COLOR | 0xff000000;

		Context context = RsSystem.getInstance().getContext();
		config.cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
		config.liveCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);

		int width = LayoutUtils.convertDipToPixels(context, DisplayUtil.getScreenWidthDp(context));

		// day cells that fit beside the live cell (at most 10), plus the live cell
		config.visibleItemCount = Math.min((width - config.liveCellWidth - 0) / config.cellWidth, 10) + 1;

		config.iconStyle = "color";
		String theme = NotificationPrefs.getTheme();
		switch (theme) {
			case "day":
				config.backgroundColor = 0xffffffff;
				config.accentColor = 0xff658aa4;
				config.secondaryTextColor = 0x8a000000;
				break;
			case "night":
				config.backgroundColor = 0xff000000;
				config.secondaryTextColor = 0xb3ffffff;
				config.accentColor = 0xff658aa4;

				// Only the night theme switches the icons to the bright colour style; the other
				// themes keep "color".
				config.iconStyle = "colorBright";
				break;
			default:
				config.accentColor = 0xff658aa4;
				// Any unrecognised theme string falls through to here, so "day" and "night" are
				// the only values that get an opaque background.
				config.backgroundColor = 0;
				break;
		}

		return config;
	}

	/**
	 * Opens the notification controller for a whole day, passing a date and no moment id, whereas
	 * createLocationIntent passes a moment id.
	 */
	private PendingIntent createTimeIntent(Date moment, int requestCode) {
		Context context = RsSystem.getInstance().getContext();
		String date = TimeUtils.formatIsoDate(moment);
		Intent i = OngoingNotificationController.createIntent(context, weatherSource.getLocation().getId(), date, null);
		return PendingIntent.getActivity(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void populateBuilder(NotificationCompat.Builder builder) {
		setupBuilder(builder);
		// The standard view is always set first. The expanded view is built only when it is
		// enabled, and the current-weather section is then inserted into its placeholder.
		if (bigContentEnabled) {
			RemoteViews rv = forecastNotification.createRemoteViews();
			addCurrentWeatherSection(rv);
			builder.setCustomBigContentView(rv);
		}
	}

	private void addCurrentWeatherSection(RemoteViews rv) {
		Context context = RsSystem.getInstance().getContext();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		// configVisible is forced on for this one bind and then reset to false, so the settings
		// button appears only in the expanded view; whatever value the flag had before is lost.
		setConfigVisible(true);
		bindViews(views);
		// Clearing the container first stops repeated calls from stacking up sections.
		rv.removeAllViews(R.id.current_weather_section);
		rv.addView(R.id.current_weather_section, views);
		setConfigVisible(false);
	}

	public void setupBuilder(NotificationCompat.Builder builder) {
		builder.setContent(createStandardView());
		builder.setSmallIcon(getSmallIconId());
	}

	protected void bindViews(RemoteViews views) {
		Context context = RsSystem.getInstance().getContext();
		MomentModel momentModel = weatherSource.getMomentModel();
		Weather weather = momentModel.weather;

		String iconName = "ic_yowindow";
		// The picker returns -1 when it has no icon, and the app logo name is then kept.
		// getIdentifier returns 0 when no drawable of that name exists.
		int defaultWeatherIconId = Host.getInstance().getModel().getWeatherIconPicker().pickForDayTime(weather, momentModel.isNight());
		if (defaultWeatherIconId != -1) {
			iconName = "weather_icons_color_large_" + StringUtil.formatNumber(defaultWeatherIconId);
		}
		int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		boolean isWeatherAvailable = defaultWeatherIconId != WeatherIcon.UNSUPPORTED;
		views.setImageViewResource(R.id.weather_icon, iconId);

		// INVISIBLE rather than GONE keeps the icon's space, so the text does not shift when the
		// weather is unsupported.
		views.setViewVisibility(R.id.weather_icon, isWeatherAvailable ? View.VISIBLE : View.INVISIBLE);
		views.setViewVisibility(R.id.weather_icon_background, isWeatherAvailable ? View.VISIBLE : View.INVISIBLE);

		Location location = weatherSource.getLocation();
		// When the location has no id, "?" is used in place of the title.
		String top = location.getId() == null ? "?" : location.getInfo().formatTitle();
		String bottom = "";
		// Wind appears only for weather that is present and unexpired; the title then follows
		// after two spaces, giving "Wind <speed>  <title>".
		if (weather.have && !weather.isExpired()) {
			String wind = formatWind(weather);
			if (wind != null) {
				bottom = RsLocale.get("Wind") + " " + wind;
			}
		}
		if (!TextUtils.isEmpty(bottom)) {
			bottom += "  " ;
		}
		bottom += top;

		// From here the variable holds the feels-like text, which is written into R.id.bottom,
		// while the wind-and-title text goes into R.id.top.
		top = "";
		if (weather.have && !weather.isExpired()) {
			String feelsLike = WeatherUtil.formatFeelsLike(weather);
			if (feelsLike != null) {
				top = feelsLike;
			}
		}
		// When there is no weather and no network, "No connection" replaces the feels-like text.
		if (!weather.have && ! RsSystem.getInstance().isConnected()) {
			top = RsLocale.get("No connection");
		}

		views.setTextViewText(R.id.top, bottom);

		if (topTextColor != null) {
			views.setTextColor(R.id.top, topTextColor);
		}

		views.setTextViewText(R.id.bottom, top);
		if (bottomTextColor != null) {
			views.setTextColor(R.id.bottom, bottomTextColor);
		}

		String tempString = WeatherUtil.formatTemperature(weather, false, true);
		// A bare "?" is padded to " ? " before it is shown.
		views.setTextViewText(R.id.temperature, "?".equals(tempString) ? " ? " : tempString);
		// The temperature uses the bottom text colour, so it keeps its default colour whenever
		// bottomTextColor is null.
		if (bottomTextColor != null) {
			views.setTextColor(R.id.temperature, bottomTextColor);
		}
		if (backgroundColor != null) {
			RemoteViewsUtils.setBackgroundColor(views, R.id.notification_layout, backgroundColor);
		}
		// GONE removes the settings button from the layout entirely while it is hidden.
		views.setViewVisibility(R.id.configure, configVisible ? View.VISIBLE : View.GONE);
		Intent i = new Intent(context, NotificationSettingsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The fixed request codes 30 (settings) and 32 (content) differ from the app intent's 31.
		views.setOnClickPendingIntent(R.id.configure, PendingIntent.getActivity(context, 30, i, PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.content, PendingIntent.getActivity(context, 32, OngoingNotificationController.createLaunchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Wraps a freshly bound notification_layout in the standard container; it binds with the
	 * current configVisible value, which is false unless it has been set.
	 */
	public RemoteViews createStandardView() {
		Context context = RsSystem.getInstance().getContext();
		RemoteViews standard = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		bindViews(views);
		standard.removeAllViews(R.id.notification_container);
		standard.addView(R.id.notification_container, views);
		return standard;
	}

	public void setBigContentEnabled(boolean isEnabled) {
		this.bigContentEnabled = isEnabled;
	}

	public void setItemCount(int count) {
		forecastNotification.setItemCount(count);
	}

	public void setConfigVisible(boolean b) {
		this.configVisible = b;
	}

	public int getSmallIconId() {
		Context context = RsSystem.getInstance().getContext();
		String iconName = getIconName();
		return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
	}

	protected String getIconName() {
		Weather weather = weatherSource.getMomentModel().weather;
		// The stored value is converted from the temperature unit of the "cwf" unit system to the
		// user's current unit before it is rounded.
		float temperature = weather.temperature.getValue();
		UnitSystem cwfSystem = UnitManager.getInstance().getUnitSystem("cwf");
		String toUnit = UnitManager.getInstance().getUnitSystem().getUnit("temperature");
		String fromUnit = cwfSystem.getUnit("temperature");
		temperature = UnitConverter.getInstance().convert(fromUnit, toUnit, temperature);

		String iconName = "ic_yowindow_transparent";

		// Expired weather is treated like a missing value, so the transparent logo is used.
		if (weather.isExpired()) {
			temperature = Float.NaN;
		}
		int tn = 0;
		// Values are clamped to −60…130 and rounded: 21.5 gives "t22", −3.6 gives "t_4", −0.4
		// rounds to 0 and gives "t0", and 150 gives "t130".
		if (!Float.isNaN(temperature)) {
			if (temperature >= 0) {
				if (temperature > 130) {
					tn = 130;
				} else {
					tn = Math.round(temperature);
				}
			} else {
				if (temperature < -60) {
					tn = -60;
				} else {
					tn = Math.round(temperature);
				}
			}

			if (tn >= 0) {
				iconName = "t" + Integer.toString(tn);
			} else {
				iconName = "t_" + Integer.toString(Math.abs(tn));
			}
		}
		return iconName;
	}

	protected String formatWind(Weather weather) {
		Wind wind = weather.wind;
		float speed = wind.speed.getValue();
		// A missing speed means no wind text, and bindViews then shows only the title.
		if (Float.isNaN(speed)) return null;
		UnitManager unitManager = UnitManager.getInstance();
		String speedText = unitManager.formatValue("wind_speed", Math.abs(speed), false);
		float gusts = wind.gustsSpeed.getValue();
		// Gusts are added as a range only when their magnitude differs from the speed by more than
		// 0.01: speed 5 with gusts 8 gives "5-8", while gusts of 5.005 are left out.
		if (!Float.isNaN(gusts) && Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
			speedText += "-" + unitManager.formatValue("wind_speed", Math.abs(gusts), false);
		}
		speedText += " " + UnitNames.getName(unitManager.getUnitSystem().getUnit("wind_speed"));
		// A variable direction replaces the bearing. Otherwise a known direction is added in
		// parentheses, and NaN adds nothing.
		if (wind.direction.variable) {
			speedText += " " + RsLocale.get("Variable");
		} else {
			float direction = wind.direction.getValue();
			if (!Float.isNaN(direction)) {
				speedText += " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
			}
		}
		return speedText;
	}

	protected int getForecastRequestCode(int i) {
		return 20 + i;
	}

	protected int getItemRequestCode(int i) {

		// Codes start at 1, so cell 0 gets request code 1.
		return i + 1;
	}
}
