/*
 * Drives one forecast home-screen widget. On construction it works out the widget's pixel size
 * from launcher options, a size override or fixed fallbacks, and builds a ForecastViewController
 * that renders the RemoteViews and asks two intent factories for tap targets. onStart subscribes
 * to location, moment, remote-config and host moment-change events and configures forecast
 * auto-update; onStop removes those subscriptions and stops the timers, so the two must stay
 * paired. Moment changes and onUpdate go through requestUpdate, which is skipped while
 * pendingUpdate is set, and ticks of the renderer's timer push fresh views. Size and orientation
 * changes recompute width and height, but the views are redrawn only when the renderer reports a
 * change while the controller is started.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.CacheSettings;
import rs.lib.util.DeviceUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.WidgetMomentChangeEvent;
import yo.host.session.HostSession;
import yo.host.notification.OngoingNotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.DayInfo;
import yo.widget.DisplaySettings;
import yo.widget.WidgetController;
import yo.widget.WidgetSizeOptions;
import yo.widget.forecast.view.ForecastStyle;
import yo.widget.forecast.view.ForecastViewController;

public class ForecastWidgetController extends WidgetController implements Host.OrientationListener, ForecastDecorator {
	/**
	 * Launcher-reported sizes in dip, stored without correction; each size recomputation starts
	 * from this value.
	 */
	private WidgetSizeOptions widgetOptions;
	private ForecastViewController renderer;
    /**
     * Registered in onStart. Each remote-config update turns forecast auto-update on or off to
     * match the aggressive background download flag.
     */
    private EventListener autoUpdateListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            boolean autoUpdate = Host.getInstance().getImageCache().isAggressiveBackgroundDownloadAllowed();
            widgetModel.getLocation().weather.forecast.setAutoUpdate(autoUpdate);
        }
    };
    /**
     * When the location delta reports a switch and the weather cache is enabled, the forecast for
     * the widget's location is reloaded from cache.
     */
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationDelta delta = (LocationDelta) ((DataEvent) event).data;
            if (delta.switched && !RsSystem.isWeatherDisabled && CacheSettings.useWeatherCache) {
                Location location = widgetModel.getLocation();
				Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
            }
		}
	};
	/**
	 * Skips events while an update is already pending; otherwise requests one only for full,
	 * weather, day or location changes.
	 */
	private EventListener momentListener = new EventListener() {
			@Override
			public void onEvent(Event event) {
                if (pendingUpdate) return;
				MomentModelDelta delta = (MomentModelDelta)((DataEvent)event).data;
                if (delta.all || delta.weather || delta.day || delta.location != null) {
                    requestUpdate();
                }
			}
	};
    /**
     * Passes host moment changes to the renderer only when they concern this widget's location,
     * comparing ids without regard to case.
     */
    private EventListener hostEventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
            if (!e.locationId.equalsIgnoreCase(widgetModel.getLocation().getId())) return;
            renderer.onLocationUpdated(e);
        }
    };
	
	/**
	 * Launch intents open an activity and all others are broadcasts. FLAG_UPDATE_CURRENT
	 * overwrites the extras of an existing matching PendingIntent with the same request code,
	 * which is why callers take a new code from nextRequestCode each time.
	 */
	private PendingIntent createPendingIntent(Intent intent, boolean isLaunch, int requestCode){
		if (isLaunch) {
			return PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * A launch intent is the one built by OngoingNotificationController, with action open.
	 * Otherwise the intent is a widget-update broadcast to ForecastWidgetProvider carrying the
	 * item index under extra_item_id.
	 */
	private Intent createIntent(boolean isLaunch, int dayIndex) {
		Intent intent;
		if (isLaunch) {
			intent = OngoingNotificationController.createIntent(context);
			intent.setAction("open");
		} else {
			intent = new Intent(getContext(), ForecastWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("extra_item_id", dayIndex);
		}
		return intent;
	}

	public ForecastWidgetController(Context context, DisplaySettings displaySettings) {
		super(context, displaySettings);

		// Day taps carry the widget id, the location id and the day's ISO date.
		ForecastIntentFactory forecastIntentFactory = new ForecastIntentFactory() {

			@Override
			public PendingIntent createForecastIntent(int index, boolean isLaunch, LocationInfo locationInfo, Date date) {
				Intent intent = createIntent(isLaunch, index);
				putDateExtras(intent, date);
				int requestCode = nextRequestCode();
				return createPendingIntent(intent, isLaunch, requestCode);
			}
		};

		// Location taps use item index -1 and carry the location id, an optional ISO date-time and
		// the widget id.
		LocationIntentFactory locationIntentFactory = new LocationIntentFactory() {

			@Override
			public PendingIntent createLocationIntent(int dayIndex, boolean isLaunch, LocationInfo locationInfo,
					Date date) {
				Intent intent = createIntent(isLaunch, -1);
				putLocationExtras(intent, locationInfo, date);
				int requestCode = nextRequestCode();
				return createPendingIntent(intent, isLaunch, requestCode);
			}
		};

        boolean isPortrait = false;

		// Orientation is read once here; later changes arrive through onOrientationChanged.
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		}
        int widgetWidth;

        int widgetHeight;

        // On API 15 and below with no size override, launcher options are not read. The size is
        // fixed at 320 by 110 dip, or 640 wide on tablets, with min equal to max, so both
        // orientations get the same size.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getSizeOverride() == null) {
            DisplayMetrics dm = new DisplayMetrics();
            Display defaultDisplay = ((WindowManager) RsSystem.getInstance().getContext()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            defaultDisplay.getMetrics(dm);
            int minWidth = DeviceUtils.isTablet(this.context) ? 640: 320;
            int maxWidth = minWidth;
            int minHeight = 110;
            int maxHeight = minHeight;
            widgetOptions = new WidgetSizeOptions(minWidth, minHeight, maxWidth,
                    maxHeight);
            widgetWidth = LayoutUtils.convertDipToPixels(this.context, widgetOptions.minWidth);
            widgetHeight = LayoutUtils.convertDipToPixels(this.context, widgetOptions.minHeight);
        }
        else {
            WidgetSizeOptions sizeOptions;
            // With no override, the launcher sizes pass through checkProblemWidgetSize before use.
            if (getSizeOverride() == null) {
                Bundle widgetOptionBundle = getAppWidgetOptions();
                widgetOptions = new WidgetSizeOptions(widgetOptionBundle);
                sizeOptions = checkProblemWidgetSize(widgetOptions);

            }
            else {
                // The launcher's sizes are kept too, for a later size or orientation change.
                widgetOptions = new WidgetSizeOptions(getAppWidgetOptions());
                sizeOptions = getSizeOverride();
            }
            // Portrait takes the min width with the max height, and landscape the max width with
            // the min height. Sizes of 250-320 by 110-180 dip give 250 by 180 in portrait and 320
            // by 110 in landscape, then converted to pixels.
            if (isPortrait) {
                widgetWidth = LayoutUtils.convertDipToPixels(this.context, sizeOptions.minWidth);
                widgetHeight = LayoutUtils.convertDipToPixels(this.context, sizeOptions.maxHeight);
            }
            else {
                widgetWidth = LayoutUtils.convertDipToPixels(this.context, sizeOptions.maxWidth);
                widgetHeight = LayoutUtils.convertDipToPixels(this.context, sizeOptions.minHeight);
            }
            Logger.log("init: ForecastWidgetController() isPortrait=" + isPortrait);
        }

        DayInfo dayInfo = getState();
        MomentModel momentModel = this.widgetModel.getMomentModel();
        renderer = new ForecastViewController(momentModel);
		// The renderer gets its style, size and both intent factories. This controller serves as
		// the footer until the widget's day settings supply one.
		renderer.setViewConfiguration(ForecastStyle.fromWidgetState(dayInfo, displaySettings));
		renderer.setSize(widgetWidth, widgetHeight, isPortrait);
		renderer.setListener(forecastIntentFactory);
		renderer.setCallback(locationIntentFactory);
		renderer.setFooter(this);
		// Each tick of the renderer's timer rebuilds and pushes the views directly, without going
		// through requestUpdate.
		renderer.timer.onTick.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				updateRemoteViews();
			}
		});
		DisplaySettings daySettings = dayInfo.getDisplaySettings(getWidgetId());
		if (daySettings != null) {
			renderer.setFooter(daySettings.getFooter());
		}
		// Construction is marked complete only after the renderer is fully set up.
		initialized = true;
	}

	/**
	 * Returns an adjusted copy of the sizes. A launcher min width whose pixel value exceeds the
	 * display's shorter side, or is zero or less, counts as suspicious. In portrait that width is
	 * replaced by the display width less one forecast cell, in dip: a 1080 px display, a 150 px
	 * cell and density 3 give 310. Zero max width, min height and max height are then filled from
	 * the min width, 124 and the min height.
	 */
	private WidgetSizeOptions checkProblemWidgetSize(WidgetSizeOptions w) {
		log("ForecastWidgetController", "checkProblemWidgetSize: %s", w);
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		int minWidthPx = LayoutUtils.convertDipToPixels(context, w.minWidth);
		int minPixelDimen = Math.min(m.widthPixels, m.heightPixels);
		boolean isPortrait = false;

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		}
		boolean isSuspiciousDevice = minWidthPx > minPixelDimen || minWidthPx <= 0;
		WidgetSizeOptions result = w.copy();
		// Registers this controller for orientation changes each time sizes are checked; onStop
		// removes it.
		Host.getInstance().addOrientationListener(this);
		log("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
		if (isSuspiciousDevice && isPortrait) {
			int gap = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			int customMinWidth = (int)((m.widthPixels - gap) / m.density); 
			result.minWidth = customMinWidth;
			if (result.maxWidth == 0) result.maxWidth = result.minWidth;
			if (result.minHeight == 0) result.minHeight = 124;
			if (result.maxHeight == 0) result.maxHeight = result.minHeight;
			log("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", m.widthPixels, m.heightPixels, m.density, customMinWidth);
		}
		Logger.log("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + w.minWidth + ", maxWidth=" + w.maxWidth
				+ ", minHeight=" + w.minHeight + ", maxHeight=" + w.maxHeight + ", display.width=" + m.widthPixels + ", display.height=" + m.heightPixels);
		if (isPortrait) {
			result.minHeight = w.maxHeight;
		}
		log("ForecastWidgetController", "checkProblemWidgetSize: using %s", result);
		return result;
	}

	/**
	 * The location id written is the widget's current location, not the one in locationInfo. The
	 * ISO date-time is added only when date is non-null.
	 */
	protected void putLocationExtras(Intent intent, LocationInfo locationInfo, Date date) {
		locationInfo.getId();
		intent.putExtra("locationId", widgetModel.getLocation().getId());
		if (date != null) {
			intent.putExtra("time", TimeUtils.formatIsoDateTime(date));
		}
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetModel.getDisplaySettings().widgetId);
	}

	private void putDateExtras(Intent intent, Date date) {
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetModel.getDisplaySettings().widgetId);
		intent.putExtra("locationId", widgetModel.getLocation().getId());
		intent.putExtra("date", TimeUtils.formatIsoDate(date));
	}

	/**
	 * New launcher sizes replace the stored ones before the size is recomputed.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Bundle newOptions) {
		super.onAppWidgetOptionsChanged(newOptions);
		log("ForecastWidgetController", "onAppWidgetOptionsChanged", new Object[0]);
		widgetOptions = new WidgetSizeOptions(newOptions);
		updateWidgetSize();
	}

	/**
	 * Recomputes widget size after size or orientation changes and redraws only if the size changed
	 * and the controller is started.
	 */
	private void updateWidgetSize() {
		// Correction works on a local value, so the field keeps the raw launcher sizes for later
		// recomputation. A size override then replaces the corrected sizes entirely.
		WidgetSizeOptions widgetOptions = this.widgetOptions;
        widgetOptions = checkProblemWidgetSize(widgetOptions);

		if (getSizeOverride() != null) {
			widgetOptions = getSizeOverride();
		}

		boolean isPortrait = false;

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		}

		int widgetWidth;
		int widgetHeight;
		if (isPortrait) {
			widgetWidth = LayoutUtils.convertDipToPixels(context, widgetOptions.minWidth);
			widgetHeight = LayoutUtils.convertDipToPixels(context, widgetOptions.maxHeight);
		}
		else {
			widgetWidth = LayoutUtils.convertDipToPixels(context, widgetOptions.maxWidth);
			widgetHeight = LayoutUtils.convertDipToPixels(context, widgetOptions.minHeight);
		}
		DayInfo dayInfo = getState();
		// The style is refreshed from the widget's current day settings before resizing.
		renderer.setViewConfiguration(ForecastStyle.fromWidgetState(dayInfo, dayInfo.getDisplaySettings(getWidgetId())));
		// setSize reports whether the size changed; views are pushed only then, and only while the
		// controller is started.
		if (renderer.setSize(widgetWidth, widgetHeight, isPortrait)) {
			if (isStarted()) {
				updateRemoteViews();
			}
		}
	}

	/**
	 * Subscribes to location changes and loads cached weather. It then sets the forecast
	 * auto-updater to background use with long retry intervals and turns it on or off per the
	 * config flag. An update is requested before the moment listener is added. Each listener added
	 * here is removed in onStop.
	 */
	@Override
	protected void onStart() {
		Location location = widgetModel.getLocation();
		location.onChange.add(locationListener);
		LocationWeather weather = location.weather;
        RemoteConfigController imageCache = Host.getInstance().getImageCache();
        if (!RsSystem.isWeatherDisabled) {
            if (CacheSettings.useWeatherCache) {
				Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
            }
            ForecastWeather forecastWeather = weather.forecast;
            WeatherUpdater updater = forecastWeather.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            forecastWeather.setAutoUpdate(imageCache.isAggressiveBackgroundDownloadAllowed());
		}
		imageCache.configUpdated.add(autoUpdateListener);
        requestUpdate();
		widgetModel.getMomentModel().onChange.add(momentListener);
        Host.getInstance().getState().widgetMomentChanged.add(hostEventListener);
	}

	/**
	 * Detaches every listener and stops both timers; the location listener is removed only if it
	 * is present.
	 */
	@Override
	protected void onStop() {
		Location location = widgetModel.getLocation();
		if (location.onChange.has(locationListener)) {
			location.onChange.remove(locationListener);
		}

		widgetModel.getMomentModel().onChange.remove(momentListener);
        Host.getInstance().getState().widgetMomentChanged.remove(hostEventListener);
        Host.getInstance().removeOrientationListener(this);
        refreshTimer.stop();
        Host.getInstance().getImageCache().configUpdated.remove(autoUpdateListener);
        renderer.stopTimer();
	}

	@Override
	public void setupViews(RemoteViews rv) {
		// Common views are always set up; the buttons and the configuration tap are added only
		// once the host is ready. The static counter gives each configuration PendingIntent its
		// own request code, so earlier ones are not overwritten.
		setupCommonViews(rv);
		if (!hostReady) {
			return;
		}
		setupButtons(rv);
		ForecastWidgetController.requestCounter++;
		int requestCode = ForecastWidgetController.requestCounter;
		Intent intent = createActivityIntent(ForecastWidgetConfigurationActivity.class);
		rv.setOnClickPendingIntent(R.id.btn_configuration,	PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void onDestroy() {
		renderer.release();
	}

	@Override
	public void onOrientationChanged(boolean isPortrait) {
		log("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);
		// Do not use this on api lower than 16
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) return;
		// After resizing, a full update is also requested unless one is already pending.
		updateWidgetSize();
		onUpdate();
	}

	/**
	 * Nothing is pushed when createRemoteViews returns null, which happens after destroy or when
	 * the host has no session.
	 */
	@Override
	protected void updateRemoteViews() {
		log("ForecastWidgetController", "doUpdateRemoteViews", new Object[0]);
		RemoteViews rv = createRemoteViews();
		if (rv == null) return;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(getWidgetId(), rv);
	}

	@Nullable
	@Override
	public RemoteViews createRemoteViews() {
        if (destroyed) {
            return null;
        }
        DisplaySettings ds = widgetModel.getDisplaySettings();
		int selectedDayIndex;
		// Before the host is ready, day index 0 is shown. Once ready, the session's selected day
		// is used, and a missing session yields null.
		if (hostReady) {
			HostSession hostState = Host.getInstance().getState();
			if (hostState == null) {
				return null;
			}
			selectedDayIndex = hostState.getSelectedDay(ds.widgetId);
		} else {
			selectedDayIndex = 0;
		}
		log("ForecastWidgetController", "createView: id=%d, selectedDay=%d", ds.widgetId, selectedDayIndex);
		DayInfo dayInfo = getState();
		// Selected day, style, pending flag, button visibility and footer are reapplied on every
		// build, so the renderer reflects the settings at build time.
		renderer.setSelectedDay(selectedDayIndex);
		renderer.setViewConfiguration(ForecastStyle.fromWidgetState(dayInfo, ds));
		renderer.setPendingUpdate(pendingUpdate);
		renderer.setConfigButtonVisible(ds.isButtonsVisible());
		DisplaySettings daySettings = dayInfo.getDisplaySettings(getWidgetId());
		if (daySettings != null) {
			renderer.setFooter(daySettings.getFooter());
		}
        return renderer.createRemoteViews();
	}

	@Override
	public void onReceive(Intent intent) {
		log("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", widgetModel.getDisplaySettings().widgetId, intent);
		if (widgetModel == null) {
			return;
		}

		// Intents are ignored until the controller is ready; after that, the renderer handles
		// them.
		if (!isReady()) return;
		renderer.onReceive(intent);
	}

	@Override
	public void onUpdate() {
        // Repeated update calls collapse into one while an update is pending.
        if (pendingUpdate) return;
        requestUpdate();
	}

	@Override
	public void onWidgetSizeChanged(WidgetSizeOptions options) {
		super.onWidgetSizeChanged(options);
		updateWidgetSize();
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
		// The renderer's interaction flag follows widget visibility.
		renderer.setInteractionEnabled(isVisible);
	}
}
