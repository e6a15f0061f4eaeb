package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.app.R;
import yo.host.Host;
import yo.host.notification.OngoingNotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.forecast.ForecastDecorator;
import yo.widget.views.RemoteViewsUtils;

/**
 * One placed widget: its settings, its own location and moment model, and the pushing of its
 * RemoteViews. Subclasses build the views; the hooks come in two spellings (doStart/onStart,
 * doStop/onStop, doUpdateRemoteViews/updateRemoteViews, handleIntent/onReceive, update/onUpdate)
 * and both are called. Updates are coalesced: requestUpdate posts one redraw to the main thread.
 */
public abstract class WidgetController implements ForecastDecorator {
	/**
	 * The widget is drawn anew this often, so the live day and the time bar follow the clock.
	 */
	private static final long REFRESH_INTERVAL_MS = 15 * 60 * 1000L;
	/**
	 * Shared by all controllers, so nextRequestCode gives distinct codes across widgets in the
	 * process.
	 */
	protected static int requestCounter;

	protected final Context context;
	protected final WidgetModel widgetModel;
	protected final DisplaySettings displaySettings;
	protected final int layout;
	/**
	 * The screen is off: model changes are not drawn.
	 */
	protected boolean isPaused;
	protected boolean pendingUpdate;
	protected boolean initialized;
	protected boolean hostReady;
	protected boolean destroyed;
	protected int lastRequestCode;
	protected final Timer refreshTimer = new Timer(REFRESH_INTERVAL_MS);
	private boolean started;
	private WidgetSizeOptions sizeOverride;
	private final WeatherIconPicker iconPicker = new WeatherIconPicker();

	public WidgetController(Context context, DisplaySettings displaySettings) {
		this.context = context;
		this.displaySettings = displaySettings;
		layout = displaySettings.layout;
		// This controller claims the settings' footer; dispose clears it only while it still holds
		// it.
		displaySettings.footer = this;
		// Read once, when the controller is made.
		hostReady = Host.getInstance().getState() != null;
		widgetModel = new WidgetModel(displaySettings);
		refreshTimer.onTick.add(refreshTick);
	}

	public void start() {
		// Starting twice does nothing, and a disposed controller never starts again.
		if (started || destroyed) return;
		started = true;
		refreshTimer.start();
		doStart();
		onStart();
	}

	public void stop() {
		if (!started) return;
		started = false;
		refreshTimer.stop();
		doStop();
		onStop();
	}

	public void dispose() {
		// Stopped before destroyed is set, so the stop hooks still run; a redraw already posted
		// then skips.
		stop();
		destroyed = true;
		onDestroy();
		refreshTimer.dispose();
		if (displaySettings.footer == this) displaySettings.footer = null;
		widgetModel.dispose();
	}

	protected void doStart() {
	}

	protected void onStart() {
	}

	protected void doStop() {
	}

	protected void onStop() {
	}

	public void onDestroy() {
	}

	protected void doUpdateRemoteViews() {
	}

	protected void updateRemoteViews() {
	}

	public abstract RemoteViews createRemoteViews();

	/**
	 * Draws the widget once on the main thread, however many requests come before that.
	 */
	public void requestUpdate() {
		// A redraw already queued or a disposed controller makes this a no-op.
		if (pendingUpdate || destroyed) return;
		pendingUpdate = true;
		RsSystem.getInstance().mainThread.post(new Runnable() {
			@Override
			public void run() {
				// Cleared before drawing, so a request made while drawing queues another redraw.
				pendingUpdate = false;
				// Nothing is drawn before the location's info is known; its arrival changes the
				// moment model, which asks again.
				if (destroyed || widgetModel.getLocation().getInfo() == null) return;
				// Both spellings run, doUpdateRemoteViews first.
				doUpdateRemoteViews();
				updateRemoteViews();
			}
		});
	}

	public void update() {
		onUpdate();
	}

	public void onUpdate() {
		requestUpdate();
	}

	/**
	 * A broadcast of one of the widget's own taps.
	 */
	public void handleIntent(Intent intent) {
		onReceive(intent);
	}

	public void onReceive(Intent intent) {
	}

	/**
	 * Shows another location; false when the widget shows it already.
	 */
	public boolean handleLocationChange(String locationId) {
		Location location = widgetModel.getLocation();
		// The same id returns false without a redraw.
		if (RsUtil.equal(location.getId(), locationId)) return false;
		// The settings take the new id too, so it is written with the widgets' settings.
		displaySettings.locationId = locationId;
		location.setId(locationId);
		requestUpdate();
		return true;
	}

	/**
	 * Downloads the weather of the location anew, past the caches.
	 */
	public void refresh() {
		LocationWeather weather = widgetModel.getLocation().weather;
		weather.current.reload(true);
		weather.forecast.reload(true);
		requestUpdate();
	}

	public void onAppWidgetOptionsChanged(Bundle newOptions) {
		log("WidgetController", "onAppWidgetOptionsChanged: %s", new WidgetSizeOptions(newOptions));
	}

	/**
	 * From now on the widget is laid out for these sizes instead of the launcher's.
	 */
	public void onWidgetSizeChanged(WidgetSizeOptions options) {
		sizeOverride = options;
		requestUpdate();
	}

	public void onVisibilityChanged(boolean isVisible) {
		isPaused = !isVisible;
		// Hiding only pauses; showing again redraws at once to catch up with changes missed while
		// paused.
		if (isVisible) requestUpdate();
	}

	@Override
	public void decorate(RemoteViews views) {
		setupViews(views);
	}

	public void setupViews(RemoteViews views) {
		setupCommonViews(views);
	}

	public boolean isReady() {
		return hostReady && started && !destroyed;
	}

