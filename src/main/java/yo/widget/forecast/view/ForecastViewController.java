/*
 * Turns a location's moment and weather into the forecast widget's layout tree and its
 * RemoteViews. Setters store the size, style, selection and intent factories, and setSize works
 * out the orientation and whether the extra section fits. buildLayout recomputes a
 * ForecastLayoutConfig, then creates one day cell per day, using a TodayCell for the first, plus
 * an optional buttons cell. In portrait it also builds an hourly bar through ForecastBuilder.
 * configureCell styles each day cell, and fillDayCell and fillWeather fill in its date,
 * temperature, icon and click intent, while onReceive and onLocationUpdated move the shared Moment
 * when a cell is tapped or the host reports a change.
 */
package yo.widget.forecast.view;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;
import rs.lib.units.UnitManager;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.host.notification.forecast.ForecastNotificationBuilder;
import yo.host.session.HostSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.forecast.ForecastDecorator;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.forecast.view.style.CellStyle;
import yo.widget.inspector.WidgetInspector;

/**
 * remote widget representation of a forecast
 * uses other classes in this package for remote layout generation
 */
public class ForecastViewController {
	/**
	 * Minimum height in dp for the full-size cell layouts; plus 70 dp, it is also the height
	 * needed to show the inspector section.
	 */
	public int minCellDp = 142;
	public Timer timer = new Timer();
	public boolean showTitle = true;
	public boolean showTime = true;
	private final MomentModel myModel;
	/**
	 * Starts at -1 so the first setSize call never matches the stored size and always computes a
	 * layout.
	 */
	private int myWidth = -1;
	private int myHeight;
	private final Moment myMoment;
	private final Location myLocation;
	private boolean myIsPortrait = true;
	private Context myContext = RsSystem.getInstance().getContext();
	/**
	 * Reusable Date that fillDayCell overwrites for each cell, so its value holds only until the
	 * next cell is filled.
	 */
	private Date myCurrentDate = new Date();
	private boolean myAdditionalSectionVisible;
    private ForecastDecorator myFooter;
	private ForecastIntentFactory myListener;
	private int mySelectedDay;
	private boolean myTestMode;
	private ForecastBuilder myForecastDataSource;
	private boolean myPendingUpdate;

    private boolean myInteractionEnabled = true;
	private LocationIntentFactory myCallback;
	private ForecastLayoutConfig myLayout;
	private ForecastStyle myViewConfiguration;
	private final WidgetInspector myInspector;
	private final WeatherIconPicker myIconPicker;
	private boolean myConfigButtonVisible;

	/**
	 * Keeps the model's moment and location and passes both to the ForecastBuilder and the
	 * WidgetInspector, so moving the moment affects all of them.
	 */
	public ForecastViewController(MomentModel model) {
		myModel = model;
		myMoment = model.moment;
		myLocation = model.location;
        myForecastDataSource = new ForecastBuilder(myMoment, myLocation);
        myInspector = new WidgetInspector(model, myLocation);
        myIconPicker = new WeatherIconPicker();
	}

    public RemoteViews createRemoteViews() {
        ForecastItemBase view = buildLayout();
        return view.buildRemoteViews();
    }

	/**
	 * Needs setViewConfiguration to have been called first, because computeLayout and
	 * configureCell read the style. It rebuilds the whole tree on every call from the current
	 * size, style and selection. The total count given to configureCell includes the buttons cell,
	 * so only the real last cell gets right-rounded corners.
	 */
	public ForecastItemBase buildLayout() {
		myForecastDataSource.setHasDetails(myInteractionEnabled);
        myInspector.setEnabled(myInteractionEnabled);
		ForecastContainerView root = new ForecastContainerView();
		root.clearCells();

		computeLayout();
        root.setLayoutResId(myLayout.layoutResId);
		root.setTimeBarVisible(myIsPortrait);

        if (myIsPortrait) {
            // The hourly bar is attached to this root now but is only filled after the day cells
            // are added, by buildForecast below.
            myForecastDataSource.setContainerView(root);
        }

        myInspector.viewConfiguration = myViewConfiguration;
        myInspector.layoutConfig = myLayout;

        Date currentDate = myMoment.getDate();
		int cellCount = myLayout.dayCount;
		for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
			boolean live = cellIndex == 0;
			DayCell cell = live ? new TodayCell() : new DayCell();
			int totalCellCount = myLayout.dayCount;
			if (myConfigButtonVisible) totalCellCount++;
			configureCell(live, cellIndex, totalCellCount, cell);

			// Every cell uses the moment's date as its base, so cell N shows the day N days after
			// it.
			fillDayCell(live, cellIndex, currentDate, cell);
			root.addDayCell(cell);
		}

