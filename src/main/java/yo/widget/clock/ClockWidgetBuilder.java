/*
 * Builds a clock widget's RemoteViews, with an optional forecast strip beneath the clock. Callers
 * first pass a ForecastStyle with setForecastInfo, which shares it with the clock content and the
 * forecast controller, then call updateSize. updateSize decides whether the widget is extended,
 * and buildRemoteViews reads that flag to choose the layout and to build the forecast.
 * handleIntent forwards intents to the forecast only while extended.
 */
package yo.widget.clock;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import rs.lib.RsSystem;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.clock.views.ExtendedClockWidget;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.forecast.view.ForecastStyle;
import yo.widget.forecast.view.ForecastViewController;
import yo.widget.forecast.view.style.CellStyle;

public class ClockWidgetBuilder {
	private final ClockWidgetContent content;
	private ForecastViewController forecastLayout;
	private Context context;
	private int selectedDay;
	private boolean expanded;
	private ForecastIntentFactory forecastListener;
	private ForecastStyle forecastInfo;
	private LocationIntentFactory locationIntentFactory;
	private boolean extended;

	/**
	 * The forecast controller shares the clock's moment model and hides its own title and time,
	 * since the clock part already shows them.
	 */
	public ClockWidgetBuilder(MomentModel momentModel) {
		context = RsSystem.getInstance().getContext();
		content = new ClockWidgetContent(momentModel);
		forecastLayout = new ForecastViewController(momentModel);
		forecastLayout.showTitle = false;
		forecastLayout.showTime = false;
	}

	public RemoteViews buildRemoteViews() {
		// The calendar and click targets on the clock and interaction on the forecast are enabled
		// only in expanded mode.
		content.setCalendarEnabled(isExpanded());
		forecastLayout.setInteractionEnabled(isExpanded());
		
		ExtendedClockWidget result = new ExtendedClockWidget();
		// Requires setForecastInfo first, because forecastInfo is read here without a null check.
		result.backgroundResId = forecastInfo.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
		result.backgroundColor = forecastInfo.backgroundColor;
		result.alpha = forecastInfo.backgroundAlpha;
		// 0 is not a valid resource, so ClockWidgetContent uses its own default background. The
		// top-rounded drawable is used only when an extended, rounded widget stacks the forecast
		// below the clock.
		content.backgroundResId = forecastInfo.roundedCorners && extended ? R.drawable.small_widget_top_rounded_background : 0;
		// The forecast is styled and gets the full layout only when the widget is extended and the
		// forecast is in portrait mode.
		boolean noForecast = !extended || !forecastLayout.isPortraitMode();
		boolean showForecast = !noForecast;
		// Reset on every build so that a style from an earlier build does not carry over once the
		// forecast is hidden.
		content.backgroundStyle = null;
		if (showForecast) {
			content.backgroundStyle = CellStyle.createBackgroundStyle(forecastInfo, false);
		}
		result.clockWidget = content.buildRemoteViews();
		// The content returns null when the location info is missing, and the whole widget is then
		// skipped.
		if (result.clockWidget == null) return null;
		int layoutResId = R.layout.clock_small_extended_widget_layout;
		if (extended) {
			forecastLayout.setSelectedDay(selectedDay);
			forecastLayout.setListener(forecastListener);
			forecastLayout.setCallback(locationIntentFactory);
			result.forecastWidget = forecastLayout.buildLayout();
			// With the widget extended, portrait gets the full forecast layout and landscape the
			// small one. Otherwise the clock-only layout is kept.
			layoutResId = showForecast ? R.layout.clock_small_extended_widget_forecast_layout : R.layout.clock_small_extended_widget_small_forecast_layout;
		}
		result.setLayoutResId(layoutResId);
		return result.buildRemoteViews();
	}

	public void setForecastInfo(ForecastStyle forecastInfo) {
		this.forecastInfo = forecastInfo;
		content.setForecastData(forecastInfo);
		forecastLayout.setViewConfiguration(forecastInfo);
	}

	public ClockWidgetContent getContent() {
		return content;
	}

	/**
	 * Passes the same flag both to the clock's compact mode and to the forecast controller's
	 * pending-update state.
	 */
	public void setCompactMode(boolean v) {
		content.setCompact(v);
		forecastLayout.setPendingUpdate(v);
	}

	/**
	 * Splits the height h between the clock and the forecast. For example, with minHeight 100, a
	 * margin of 8 and a minimum forecast height of 150, h 200 is below 258, so the clock gets 100
	 * and there is no forecast. With h 300, the clock gets 108 and the forecast gets 192.
	 */
	public void updateSize(int w, int h, boolean portrait) {
		int minHeight = context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);
		
		// Cleared first, so every early return leaves the widget in its non-extended state.
		extended = false;
		
		if (h < minHeight) {
			// A widget shorter than the big clock height gets the whole size as it is, and no
			// forecast.
			content.setSize(w, h, portrait);
			return;
		}
		LayoutUtils.convertDipToPixels(context, 32);
		int minForecastHeight = forecastLayout.getMinHeight();
		int clockHeight = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin) + minHeight;
		
		if (h < minForecastHeight + clockHeight) {
			// There is not enough room for the forecast, so the clock is capped at the minimum big
			// height.
			content.setSize(w, minHeight, portrait);
		} else {
			content.setSize(w, clockHeight, portrait);
			forecastLayout.setSize(w, h - clockHeight, portrait);
			extended = true;
		}
	}

	public void setForecastListener(ForecastIntentFactory listener) {
		forecastListener = listener;
	}

	public void setLocationIntentFactory(LocationIntentFactory callback) {
		this.locationIntentFactory = callback;
		
	}

	public void handleIntent(Intent intent) {
		// Without the forecast part, there is nothing to pass forecast intents to.
		if (!extended) return;
		forecastLayout.onReceive(intent);
	}

	public void setSelectedDay(int value) {
		selectedDay = value;
	}

	public void setExpanded(boolean value) {
		expanded = value;
	}

	public boolean isExpanded() {
		return expanded;
	}
}
