/*
 * Builds the RemoteViews for the live first cell of the forecast. With showLocation set it shows
 * the Today label, the location name and an optional date; otherwise it shows the label,
 * temperature and weather icon. buildRemoteViews then adds the background, the click intent and
 * the day tint.
 */
package yo.widget.forecast.view;

import android.view.View;
import android.widget.RemoteViews;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WeatherIconUtils;
import yo.widget.views.RemoteViewsUtils;

public class TodayCell extends DayCell {
	private boolean showDate;
	private boolean showLocation;
	private String locationName;

	public TodayCell() {

	}

	/**
	 * Compact mode applies the fixed text sizes when minWidth is smaller than widthDp converted to
	 * pixels. The icon resource is the base id for iconName plus iconOffset.
	 */
	protected void populateDayCell(RemoteViews views) {
		int minWidthPx = this.minWidth;
		int widthPx = LayoutUtils.convertDipToPixels(context, widthDp);
		int compactMode = minWidthPx < widthPx? 1:0;
		views.setTextViewText(R.id.today_name, RsLocale.get("Today"));
		if (compactMode == 1) {
			RemoteViewsUtils.setTextSize(views, R.id.today_name, this.dayNameTextSize);
		}
		views.setViewVisibility(R.id.today_name, View.VISIBLE);
		applyTextColor(views, R.id.today_name);
		views.setViewVisibility(R.id.day_name, View.GONE);
		views.setTextViewText(R.id.day_temperature, this.temperatureText);
		views.setTextColor(R.id.day_temperature, this.textColor);
		views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
		if (compactMode == 1) {
			RemoteViewsUtils.setTextSize(views, R.id.day_temperature, this.temperatureTextSize);
		}
		int iconVisibility = this.iconVisible ? View.VISIBLE : View.INVISIBLE;
		views.setViewVisibility(R.id.day_weather_icon, iconVisibility);
		if (iconVisibility == View.VISIBLE) {
			String iconName = this.iconName;
			int iconResId = WeatherIconUtils.getIconResId(iconName);
            iconResId += iconOffset;
			WeatherIconUtils.setIcon(views, R.id.day_weather_icon, iconName, iconResId);
		}
	}

	@Override
	public RemoteViews buildRemoteViews() {
		RemoteViews view = new RemoteViews(context.getPackageName(), layoutResId);
		if (showLocation) {
			fillLocationView(view);
		} else {
			populateDayCell(view);
		}
		// The tint on the day view is applied only when the day section is visible.
		applyBackground(view, dayVisible);
		if (clickIntent != null) {
			view.setOnClickPendingIntent(R.id.day_container, clickIntent);
		}
		if (dayVisible) {
			RemoteViewsUtils.setBackgroundColor(view, R.id.day, this.dayTint);
		}
		return view;
	}

	private void fillLocationView(RemoteViews views) {
		views.setTextViewText(R.id.today_name, RsLocale.get("Today"));
		views.setViewVisibility(R.id.today_name, View.VISIBLE);
		views.setTextViewText(R.id.location_name, this.locationName);
		// Visibility follows showLocation, which is always true on this path because
		// buildRemoteViews calls this method only when it is set.
		views.setViewVisibility(R.id.location_name, showLocation? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.today_date,showDate? View.VISIBLE : View.GONE);

		// The date line reuses dayNameText, which holds this cell's formatted date.
		if (showDate) {
			views.setTextViewText(R.id.today_date, dayNameText);
			applyTextColor(views, R.id.today_date);
		}

		views.setTextColor(R.id.location_name, textColor);
		views.setTextColor(R.id.today_name, textColor);
	}

	public void setShowDate(boolean showDate) {
		this.showDate = showDate;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

}
