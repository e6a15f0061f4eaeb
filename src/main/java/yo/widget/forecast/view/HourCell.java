/*
 * Builds the RemoteViews for one hourly forecast cell from public fields set by its owner: time
 * text, temperature, weather icon, a tinted background image and a click intent. buildRemoteViews
 * fills each part in turn, then binds the click and a background color to the same cell view.
 */
package yo.widget.forecast.view;

import android.app.PendingIntent;
import androidx.annotation.DrawableRes;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WeatherIconUtils;
import yo.widget.views.RemoteViewsUtils;

public class HourCell extends ForecastItemBase {
	public CharSequence timeText;
	public CharSequence temperatureText;
	@DrawableRes
	public int cellBackgroundResId;
	public String iconName;
	public int weatherIconResId;
	public boolean fadeEnabled;
	public Integer cellTextColor;
	public int cellBackgroundColor;
	public PendingIntent clickIntent;

	@Override
	public RemoteViews buildRemoteViews() {
		RemoteViews view = new RemoteViews(context.getPackageName(), layoutResId);
		fillTimeView(view);
		fillTemperatureView(view);
		fillIconView(view);
		fillBackground(view);
		view.setOnClickPendingIntent(R.id.cell, clickIntent);
		RemoteViewsUtils.setBackgroundColor(view, R.id.cell, cellBackgroundColor);
		return view;
	}

	private void fillTimeView(RemoteViews view) {
		// Only an empty string hides the time; null text leaves the view visible.
		view.setViewVisibility(R.id.time, !"".equals(timeText)? View.VISIBLE : View.GONE);
		view.setTextViewText(R.id.time, timeText);
		if (cellTextColor != null) {
			int color = cellTextColor;
			// With fading on and a cell alpha of 0.4 or less, the time text's alpha is 1 - alpha
			// capped at 0.9, so 0.2 gives 204 and 0.05 gives 230; otherwise it is 128.
			int i = (fadeEnabled && alpha <= 0.4f)? Math.round(Math.min(1 - alpha, 0.9f)*255) : 128;
			int RGB_MASK = 0xffffff;
			color = (i << 24)|(color & RGB_MASK);
			view.setTextColor(R.id.time, color);
		}
	}

	private void fillTemperatureView(RemoteViews view) {
		boolean hasTemperature = temperatureText != null;
		if (hasTemperature) {
			view.setTextViewText(R.id.t, temperatureText);
			if (cellTextColor != null) {
				view.setTextColor(R.id.t, cellTextColor);
			}
			view.setViewVisibility(R.id.t, View.VISIBLE);
			return;
		}
		// INVISIBLE rather than GONE keeps the temperature's space in the cell.
		view.setViewVisibility(R.id.t, View.INVISIBLE);
	}

	private void fillIconView(RemoteViews view) {
		// The icon is shown only for a positive icon resource id; 0 means none.
		boolean hasIcon = weatherIconResId > 0;
		view.setViewVisibility(R.id.i, hasIcon? View.VISIBLE : View.INVISIBLE);
		if (hasIcon) {
			WeatherIconUtils.setIcon(view, R.id.i, iconName, weatherIconResId);
		}
	}

	/**
	 * Alpha in the range 0 to 1 is mapped to 0 to 255, so 0.5 gives 127. The filter color is
	 * forced opaque, so transparency comes only from setAlpha.
	 */
	protected void fillBackground(RemoteViews view) {
		int color = backgroundColor;
		view.setInt(R.id.cell, "setAlpha", (int)(255*alpha));
		view.setInt(R.id.cell, "setColorFilter", (0xff000000|color));
		view.setImageViewResource(R.id.cell, cellBackgroundResId);
	}

}