		if (myConfigButtonVisible) {
			ButtonsCell b = new ButtonsCell();
			configureCell(false, myLayout.dayCount, myLayout.dayCount + 1, b);
            b.setDecorator(myFooter);
			root.addDayCell(b);
		}

		if (myIsPortrait) {
            // The data source settings are pushed again here because myLayout and the style were
            // just rebuilt for this call.
            myForecastDataSource.setHasDetails(myInteractionEnabled);
			myForecastDataSource.setConfig(myLayout);
			myForecastDataSource.setCellStyle(myViewConfiguration);
            // A selected day other than today also highlights the hourly bar.
            boolean highlighted = myViewConfiguration.backgroundAlpha > 0.02f || mySelectedDay != 0;
            myForecastDataSource.setHighlighted(highlighted);
			myForecastDataSource.buildForecast();
		}

		if (showTitle && myAdditionalSectionVisible) {
			// The inspector view appears only when setSize found room for it and titles are
			// enabled.
			root.setAdditionalView(myInspector.createView());
		}

		return root;
	}

	/**
	 * In portrait only the selected index shows its day section; in landscape every cell does. The
	 * date is set to 15:00 of the base day plus index days, so index 2 falls two days after
	 * baseDate at 15:00. That date drives the weekend tint, the forecast lookup and the click
	 * intent.
	 */
	private void fillDayCell(boolean live, int index, Date baseDate, DayCell cell) {
		boolean selected = myIsPortrait ? index == mySelectedDay : true;
		cell.setDayVisible(selected);
		// Both names point at the shared myCurrentDate, so setting dayDate also changes momentDate
		// until momentDate is set to null.
		Date dayDate = myCurrentDate;
		Date momentDate = myCurrentDate;
		// day start + 15 hours + index days
		dayDate.setTime(TimeUtils.getDayStartMillis(baseDate) + 54000000L + index * 86400000L);
		if (!live || !myIsPortrait) {
			cell.setDayNameText(formatDate(dayDate));
		} else {
			TodayCell currentCell = (TodayCell)cell;
			cell.setDayNameText(TimeUtils.formatDayAndDate(baseDate, RsLocale.resolveLanguage(RsLocale.getLocale())));
			currentCell.setLocationName(myLocation.getInfo().formatTitle());
			momentDate = null;
		}

		cell.setUseTintColor(TimeUtils.isWeekend(dayDate));

		fillWeather(live, dayDate, cell);

		// Intents are attached only while interaction is enabled and a factory is set; otherwise
		// the cell has no click target.
		if (myInteractionEnabled && myListener != null) {
			PendingIntent intent = myListener.createForecastIntent(index, selected, myLocation.getInfo(), momentDate);
			cell.setClickIntent(intent);
		}
	}

	/**
	 * Today uses the current weather, while other days look up the forecast point for 15:00 local
	 * time. When no point or weather exists it returns early without touching the cell, so the
	 * cell keeps its defaults.
	 */
	private void fillWeather(boolean isLive, Date dayDate, DayCell cell) {
		Weather weather = null;
		YoNumber temperature;

		Location location = myLocation;
		float timeZone = location.getInfo().getTimeZone();

		if (isLive) {
			weather = location.weather.current.getWeather();
			temperature = weather.temperature;
		} else {
			ForecastWeather forecastWeather = location.weather.forecast;
			Date date = TimeUtils.copyDate(dayDate);
			TimeUtils.setToDayStart(date);
			float localHour = 15;
			// Moves from day start to 15:00 local time by subtracting the zone offset in hours;
			// for example, a zone of +3 gives day start plus 12 hours.
			date.setTime(date.getTime() + (long) ((localHour - timeZone) * 3.6E06F));
			WeatherPoint w = forecastWeather.findForecastPointForGmt(date);
			if (w == null) return;

			weather = w.getWeather();
			// The temperature is copied into a new YoNumber, so the interpolation below works on
			// the copy and not on the forecast point's own value.
			temperature = new YoNumber();
			temperature.setValue(weather.temperature.getValue());

			// When a next point exists, the temperature is interpolated toward it by the fraction
			// of this point's span already passed. For a point from 12:00 to 18:00 and a 15:00
			// moment, f = 0.5.
			if (w.getNext() != null) {
				long srcLow = w.getStart().getTime();
				long srcHigh = w.getEnd().getTime();
				long momentTime = date.getTime();
				float f = ((float)(momentTime - srcLow))/(srcHigh - srcLow);
				temperature.interpolate(w.getNext().getWeather().temperature, f);
			}
		}

		if (weather == null) return;

		// Test mode always shows a fixed temperature of 25.
		if (myTestMode) {
			temperature = new YoNumber();
			temperature.setValue(25);
		}

		String temperatureText = formatTemperature(temperature, weather.isExpired());

		// Missing or expired weather hides the icon; for expired data formatTemperature also
		// returns "?".
		if (!weather.have || weather.isExpired()) {
			cell.setIconVisible(false);
		}
		cell.setTemperatureText(temperatureText);
        // The picker's result is stored as an offset, which TodayCell adds to the icon set's base
        // resource id.
        cell.iconOffset = myIconPicker.pickForDayTime(weather, false);
	}

	/**
	 * Applies layout ids, sizes and colors to one cell. In portrait it then replaces alpha and
	 * background with the CellStyle appearance for a selected or unselected cell. In landscape no
	 * cell counts as selected here.
	 */
	private void configureCell(boolean live, int cellIndex, int cellCount, DayCell cell) {
		boolean selected = myIsPortrait ? cellIndex == mySelectedDay : false;
		int layoutId = live ? myLayout.liveDayCellLayoutId : myLayout.dayCellLayoutId;
		cell.setLayoutResId(layoutId);

		cell.setMinWidth(myHeight);
		// Portrait cells get -1 as their width, while landscape cells are fixed at 75 dp.
		int dp = myIsPortrait ? -1 : 75;
		cell.setWidthDp(dp);
		cell.setDayTint(0);
		cell.setHasImage(myViewConfiguration.valid);
		cell.textColor = myViewConfiguration.textColor;
		cell.iconName = myViewConfiguration.iconSet;
		cell.alpha = myViewConfiguration.backgroundAlpha;
		cell.backgroundColor = myViewConfiguration.backgroundColor;
		cell.setSelectedColor(myLayout.backgroundColor);

		// Rounded corners are dropped whenever the inspector section sits below the cells or the
		// time row is hidden.
		boolean roundedCorners = !myAdditionalSectionVisible && myViewConfiguration.roundedCorners && showTime;
		cell.setRoundedCorners(roundedCorners);
		cell.setDayTint(myLayout.dayTint);

		if (live) {
			TodayCell todayCell = (TodayCell)cell;
			todayCell.setShowDate(true);
			todayCell.setShowLocation(myIsPortrait);
		}

		// When background alpha is 0.02 or less, the today cell is never styled as selected, even
		// if it is the selected day.
		boolean transparent = myViewConfiguration.backgroundAlpha <= 0.02f;
		if (transparent && live) {
			selected = false;
		}

		if (myIsPortrait) {
			CellStyle.Appearance style = CellStyle.styleFor(myViewConfiguration, selected);
			cell.alpha = style.alpha;
			cell.backgroundColor = style.backgroundColor;
		}
		// The inspector copies the look of unselected cells; if there are several, the last one
		// configured wins.
		if (!selected) {
			myInspector.backgroundColor = cell.backgroundColor;
			myInspector.alpha = cell.alpha;
		}

		int bgResId = R.drawable.widget_rect_background;
		// Index 0 gets the left rounding and the cell at cellCount - 1 gets the right rounding.
		// When the buttons cell is shown, day cells receive a count one larger, so the right
		// rounding goes to the buttons cell.
		if (roundedCorners) {
			if (cellIndex == 0) {
				bgResId = myIsPortrait ? R.drawable.widget_rect_background_left_top_rounded : R.drawable.widget_rect_background_left_rounded;
			} else if (cellIndex == cellCount - 1 && !myConfigButtonVisible) {
				bgResId = myIsPortrait ? R.drawable.widget_rect_background_right_top_rounded : R.drawable.widget_rect_background_right_rounded;
			} else if (cellIndex == cellCount - 1 && myConfigButtonVisible) {
				bgResId = myIsPortrait ? R.drawable.widget_rect_background_right_top_rounded : R.drawable.widget_rect_background_right_rounded;
			}
		}

		cell.backgroundResId = bgResId;
	}

	/**
	 * Derives a ForecastLayoutConfig from the current pixel size, orientation, style and forecast
	 * length; setSize and every buildLayout call it.
	 */
	private void computeLayout() {
		int height = LayoutUtils.convertPixelsToDip(myContext, myHeight);
		int cellWidth = LayoutUtils.convertDipToPixels(myContext, 78);
		int liveCellWidth = myContext.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
		int timeCellWidth = myContext.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
		// isTallEnough compares dp values, so the pixel height is converted first. Portrait
		// widgets below minCellDp get the smaller cell layouts and keep the 78 dp cell width.
		boolean smallerCol = !isTallEnough(height);
		int dayCellLayoutId;
		int liveDayCellLayoutId;
        int timeCellLayoutId;

		if (!smallerCol || !myIsPortrait) {
			liveDayCellLayoutId = R.layout.forecast_widget_live_day_cell;
			dayCellLayoutId = R.layout.forecast_widget_day_cell;
			timeCellLayoutId = R.layout.forecast_widget_time_cell;
			cellWidth = myContext.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			timeCellWidth = myContext.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
		} else {
			liveDayCellLayoutId = R.layout.forecast_widget_live_day_cell_smaller;
			dayCellLayoutId = R.layout.forecast_widget_day_cell_smaller;
			timeCellLayoutId = R.layout.forecast_widget_time_cell_smaller;
		}

		// Landscape has no time bar, so its day cells use the no_time_bar layouts whatever the
		// height.
		if (!myIsPortrait) {
			liveDayCellLayoutId = R.layout.forecast_widget_live_day_cell_no_time_bar;
			dayCellLayoutId = R.layout.forecast_widget_day_cell_no_time_bar;
		}

		int maxWidth = myWidth;
		boolean needConfig = myConfigButtonVisible;
		// One day is taken off the forecast's day count because the live cell is added back below;
		// with no forecast days the limit falls back to 5.
		int allowedDayCount = myLocation.weather.forecast.findForecastDayCount();
		if (allowedDayCount > 0) allowedDayCount--;
		else allowedDayCount = 5;
		int buttonWidth = 0;
		if (needConfig) {
			buttonWidth = myContext.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width);
		}
		// Example: a 600 px width, a 120 px live cell, no button, 100 px cells and 7 forecast days
		// give min(480/100, 6) + 1 = 5 cells.
		int cellCount = Math.min((maxWidth - liveCellWidth - buttonWidth)/cellWidth, allowedDayCount) + 1;
		// Time columns come from the width, clamped to between 3 and 9.
		int timeColumns = Math.max(Math.min(maxWidth/timeCellWidth, 9), 3);
		// reduce until the column intervals divide 24 hours evenly
		for (;24%(timeColumns - 1) > 0; timeColumns--);

		// The default is an opaque version of the notification builder's color, and themes 0 and 2
		// replace it. Theme 2 uses hue 0 with the text color's saturation and value raised to at
		// least 0.7.
		int backgroundColor = 0xff000000 | ForecastNotificationBuilder.color;
		ForecastLayoutConfig layout = new ForecastLayoutConfig();
		layout.hasBackground = true;
		if (myViewConfiguration.theme == 0) {
			backgroundColor = 0xffaf1900;
		} else if (myViewConfiguration.theme == 2) {
			float[] hsv = new float[3];
			Color.colorToHSV(myViewConfiguration.textColor, hsv);
			hsv[0] = 0;
			hsv[1] = Math.max(hsv[1], 0.7f);
			hsv[2] = Math.max(hsv[2], 0.7f);
			backgroundColor = Color.HSVToColor(hsv);
		}

		layout.backgroundColor = backgroundColor;
		layout.layoutResId = R.layout.forecast_widget_layout;
		layout.liveDayCellLayoutId = liveDayCellLayoutId;
		layout.dayCellLayoutId = dayCellLayoutId;
		layout.hasTimeBar = true;
		layout.cellCount = timeColumns;
		layout.cellLayoutResId = timeCellLayoutId;
		layout.cellWidth = cellWidth;
		layout.liveCellWidth = liveCellWidth;
		layout.dayCount = cellCount;
		myLayout = layout;
	}

	/**
	 * Formats a date with its day in the app's resolved language; the live cell's date uses the
	 * same formatter.
	 */
	private String formatDate(Date date) {
		return TimeUtils.formatDayAndDate(date, RsLocale.resolveLanguage(RsLocale.getLocale()));
	}

	/**
	 * Returns "?" for expired data or a value with an error. Otherwise it returns the value in the
	 * current unit system and appends a degree sign when the unit system has none.
	 */
	private String formatTemperature(YoNumber n, boolean isExpired) {
		float t = n.getValue();

		String v;
		if (n == null || isExpired || n.error != null) {
			v = "?";
		} else {
			v = UnitManager.getInstance().formatValue("temperature", t, false);

			if (!UnitManager.getInstance().getUnitSystem().hasDegreeSign()) {
				v += "\u00B0";
			}
		}

		return v;
	}

	public void setConfigButtonVisible(boolean visible) {
		myConfigButtonVisible = visible;
	}

	/**
	 * Returns false and keeps the layout when neither dimension changed. Orientation is judged
	 * from the height alone; the portrait argument only goes to the inspector and the log. Sizes
	 * arrive in pixels and are logged in dp.
	 */
	public boolean setSize(int width, int height, boolean portrait) {
		if (myWidth == width && myHeight == height) return false;
		myWidth = width;
		myHeight = height;
		myIsPortrait = isPortrait(height);

		boolean additionalSectionVisible = isAdditionalSectionVisible(myHeight);
		myAdditionalSectionVisible = additionalSectionVisible;
        if (additionalSectionVisible) {
            myInspector.setSize(width, height, portrait);
        }

		Object[] args = new Object[5];
		int widthDp = LayoutUtils.convertPixelsToDip(myContext, width);
		args[0] = Integer.valueOf(widthDp);

		int heightDp = LayoutUtils.convertPixelsToDip(myContext, height);
		args[1] = Integer.valueOf(heightDp);

		args[2] = Boolean.valueOf(portrait);

		args[3] = Boolean.valueOf(myIsPortrait);

		args[4] = Boolean.valueOf(myAdditionalSectionVisible);
		logDebug("setSize: widthDp=%d, heightDp=%d, isPortrait=%b, timeRowVisible=%b,myIsAdditionalSectionVisible=%b"
				, args);
		computeLayout();
		return true;
	}

	/**
	 * Needs portrait and a height above minCellDp + 70 dp, which is 212 dp with the default.
	 */
	private boolean isAdditionalSectionVisible(int height) {
		if (!isPortrait(height)) return false;

		int additionDp = 70;
		return height > LayoutUtils.convertDipToPixels(myContext, minCellDp + additionDp);
	}

	private boolean isTallEnough(int heightDp) {
		return heightDp >= minCellDp;
	}

	/**
	 * A height of 0 counts as portrait; otherwise the threshold is 115 dp.
	 */
	private boolean isPortrait(int height) {
		return height == 0 || height >= LayoutUtils.convertDipToPixels(myContext, 115);
	}

	/**
	 * In portrait this index is compared with cell indices, so 0 selects today.
	 */
	public void setSelectedDay(int selectedDay) {
		logDebug("setSelectedDay: %d", selectedDay);
		mySelectedDay = selectedDay;
	}

	public void setInteractionEnabled(boolean enabled) {
		myInteractionEnabled = enabled;
		logDebug("setInteractionEnabled: %b", enabled);
	}

	public void setViewConfiguration(ForecastStyle viewConfiguration) {
		myViewConfiguration = viewConfiguration;
		logDebug("setViewConfiguration: %s", viewConfiguration);
	}

	public void setListener(ForecastIntentFactory listener) {
		myListener = listener;
	}

    public void setFooter(ForecastDecorator footer) {
        myFooter = footer;
    }

    private void logDebug(String s, Object... args) {
		Logger.log("ForecastViewController", s, args);
	}

	/**
	 * Returns 78 dp converted to pixels.
	 */
	public int getMinHeight() {
		return LayoutUtils.convertDipToPixels(myContext, 78);
	}

	/**
	 * The factory is also passed to the ForecastBuilder.
	 */
	public void setCallback(LocationIntentFactory callback) {
		myCallback = callback;
		myForecastDataSource.setLocationIntentFactory(callback);
	}

	public void release() {

	}

	public void stopTimer() {
		timer.stop();
	}

	public void setPendingUpdate(boolean running) {
		myPendingUpdate = running;
	}

	public boolean isPortraitMode() {
		return myIsPortrait;
	}

	/**
	 * Handles a tap broadcast. Intents without a locationId are ignored, and target id 7 goes to
	 * the inspector. Otherwise a date extra moves the moment to that local day unless it is
	 * already that day in the day part, a time extra sets the local time, and with neither the
	 * moment returns to live. The result is stored in the host session and applied, then the model
	 * is invalidated and applied.
	 */
	public void onReceive(Intent intent) {
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");

		if (locationId == null) return;
		int actionId = extras.getInt("extra_target_id");
		if (7 == actionId) {
			myInspector.onReceive(intent);
			return;
		}
		String dateText = extras.getString("date");
		Date date = TimeUtils.parseDate(dateText);
		String timeText = extras.getString("time");
		Date localTime = TimeUtils.parseDateTime(timeText);
		logDebug("onReceive: dateText=%s, timeText=%s", dateText, timeText);
		logDebug("onReceive: date=%s, localTime=%s", date, localTime);
		Moment moment = myMoment;
		if (date != null) {
			if (TimeUtils.daysBetween(moment.getLocalTime(),date) != 0 || !"day".equals(moment.getDayPart())) {
				moment.setLocalDay(date);
			}
		} else if (localTime != null) {
			moment.setLocalTime(localTime);
		} else if (!moment.isLive()) {
			moment.setLive();
		}

        HostSession hostState = Host.getInstance().getState();
        // A missing item id or a value of -1 leaves this widget's stored item unchanged.
        if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
            hostState.setItemId(myViewConfiguration.widgetId, intent.getExtras().getInt("extra_item_id"));
        }
		hostState.setLocationMoment(locationId, moment);

		moment.apply();
		myModel.invalidateAll();
		myModel.apply();
	}

	/**
	 * An event for another location resets this widget's moment to live and applies it. If the
	 * event matches the id or the resolved id, the event's moment is copied without being applied.
	 */
	public void onLocationUpdated(WidgetMomentChangeEvent e) {
		Moment moment = myModel.moment;
		Location location = myLocation;

		String id = location.getId();
		if (!RsUtil.equal(id, e.locationId)
				&& !RsUtil.equal(location.getResolvedId(), e.locationId)) {
			moment.setLive();
			moment.apply();
			return;
		}

		moment.assign(e.moment);

	}
}
