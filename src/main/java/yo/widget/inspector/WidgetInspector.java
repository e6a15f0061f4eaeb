/*
 * Builds the remote views of the details row. setSize decides how many details share a page, and
 * buildRemoteViews formats the details and shows the slice for the current page. onReceive
 * advances that page and applies the model, so the row is built again. Colours and style come from
 * public fields that are read each time the views are built.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import rs.lib.RsSystem;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.forecast.view.ForecastItemBase;
import yo.widget.forecast.view.ForecastLayoutConfig;
import yo.widget.forecast.view.ForecastStyle;
import yo.widget.views.RemoteViewsUtils;

/**
 * The extra row of a tall forecast widget: the weather of the moment (its description, then
 * feels-like, wind, humidity, pressure, dew point and visibility, as many as the width holds). A
 * tap (a broadcast with extra_target_id 7) turns to the next details.
 */
public class WidgetInspector {
	/**
	 * Width in dp that one detail takes; setSize fits as many whole details as the widget width
	 * allows.
	 */
	private static final int DETAIL_WIDTH_DP = 120;
	public ForecastStyle viewConfiguration;
	public ForecastLayoutConfig layoutConfig;
	public int backgroundColor;
	public float alpha;
	private final MomentModel model;
	private final Location location;
	private boolean enabled = true;
	/**
	 * Never below one, so the page arithmetic in buildRemoteViews never divides by zero.
	 */
	private int detailsPerPage = 1;
	/**
	 * Kept unbounded here; it is reduced modulo the page count only when the views are built.
	 */
	private int page;

	public WidgetInspector(MomentModel model, Location location) {
		this.model = model;
		this.location = location;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public void setSize(int width, int height, boolean portrait) {
		int widthDp = LayoutUtils.convertPixelsToDip(RsSystem.getInstance().getContext(), width);
		// Example: 250 dp gives 250 / 120 = 2 details per page, and a width under 120 dp still
		// gives 1.
		detailsPerPage = Math.max(1, widthDp / DETAIL_WIDTH_DP);
	}

	public ForecastItemBase createView() {
		return new InspectorView();
	}

	/**
	 * The details turn to the next page and the model is applied, so the widget is drawn anew.
	 */
	public void onReceive(Intent intent) {
		// The page is not wrapped here; the modulo in buildRemoteViews maps any count onto the
		// pages that exist.
		page++;
		model.invalidateAll();
		model.apply();
	}

	private List<String> formatDetails(Weather weather) {
		List<String> details = new ArrayList<>();
		// Feels-like, humidity, dew point and visibility go in as formatted; only wind and
		// pressure pass through addDetail, so the list holds four to six entries.
		details.add(WeatherUtil.formatFeelsLike(weather));
		addDetail(details, "Wind", WeatherUtil.formatWindSpeed(weather));
		details.add(WeatherUtil.formatHumidity(weather));
		addDetail(details, "Pressure", WeatherUtil.formatPressureValue(weather));
		details.add(WeatherUtil.formatDewPoint(weather));
		details.add(WeatherUtil.formatVisibility(weather));
		return details;
	}

	/**
	 * A value the formatter gives without its name.
	 */
	private static void addDetail(List<String> details, String key, String value) {
		// A null or empty value adds nothing; otherwise the value gets its localized name in
		// front, separated by a space.
		if (!TextUtils.isEmpty(value)) details.add(RsLocale.get(key) + " " + value);
	}

	private class InspectorView extends ForecastItemBase {
		@Override
		public RemoteViews buildRemoteViews() {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_inspector);
			// The corner is rounded only when a style asks for it; with no style the plain
			// rectangle is used.
			views.setImageViewResource(R.id.inspector_background, viewConfiguration != null && viewConfiguration.roundedCorners ? R.drawable.widget_rect_background_left_bottom_rounded : R.drawable.widget_rect_background);
			// Maps alpha from 0..1 to 0..255, truncating: 0.5 gives 127.
			RemoteViewsUtils.setAlpha(views, R.id.inspector_background, (int) (alpha * 255));
			// Setting the top byte to 0xff makes the filter colour opaque, so transparency comes
			// only from the alpha set above.
			RemoteViewsUtils.setColorFilter(views, R.id.inspector_background, 0xff000000 | backgroundColor);
			// With no style the text is opaque white.
			int textColor = viewConfiguration != null ? 0xff000000 | viewConfiguration.textColor : 0xffffffff;
			Weather weather = model.weather;
			// With no weather the title is null and the detail list stays empty, so both texts are
			// blank.
			String title = weather.have ? WeatherUtil.formatDescription(weather) : null;
			views.setTextViewText(R.id.inspector_title, title);
			views.setTextColor(R.id.inspector_title, textColor);
			List<String> details = weather.have ? formatDetails(weather) : new ArrayList<String>();
			StringBuilder text = new StringBuilder();
			if (!details.isEmpty()) {
				// Rounds up: 6 details at 4 per page give (6 + 3) / 4 = 2 pages.
				int pageCount = (details.size() + detailsPerPage - 1) / detailsPerPage;
				// Example: page 3 with 2 pages gives 3 % 2 = 1 and first = 4, so details 4 and 5
				// show; a last page may hold fewer.
				int first = (page % pageCount) * detailsPerPage;
				for (int i = first; i < Math.min(first + detailsPerPage, details.size()); i++) {
					// Three spaces separate the details on a page.
					if (text.length() > 0) text.append("   ");
					text.append(details.get(i));
				}
			}
			views.setTextViewText(R.id.inspector_text, text);
			views.setTextColor(R.id.inspector_text, textColor);
			// The tap is wired only when enabled and a style is set, because the widget id comes
			// from the style.
			if (enabled && viewConfiguration != null) {
				Intent intent = new Intent(context, ForecastWidgetProvider.class);
				// An update action that carries a widget id is what WidgetProvider forwards to the
				// widget manager instead of treating it as a normal update.
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// A data URI per widget keeps each widget's PendingIntent distinct; extras alone
				// do not tell intents apart, so with FLAG_UPDATE_CURRENT widgets would overwrite
				// each other's extras.
				intent.setData(Uri.parse("widget://inspector/" + viewConfiguration.widgetId));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, viewConfiguration.widgetId);
				intent.putExtra("locationId", location.getId());
				intent.putExtra("extra_target_id", 7);
				views.setOnClickPendingIntent(R.id.inspector_container, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return views;
		}
	}
}
