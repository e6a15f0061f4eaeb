/*
 * Drives one clock home-screen widget by building RemoteViews and pushing them to
 * AppWidgetManager. Layout 6 hands the whole build to a ClockWidgetBuilder, which is given
 * pending-intent factories for refresh, configuration, day and location taps; every other layout
 * inflates a clock layout whose time zone, fitted text size, date format, next alarm, weather and
 * location text are set here. readSizeOptions fills width, height and bigView from the widget
 * options, and createRemoteViews reads them. doStart registers the model, moment, screen-on and
 * alarm listeners that trigger redraws, and doStop removes them again.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.util.IntentUtil;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.host.session.HostSession;
import yo.host.notification.OngoingNotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.DisplaySettings;
import yo.widget.LegacyDateWidgetView;
import yo.widget.LegacyWidgetView;
import yo.widget.PendingIntentProvider;
import yo.widget.WidgetController;
import yo.widget.WidgetSizeOptions;
import yo.widget.clock.text.ClockTextFitter;
import yo.widget.clock.text.NextAlarmFormatter;
import yo.widget.clock.text.TextClockMeasurer;
import yo.widget.clock.text.TextViewMeasurer;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.forecast.view.ForecastStyle;
import yo.widget.views.RemoteViewsUtils;

public class ClockWidgetController extends WidgetController {
	private LegacyWidgetView legacyWidgetView;
	private LegacyDateWidgetView legacyDateWidgetView;
	/**
	 * Set by readSizeOptions when the height is at least 145dp in pixels; it picks the 145 layout
	 * and raises the clock text cap from 48 to 80.
	 */
	private boolean bigView;
	/**
	 * Pixel height and width taken from the widget options: minimum width and maximum height in
	 * portrait, the reverse in landscape.
	 */
	private int height;
	private int width;
	private final ClockTextFitter clockLayoutView;
	/**
	 * Created only above JELLY_BEAN. The clock branch of createRemoteViews that uses it runs only
	 * on JELLY_BEAN_MR1 or later, so it is set whenever that branch reads it.
	 */
	private TextClockMeasurer dateView;
	private final TextViewMeasurer alarmView;
	/**
	 * Kept open from doStart to doStop so the alarm observer stays registered on it.
	 */
	private Cursor alarmCursor;
	private ContentObserver alarmObserver;
	/**
	 * Created only for layout 6; the non-forecast paths never touch it.
	 */
	private ClockWidgetBuilder forecastController;

	public ClockWidgetController(Context context, DisplaySettings displaySettings) {
		super(context, displaySettings);
		// layout 6 is the forecast layout
		if (displaySettings.layout == 6) {
			forecastController = new ClockWidgetBuilder(widgetModel.getMomentModel());
			forecastController.setForecastInfo(ForecastStyle.fromWidgetState(getState(), displaySettings));
			// Each call makes a new refresh PendingIntent, so the builder can ask for one on every
			// build.
			forecastController.getContent().setRefreshIntentProvider(new PendingIntentProvider(){

				@Override
				public PendingIntent create() {
					return createRefreshIntent();
				}});

			forecastController.getContent().setConfigIntentProvider(new PendingIntentProvider(){

				@Override
				public PendingIntent create() {
					return createConfigurationIntent();
				}});

			// Day items get their day index, the widget and location ids and the ISO date. Each
			// item gets a new request code so that it keeps its own PendingIntent.
			ForecastIntentFactory forecastIntentFactory = new ForecastIntentFactory() {
				@Override
				public PendingIntent createForecastIntent(int day,boolean openActivity, LocationInfo info, Date dateTime) {
					Intent i = createItemIntent(openActivity, day);
					putDayExtras(i, dateTime);
					return createPendingIntent(i,openActivity, nextRequestCode());
				}};
			// Location items pass day -1 as the item id and carry the location id plus an optional
			// ISO time.
			LocationIntentFactory locationIntentFactory = new LocationIntentFactory() {
					@Override
					public PendingIntent createLocationIntent(int day, boolean openActivity, LocationInfo info, Date dateTime) {
						Intent i = createItemIntent(openActivity, -1);
						putLocationExtras(i,info, dateTime);
						return createPendingIntent(i,openActivity, nextRequestCode());
					}};
			forecastController.setForecastListener(forecastIntentFactory);
			forecastController.setLocationIntentFactory(locationIntentFactory);
		}

		// Must exist before readSizeOptions, which sets its height and target width on the
		// non-forecast path.
		clockLayoutView = new ClockTextFitter(this.context);

		// getAppWidgetOptions is only available from JELLY_BEAN; below that, width, height and
		// bigView keep their defaults until onAppWidgetOptionsChanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			readSizeOptions(getAppWidgetOptions());
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			dateView = new TextClockMeasurer(this.context);
			dateView.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
			dateView.format = getDateFormat();
		}

		// The text size set here is only a starting value; createRemoteViews resets it to the big-
		// or small-view size before measuring.
		alarmView = new TextViewMeasurer(this.context);
		alarmView.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);

	}

	/**
	 * With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same intent and request code
	 * gets its extras replaced, so callers pass distinct request codes to keep items apart.
	 */
	private PendingIntent createPendingIntent(Intent i, boolean openActivity, int requestCode) {
		// Activity targets open the app. Other targets go back to ClockWidgetProvider as a
		// broadcast.
		if (openActivity) {
			return PendingIntent.getActivity(getContext(), requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			return PendingIntent.getBroadcast(getContext(), requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/**
	 * The locationId extra is the widget's own location id, not the id of the info argument.
	 * "time" is added only when dateTime is non-null.
	 */
	protected void putLocationExtras(Intent i, LocationInfo info, Date dateTime) {
		String infoId = info.getId();
		i.putExtra("locationId", widgetModel.getLocation().getId());
		if (dateTime != null) {
			i.putExtra("time", TimeUtils.formatIsoDateTime(dateTime));
		}
		i.putExtra("appWidgetId", widgetModel.getDisplaySettings().widgetId);
	}

	private void putDayExtras(Intent i, Date dateTime) {
		i.putExtra("appWidgetId", widgetModel.getDisplaySettings().widgetId);
		i.putExtra("locationId", widgetModel.getLocation().getId());
		i.putExtra("date", TimeUtils.formatIsoDate(dateTime));
	}

	/**
	 * The activity path reuses the ongoing-notification intent with action "open". The broadcast
	 * path goes back to ClockWidgetProvider with target id 3 and the day as item id; handleIntent
	 * sends target 3 on to forecastController.
	 */
	private Intent createItemIntent(boolean openActivity, int day) {
		Intent i;
		if (openActivity) {
			i = OngoingNotificationController.createIntent(context);
			i.setAction("open");
		}else {
			Context context = getContext();
			i = new Intent(context, ClockWidgetProvider.class);
			i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			i.putExtra("extra_target_id", 3);
			i.putExtra("extra_item_id", day);
		}
		return i;
	}

	@Override
	protected void doStart() {
		requestUpdate();
		widgetModel.getMomentModel().onChange.add(this.modelChangeListener);
		Host.getInstance().getState().widgetMomentChanged.add(this.locationEventListener);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			legacyWidgetView = new LegacyWidgetView(this);
			legacyDateWidgetView = new LegacyDateWidgetView(this);
			legacyWidgetView.start();
			legacyDateWidgetView.start();
			legacyDateWidgetView.setBigView(bigView);
			legacyDateWidgetView.setHeight(height);
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(screenOnReceiver, filter);

		// The desk-clock instances provider may be absent, in which case the query returns null
		// and no alarm observer is attached.
		alarmCursor = context.getContentResolver().query(com.android.deskclock.provider.ClockContract.InstancesColumns.CONTENT_URI, null, null, null, null);
		// The observer runs on the main handler and redraws directly through doUpdateRemoteViews,
		// which pushes the views to AppWidgetManager.
		alarmObserver = new ContentObserver(RsSystem.getInstance().getMainHandler()) {
			@Override
			public void onChange(boolean selfChange, final Uri uri) {
				Logger.infof("ClockWidgetController", "onAlarmsUpdated", new Object[0]);
				doUpdateRemoteViews();
			}
		};
		if (alarmCursor != null) alarmCursor.registerContentObserver(alarmObserver);
	}

	@Override
	protected void doStop() {
		context.unregisterReceiver(screenOnReceiver);
		widgetModel.getMomentModel().onChange.remove(this.modelChangeListener);
		Host.getInstance().getState().widgetMomentChanged.remove(this.locationEventListener);

		// Both legacy views are created together in doStart, so one null check covers both.
		if (legacyWidgetView != null) {
			legacyWidgetView.stop();
			legacyWidgetView = null;
			legacyDateWidgetView.stop();
			legacyDateWidgetView = null;
		}

		if (alarmCursor != null) {
			alarmCursor.unregisterContentObserver(alarmObserver);
			alarmCursor.close();
			alarmCursor = null;
		}
		alarmObserver = null;
	}

	@Override
	@SuppressLint({"NewApi","InlinedApi"})
	protected void doUpdateRemoteViews() {
		if (LibConfig.debug) Logger.debug("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());
		RemoteViews views = createRemoteViews();
		if (views == null) return;
		DisplaySettings displaySettings = widgetModel.getDisplaySettings();
		if (displaySettings.layout == 6) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(getWidgetId(), views);
			return;
		}
		views.setOnClickPendingIntent(R.id.root, createClickIntent());
		
		Intent alarmIntent;
		// ACTION_SHOW_ALARMS exists from KITKAT; older systems open the set-alarm screen instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		}else{
			alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
		}
		
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, alarmIntent, 0));
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
		// The calendar click is attached only when that component resolves on the device;
		// otherwise tapping the date does nothing.
		if (IntentUtil.isResolvable(context, i)) {
			views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, i, 0));
		}

		PendingIntent configurationIntent = createConfigurationIntent();
		views.setOnClickPendingIntent(R.id.btn_configuration, configurationIntent);
		updateCommonViews(views);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(getWidgetId(), views);
	}

	 private PendingIntent createConfigurationIntent() {
		 // we need different request code. Otherwise different pending intents will be treated as identical
		 lastRequestCode++;
		 int requestCode = lastRequestCode;
		 Class cls = yo.widget.clock.ClockWidgetConfigurationActivity.class;
		 DisplaySettings d = widgetModel.getDisplaySettings();
		 if (d.layout == 6) {
			 cls = ClockSmallWidgetConfigurationActivity.class;
		 }
		 Intent intent = createActivityIntent(cls);
		 return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	 }

	@Nullable
	@Override
	public RemoteViews createRemoteViews() {
		DisplaySettings displaySettings = widgetModel.getDisplaySettings();
		if (displaySettings.layout == 6) {
			HostSession session = Host.getInstance().getState();
			int initialForecastDay = session != null ? session.getSelectedDay(displaySettings.widgetId) : 0;
			forecastController.setSelectedDay(initialForecastDay);
			ForecastStyle style = ForecastStyle.fromWidgetState(getState(), this.displaySettings);
			forecastController.setForecastInfo(style);
			forecastController.setCompactMode(isPaused);
			forecastController.setExpanded(isReady());
			return forecastController.buildRemoteViews();
		}
		int layoutId = bigView ? R.layout.clock_widget_layout_145 : R.layout.clock_widget_layout;
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

		updateBackground(views, R.id.widget_background);
		MomentModel model = getWidgetModel().getMomentModel();
		// for old android 4.1.2-
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (legacyWidgetView != null) {
				legacyWidgetView.updateViews(views);
				legacyDateWidgetView.updateViews(views);
			}
		}
		else {
			Moment moment = model.moment;
			TimeFormat dtf = RsSystem.getInstance().getTimeFormat();
			Date date = moment.getDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			String amPm = dtf.formatAmPm(date);
			// An empty AM/PM string means the time format has no marker, so the ampm view is
			// hidden.
			boolean hasAmPm = !"".equals(amPm);
			views.setViewVisibility(R.id.ampm, hasAmPm ? View.VISIBLE : View.GONE);
			// Offset minutes become hours: 30 gives k = 0.5, so a moment time zone of 2 is
			// formatted as 2.5. The same string sets the zone of the ampm, clock and date
			// TextClocks.
			float k = (TimeUtils.getOffsetMinutes() / (float) 60);
			String timeZoneString = TimeUtils.formatGmtOffset(model.moment.getTimeZone() + k);
			views.setString(R.id.ampm, "setTimeZone", timeZoneString);
		    applyTextColor(views, R.id.ampm);

			int clockTextMaxSize = bigView ? 80 : 48;
			views.setString(R.id.clock, "setTimeZone", timeZoneString);
			applyTextColor(views, R.id.clock);

			clockLayoutView.setShowAmPm(hasAmPm);
			int clockTextSize = clockLayoutView.fitTextSize(clockTextMaxSize, 8);
			views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, clockTextSize);

			// Integer division: a fitted clock size of 50 gives an AM/PM size of 16.
			int ampmTextSize = clockTextSize / 3;
			views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_DIP, ampmTextSize);

			Logger.infof("ClockWidgetController", "createView: bigView=%b, clockTextSize=%d, amPmSize=%d", bigView, clockTextSize, ampmTextSize);

			// The long date format is the default, and it is swapped for the short one only when
			// the alarm fits.
			String timeFormat = getDateFormat();
			views.setCharSequence(R.id.date, "setFormat24Hour", timeFormat);
			views.setCharSequence(R.id.date, "setFormat12Hour", timeFormat);
			views.setString(R.id.date, "setTimeZone", timeZoneString);
			applyTextColor(views, R.id.date);

			String nextAlarm = NextAlarmFormatter.getNextAlarmText(context);
			boolean hasAlarm = !TextUtils.isEmpty(nextAlarm);
			// The alarm is shown only if dateHeight plus the date width, alarm width and padding
			// is less than width. With width 300, dateHeight 20, date 150, alarm 80 and padding 8:
			// 20 + 238 = 258 < 300, so it shows.
			if (hasAlarm) {
				Resources resources = context.getResources();
				int textPaddingTop = resources.getDimensionPixelSize(R.dimen.half_content_margin);
				int dateTextHeight = resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
				int dateHeight = dateTextHeight + textPaddingTop;
				int widthAvailable = width;
				String dateFormat = getShortDateFormat();
				int textSize = bigView ? resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) : resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
				dateView.format = dateFormat;
				dateView.timeZone = timeZoneString;
				dateView.textSize = textSize;
				int dateWidth = dateView.measureWidth();
				alarmView.textSize = textSize;
				int alarmWidth = alarmView.measureWidth(nextAlarm);
				int textWidth = dateWidth + alarmWidth + textPaddingTop;
				hasAlarm = dateHeight + textWidth < widthAvailable;
				if (hasAlarm) {
					views.setCharSequence(R.id.date, "setFormat24Hour", dateFormat);
					views.setCharSequence(R.id.date, "setFormat12Hour", dateFormat);
				}
			}
			views.setViewVisibility(R.id.alarm_container, hasAlarm ? View.VISIBLE : View.GONE);
			if (hasAlarm) {
				setText(views, R.id.alarm_time, nextAlarm);
				RemoteViewsUtils.setColorFilter(views, R.id.alarm_icon, getState().iconColor);
				int requestCode = 0;
				Intent alarmIntent = IntentUtil.createAlarmsIntent();
				views.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(context, requestCode, alarmIntent, 0));
			}
		}


		// Lookup uses the resolved id; an unknown id returns null, and doUpdateRemoteViews then
		// skips the push.
		String locationId = widgetModel.getLocation().getResolvedId();

		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Logger.info("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}

		setText(views, R.id.location_name, info.formatTitle());
		// The location name is hidden for the home location and shown for any other.
		views.setViewVisibility(R.id.location_name, Location.ID_HOME.equals(widgetModel.getLocation().getId()) ? View.GONE : View.VISIBLE);

		Weather weather = model.weather;
		String temperature = WeatherUtil.formatTemperature(weather, false);
		setText(views, R.id.temperature, temperature);
		updateWeatherIcon(views, R.id.weather_icon);
		String wind = WeatherUtil.formatWindSpeed(weather);
		String windDir = WeatherUtil.formatShorterWindDirection(weather);
		// The direction is appended after a space only when one is known.
		if (!TextUtils.isEmpty(windDir)) {
			wind += " " + windDir;
		}
		setText(views, R.id.wind, wind);

		// Reads the stored settings for this widget id; when none exist, buttons_container keeps
		// its layout default visibility.
		displaySettings = getState().getDisplaySettings(getWidgetId());
		if (displaySettings != null) {
			views.setViewVisibility(R.id.buttons_container, displaySettings.isButtonsVisible() ? View.VISIBLE : View.GONE);
		}
		finalizeViews(views);
		return views;
	}

    /**
     * getBestDateTimePattern exists from JELLY_BEAN_MR2, so older systems get a fixed pattern;
     * newer ones let the locale reorder the skeleton.
     */
    private String getDateFormat() {
    	StringBuilder sb = new StringBuilder();
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		sb.append("EEEE dd MMM");
    	}
    	else {
    		// Display "Sunday November 20"
    		sb.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));   
    	}
    	return sb.toString();
    }
    
    private String getShortDateFormat() {
    	StringBuilder sb = new StringBuilder();
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		sb.append("EE dd MMM");
    	}
    	else {
    		sb.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));   
    	}
    	return sb.toString();
    }

	@Override
	public void onAppWidgetOptionsChanged(Bundle newOptions) {
		super.onAppWidgetOptionsChanged(newOptions);
		readSizeOptions(newOptions);
		DisplaySettings displaySettings = widgetModel.getDisplaySettings();
		if (displaySettings.layout == 6) {
			ForecastStyle style = ForecastStyle.fromWidgetState(getState(), getState().getDisplaySettings(getWidgetId()));
			forecastController.setForecastInfo(style);
		}
		requestUpdate();
	}

	/**
	 * A size override replaces the options from the bundle. Dip values are converted to pixels, so
	 * at density 2 the 145dp bigView threshold is 290px.
	 */
	private void readSizeOptions(Bundle newOptions) {
		WidgetSizeOptions options = new WidgetSizeOptions(newOptions);
		if (getSizeOverride() != null) options = getSizeOverride();
		int orientation = context.getResources().getConfiguration().orientation;
		boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
		int width = portrait ? options.minWidth : options.maxWidth;
		int height = portrait ? options.maxHeight : options.minHeight;

		width = LayoutUtils.convertDipToPixels(context, width);
		height = LayoutUtils.convertDipToPixels(context, height);
		Logger.debugf("ClockWidgetController", "onAppWidgetOptionsChanged: w=%d, h=%d", width, height);

		getState().getDisplaySettings(getWidgetId());

		// Forecast layouts only pass the size on to the builder; width, height and bigView keep
		// their old values.
		if(layout == 6) {
			this.forecastController.updateSize(width, height, portrait);
			return;
		}
		this.height = height;
		this.width = width;

		bigView = height >= LayoutUtils.convertDipToPixels(context, 145);

		// Legacy views exist only between doStart and doStop on old systems, so the size reaches
		// them only while they are running.
		if (legacyDateWidgetView != null) {
			legacyDateWidgetView.setBigView(bigView);
			legacyDateWidgetView.setHeight(height);
			legacyDateWidgetView.setWidth(width);
		}

		if (legacyWidgetView != null) {
			legacyWidgetView.setBigView(bigView);
			legacyWidgetView.setHeight(height);
			legacyWidgetView.setWidth(width);
		}

		clockLayoutView.setHeightPixels(height);
		clockLayoutView.setTargetWidthPixels(width);
	}

	/**
	 * Model changes are ignored while paused; any later requestUpdate from another source still
	 * redraws.
	 */
	private EventListener modelChangeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (LibConfig.debug) Logger.debug("ClockWidgetController.onMomentModelChange()");
			if (isPaused) return;
			requestUpdate();
		}
	};

	private EventListener locationEventListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
			// The moment is copied in when either the plain or the resolved location id matches.
			// invalidateAll and apply then push it through the moment model, and the widget
			// redraws whether or not it matched.
			if (RsUtil.equal(widgetModel.getLocation().getId(), e.locationId) || RsUtil.equal(widgetModel.getLocation().getResolvedId(), e.locationId)) {
				MomentModel momentModel = widgetModel.getMomentModel();
				momentModel.moment.assign(e.moment);
				momentModel.invalidateAll();
				momentModel.apply();
			}
			requestUpdate();
		}
	};

	@Override
	public void update() {
		requestUpdate();
	}

	/**
	 * Redraws when the screen turns on, so the widget catches up with changes made while the
	 * screen was off.
	 */
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				requestUpdate();
			}
		}
	};

	@Override
	public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (widgetModel == null) return;
        if (!isReady()) return;
        if (intent.hasExtra("extra_target_id")) {
        	int targetId = intent.getIntExtra("extra_target_id", -1);
        	if (targetId == 3) {
        		forecastController.handleIntent(intent);
        		return;
        	}
        }
        Bundle b = intent.getExtras();
		String id = b.getString("locationId");
		if (id == null) return;
		if (handleLocationChange(id)) return;
		refresh();
	}

}