	public boolean isStarted() {
		return started;
	}

	public Context getContext() {
		return context;
	}

	public int getWidgetId() {
		return displaySettings.widgetId;
	}

	public WidgetModel getWidgetModel() {
		return widgetModel;
	}

	/**
	 * The settings of all widgets and their shared look.
	 */
	public DayInfo getState() {
		return Host.getInstance().getModel().getWidgetItems();
	}

	public WidgetSizeOptions getSizeOverride() {
		return sizeOverride;
	}

	public Bundle getAppWidgetOptions() {
		return AppWidgetManager.getInstance(context).getAppWidgetOptions(getWidgetId());
	}

	protected int nextRequestCode() {
		return ++requestCounter;
	}

	/**
	 * Opens the app at the location.
	 */
	public static PendingIntent createClickIntent(Context context, int widgetId, String locationId, int kind) {
		Intent intent = OngoingNotificationController.createIntent(context, locationId, null, null);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Each widget kind has its own request code, so the widgets' intents stay apart.
		return PendingIntent.getActivity(context, widgetId * 10 + kind, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent createClickIntent() {
		return createClickIntent(context, getWidgetId(), widgetModel.getLocation().getId(), displaySettings.type);
	}

	/**
	 * Sent back to the widget: the weather of its location is downloaded anew (handleIntent ->
	 * refresh).
	 */
	public PendingIntent createRefreshIntent() {
		Intent intent = new Intent(context, WidgetManager.getProviderClass(displaySettings.type));
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// All refresh intents share request code 0, so this per-widget data keeps them apart.
		intent.setData(Uri.parse("widget://refresh/" + getWidgetId()));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
		intent.putExtra("locationId", widgetModel.getLocation().getId());
		// FLAG_UPDATE_CURRENT puts the current locationId into an existing intent of the widget.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * An activity of this widget, such as its configuration.
	 */
	public Intent createActivityIntent(Class cls) {
		Intent intent = new Intent(context, cls);
		// The data keeps the intents of different widgets apart.
		intent.setData(Uri.parse("widget://" + getWidgetId()));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
		return intent;
	}

	protected void log(String tag, String format, Object... args) {
		Logger.log(tag, "widget " + getWidgetId() + ": " + format, args);
	}

	public void updateBackground(RemoteViews views, int viewId) {
		DayInfo state = getState();
		views.setImageViewResource(viewId, state.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);
		// Alpha 0.3 gives (int) 76.5 = 76.
		RemoteViewsUtils.setAlpha(views, viewId, (int) (state.getBackgroundAlpha() * 255));
		// The colour is made opaque, so only the alpha above makes it see-through: 0x00336699
		// becomes 0xff336699.
		RemoteViewsUtils.setColorFilter(views, viewId, 0xff000000 | state.backgroundColor);
	}

	public void applyTextColor(RemoteViews views, int viewId) {
		// Made opaque like the background colour.
		views.setTextColor(viewId, 0xff000000 | getState().textColor);
	}

	public void setText(RemoteViews views, int viewId, String text) {
		views.setTextViewText(viewId, text);
		applyTextColor(views, viewId);
	}

	/**
	 * The icon of the moment's weather from the widgets' icon set; hidden without weather.
	 */
	public void updateWeatherIcon(RemoteViews views, int viewId) {
		MomentModel model = widgetModel.getMomentModel();
		Weather weather = model.weather;
		// Expired weather hides the icon as well as no weather.
		boolean visible = weather.have && !weather.isExpired();
		views.setViewVisibility(viewId, visible ? View.VISIBLE : View.INVISIBLE);
		if (!visible) return;
		String iconSet = getState().getIconSet();
		// The picker's offset is added to the set's base; setWeatherIcon hides an offset outside
		// 0..9.
		int resId = WeatherIconUtils.getIconBaseId(iconSet) + iconPicker.pickForDayTime(weather, model.isNight());
		WeatherIconUtils.setWeatherIcon(views, viewId, iconSet, resId);
	}

	public void finalizeViews(RemoteViews views) {
		setupCommonViews(views);
	}

	public void updateCommonViews(RemoteViews views) {
		setupCommonViews(views);
	}

	/**
	 * The configuration button takes the text colour.
	 */
	public void setupCommonViews(RemoteViews views) {
		RemoteViewsUtils.setColorFilter(views, R.id.iv_configuration, 0xff000000 | getState().textColor);
	}

	/**
	 * The buttons show once the host is ready to open them.
	 */
	public void setupButtons(RemoteViews views) {
		views.setViewVisibility(R.id.btn_configuration, View.VISIBLE);
	}

	private final EventListener refreshTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Ticks while paused draw nothing; onVisibilityChanged redraws when the widget shows
			// again.
			if (!isPaused) update();
		}
	};

	/**
	 * The widget's location and the model of its moment.
	 */
	public static class WidgetModel {
		private final DisplaySettings displaySettings;
		private final Location location;
		private final MomentModel momentModel;

		public WidgetModel(DisplaySettings displaySettings) {
			this.displaySettings = displaySettings;
			// Each widget has its own Location on the main thread, apart from the app's.
			location = new Location(Host.getInstance().getModel().getLocationManager(), RsSystem.getInstance().mainThread);
			location.setId(displaySettings.locationId);
			momentModel = new MomentModel(location);
		}

		public DisplaySettings getDisplaySettings() {
			return displaySettings;
		}

		public Location getLocation() {
			return location;
		}

		public MomentModel getMomentModel() {
			return momentModel;
		}

		public void dispose() {
			// The moment model goes before the location it was built on.
			momentModel.dispose();
			location.dispose();
		}
	}
}
