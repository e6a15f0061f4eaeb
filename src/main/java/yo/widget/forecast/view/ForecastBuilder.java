/*
 * Lays out one day of hourly forecast as config.cellCount HourCells spread evenly from 0 to 24
 * hours. It styles and fills each cell from the location's current and forecast weather and adds
 * it to the container's time bar. setConfig, setCellStyle and setContainerView must run before
 * buildForecast. buildForecast first sets dayStart, the icon base id, dayPartIndex and
 * currentIndex, because every per-cell helper reads them. gmtDateAt and formatTime reuse one
 * scratch Date, so each result must be used before the next call.
 */
package yo.widget.forecast.view;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.RsSystem;
import rs.lib.astro.SunCalculator;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitManager;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WeatherIconUtils;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.forecast.view.style.CellStyle;

/**
 * Forecast builder
 */
public class ForecastBuilder {
    private Date dayStart;
    private final Moment moment;
    private final Location location;
    private final WeatherIconPicker iconPicker;
    private final SunCalculator sunCalc;
    private boolean useFixedTemperature = false;

    /**
     * A shared Date written by gmtDateAt, applyDetails and formatTime; a date they return is
     * overwritten by the next of these calls.
     */
    private Date scratchDate = new Date();

    /**
     * The index of the cell holding "now", or -1 when the moment is not live, which makes every
     * index count as at or after the current one.
     */
    private int currentIndex;

    private ForecastContainerView containerView;
    private ForecastLayoutConfig config;
    private ForecastStyle cellStyle;
    private boolean hasDetails;
    private LocationIntentFactory locationIntentFactory;
    /**
     * The index of the cell at the moment's hour, or -1 when the moment has a day part or is date
     * only.
     */
    private int dayPartIndex;
    /**
     * The base resource id of the style's icon set; setCellIcon adds each picked icon's offset to
     * it.
     */
    private int iconBaseResId;
    private boolean highlighted;

    public ForecastBuilder(Moment moment, Location location) {
        this.moment = moment;
        this.location = location;

        iconPicker = new WeatherIconPicker();
        sunCalc = new SunCalculator();
    }

    public void setContainerView(ForecastContainerView value) {
        containerView = value;
    }

    public void buildForecast() {
        // These fields are set before the loop because styleCell, fillCell and applyDetails read
        // them for every cell.
        iconBaseResId = WeatherIconUtils.getIconResource(cellStyle.iconSet);
        dayStart = moment.getLocalTime();

        dayPartIndex = -1;
        String dayPart = moment.getDayPart();
        // A named day part or a date-only moment leaves dayPartIndex at -1, so no cell gets the
        // day-part highlight.
        boolean hasDayPart =  dayPart != null || moment.isDateOnly();
        if (!hasDayPart) {
            dayPartIndex = hourToIndex(TimeUtils.getHourOfDay(dayStart));
        }

        currentIndex = findCurrentIndex();

        List<HourCell> cells = new ArrayList<>(config.cellCount);

        for (int i = 0; i < config.cellCount; i++) {
            HourCell cell = new HourCell();
            styleCell(i, cell);
            fillCell(i, cell);
            // Cells from the current one onwards get click intents; with currentIndex -1 this
            // covers every cell.
            if (i >= currentIndex && hasDetails) {
                applyDetails(cell, i);
            }

            cells.add(cell);
            containerView.addTimeBarCell(cell);
        }
        // Runs after all cells are filled, because it compares each icon with the next cell's and
        // with the one two cells back.
        clearDuplicateIcons(cells);
    }

    private int findCurrentIndex() {
        // A live moment maps the current hour, shifted to the location's time zone, to a cell
        // index.
        if (moment.isLive()) {
            return hourToIndex(TimeUtils.getHourOfDay(TimeUtils.getNowShifted(moment.getTimeZone())));
        }
        return -1;
    }

    private void applyDetails(HourCell cell, int i) {
        // The middle cell is the current one when no day part index is set; otherwise it is the
        // day part cell.
        boolean middleCell = i == currentIndex && dayPartIndex == -1 || i == dayPartIndex;

        Date date = null;
        // Only cells after the current one get a date; the current and earlier cells pass null.
        if (i > currentIndex) {
            long dayStart = TimeUtils.getDayStartMillis(this.dayStart);
            float hour = computeHour(i, config.cellCount);
            // The last cell's 24:00 is pulled back one minute so the time stays in the same day:
            // 24 becomes about 23.983 hours.
            if (hour == 24) {
                hour -= 1/60f;
            }
            long time = dayStart + (long)(hour * 3600000);
            scratchDate.setTime(time);
            date = scratchDate;
        }

        if (locationIntentFactory != null) {
            cell.clickIntent = locationIntentFactory.createLocationIntent(i, middleCell, location.getInfo(), date);
        }
    }

    /**
     * Thins repeated icons by setting weatherIconResId to 0. The first cell, the current cell and
     * cells whose forecast point has precipitation keep theirs unless the id is -1.
     */
    private void clearDuplicateIcons(List<HourCell> cells) {
        int lastPrecipitationIndex = 0;
        for (int i = 0; i < cells.size(); i++) {
            HourCell cell = cells.get(i);

            boolean currentCell = i == currentIndex;
            boolean haveIcon = cell.weatherIconResId != -1;
            boolean firstCell = i == 0;
            boolean intermediateCell = !firstCell && !currentCell && cell.weatherIconResId == cell.weatherIconResId;
            if (!intermediateCell) {
                lastPrecipitationIndex = i;
            }

            boolean before = i < currentIndex;
            // True only for cells more than two after the current one, or from index 2 when there
            // is no current cell; this also keeps the i - 2 lookup below in range.
            boolean thirdCell = !before && (currentIndex >= 0? (i - currentIndex) > 2: i > 1);
            boolean leadBy2 = intermediateCell && thirdCell;
            // lastPrecipitationIndex moves only on the first and current cells. With currentIndex
            // 2, cells 6 and 8 (even offset, more than two after) are exempt, while 3, 4, 5 and 7
            // can lose a repeated icon.
            boolean oddColor = (i - lastPrecipitationIndex) % 2 == 0 && leadBy2;
            boolean sameIconAsPrev = leadBy2 && cell.weatherIconResId == cells.get(i - 2).weatherIconResId;
            boolean hasPrecipitation = false;
            // Only non-current cells are checked for precipitation; a cell whose time has no
            // forecast point counts as dry.
            if (!currentCell) {
                ForecastWeather forecast = location.weather.forecast;
                List<WeatherPoint> forecastPoints = forecast.forecastPoints;
                int pointIndex = forecast.findForecastPointIndexForGmt(gmtDateAt(i));
                if (pointIndex != -1) {
                    hasPrecipitation = forecastPoints.get(pointIndex).getWeather().sky.precipitation.have();
                }
            }

            boolean lastCell = i >= cells.size() - 1;
            boolean nextIconTheSame = !lastCell && cells.get(i + 1).weatherIconResId == cell.weatherIconResId;

            // An id of -1 is always cleared. Otherwise a cell is cleared only when it is dry, is
            // neither first nor current, is outside the even-offset exemption, and its icon
            // repeats the next cell's or the one two before.
            boolean clearIcon = !haveIcon || !hasPrecipitation && !currentCell && !firstCell && intermediateCell && (!leadBy2 || !oddColor) && (nextIconTheSame || sameIconAsPrev);
            if (clearIcon) {
                cell.weatherIconResId = 0;
            }
        }
    }

    private int hourToIndex(float hour) {
        return (int) (hour / 25 * config.cellCount);
    }

    private void styleCell(int i, HourCell cell) {
        cell.fadeEnabled = config.fadeEnabled;
        float dayStartHour = TimeUtils.getHourOfDay(dayStart);
        // A cell starts the day part when its hour equals dayStart's hour exactly; the 24:00 cell
        // ends it only when it is also the dayPartIndex cell.
        boolean startDayPart = dayStartHour == computeHour(i, config.cellCount);
        float hour = computeHour(i, config.cellCount);
        boolean endDayPart = hour == 24;
        endDayPart = endDayPart && dayPartIndex == i;
        boolean dayPart = startDayPart || endDayPart;
        dayPart = dayPart && dayPartIndex != -1;

        CellStyle.Appearance style = CellStyle.getStyle(cellStyle, highlighted);

        cell.alpha = style.alpha;
        cell.backgroundColor = style.backgroundColor;
        // The day-part colour and alpha replace the style's values for that cell.
        if (dayPart) {
            cell.alpha = 0.8f;
            cell.backgroundColor = 0x117eb1;
        }

        int backgroundResId = R.drawable.widget_rect_background;
        // Only the first and last cells get rounded bottom corners; with a single cell, the left
        // variant wins because it is checked first.
        if (cellStyle.roundedCorners && i == 0) {
            backgroundResId = R.drawable.widget_rect_background_left_bottom_rounded;
        }
        else if (cellStyle.roundedCorners && i == config.cellCount - 1) {
            backgroundResId = R.drawable.widget_rect_background_right_bottom_rounded;
        }
        cell.cellBackgroundResId = backgroundResId;

        cell.setLayoutResId(config.cellLayoutResId);
        cell.cellTextColor = cellStyle.textColor;
        cell.iconName = cellStyle.iconSet;
    }

    private void fillCell(int i, HourCell cell) {
        cell.timeText = timeLabel(i);
        cell.temperatureText = temperatureLabel(i);
        setCellIcon(cell, i);
    }

    private void setCellIcon(HourCell cell, int i) {
        boolean currentMoment = i == currentIndex;
        // Cells before the current one get no icon: their weatherIconResId stays 0.
        if (i < currentIndex) return;

        boolean night;
        String iconName = null;
        // Night means the sun is below the horizon at this cell's GMT time and the location's
        // earth position.
        night = isNightAt(i);

        // The live current cell uses the current observation; every other cell uses the forecast
        // point covering its time.
        if (moment.isLive() && currentMoment) {
            iconName = iconPicker.pickWeatherId(location.weather.current.weather);
        }
        else {
            ForecastWeather forecast = location.weather.forecast;
            List<WeatherPoint> forecastPoints = forecast.forecastPoints;
            int pointIndex = forecast.findForecastPointIndexForGmt(gmtDateAt(i));
            // With no forecast point, iconName stays null and the method returns, leaving
            // weatherIconResId unchanged.
            if (pointIndex != -1) {
                WeatherPoint point = forecastPoints.get(pointIndex);
                iconName = iconPicker.pickWeatherId(point.getWeather());
            }
        }

        if (iconName == null) return;
        int index = iconIdFor(iconName, night);

        // The icon set's base resource id plus the picked icon's offset.
        cell.weatherIconResId = iconBaseResId + index;
    }

    private boolean isNightAt(int i) {
        LocationInfo info = location.getInfo();
        sunCalc.setDate(gmtDateAt(i));
        return sunCalc.getSunPosition(info.getEarthPosition()).elevation < 0;
    }

    private int iconIdFor(String iconName, boolean night) {
        if (iconName == null) return -1;

        return iconPicker.convertForDayTime(iconName, night);
    }

    private String temperatureLabel(int i) {
        float temperature = Float.NaN;
        // The live current cell shows the observed temperature, but expired weather gives NaN and
        // so no label.
        if (moment.isLive() && i == currentIndex) {
            temperature = location.weather.current.weather.temperature.value;
            if (location.weather.current.weather.isExpired()) temperature = Float.NaN;
        }
        else if (!moment.isLive() || i >= currentIndex) {
            temperature = location.weather.forecast.findTemperatureForGmt(gmtDateAt(i));
        }

        // A NaN temperature gives a null label rather than a number.
        if (Float.isNaN(temperature)) return null;

        if (useFixedTemperature) return "+25";

        return formatTemperature(temperature);
    }

    private String formatTemperature(float temperature) {
        String label = UnitManager.getInstance().formatValue("temperature", temperature, false);
        // otherwise already includes centigrade
        if (!UnitManager.getInstance().getUnitSystem().hasDegreeSign()) {
            label += "°";
        }
        return label;
    }

    private Date gmtDateAt(int i) {
        long dayStart = TimeUtils.getDayStartMillis(this.dayStart);
        // Converts the zone offset in hours to milliseconds, e.g. +3 gives 10,800,000; subtracting
        // it turns the local cell time into GMT.
        long shift = (long)(moment.getTimeZone() * 3600000);
        // Example: 9 cells and i = 2 give hour 6, so local midnight plus 6 h minus 3 h is 03:00
        // GMT for a +3 zone.
        long time = dayStart + (long)(computeHour(i, config.cellCount) * 3600000) - shift;
        scratchDate.setTime(time);
        return scratchDate;
    }

    private CharSequence timeLabel(int i) {
        // Together with the check for index 0 below, every cell before the current one gets an
        // empty label, and the current cell gets a filled circle.
        boolean before = i < currentIndex && i > 0;

        if (before) return "";

        if (i == currentIndex) return "\u25cf";
        if (i == 0 && i < currentIndex) return "";

        return formatTime(indexToHour(i));
    }

    private float indexToHour(int i) {
        // The same spacing as computeHour: 9 cells give 0, 3, 6 and so on up to 24.
        return i / (float)(config.cellCount - 1) * 24;
    }

    private String formatTime(float hour) {
        TimeFormat formatter = RsSystem.getInstance().getTimeFormat();
        Date time = scratchDate;
        // Writes into the shared scratchDate, so any date returned earlier by gmtDateAt is
        // overwritten.
        TimeUtils.setTimeOfDay(time, hour);
        String result = formatter.formatTime(time, false, true);
        if (formatter.is24Hour()) {
            // In 24-hour format, the last cell shows "24:00" rather than the next midnight.
            if (hour == 24) {
                result = "24:00";
            }
        }
        else {
            int minute = time.getMinutes();
            // On whole hours the 12-hour label keeps only the hour and the am/pm marker. With 10
            // cells, hour 24/9 ≈ 2.67 keeps its minutes (2:40).
            if (minute == 0) {
                result = formatter.formatHour(time) + " " + formatter.formatAmPm(time);
            }
        }
        return result;
    }

    private static float computeHour(int h, int n) {
        // Spreads n cells evenly from 0 to 24 inclusive, e.g. with n = 9, cell 2 gives 6 and cell
        // 8 gives 24.
        return 24 * h / (float)(n - 1);
    }

    public void setConfig(ForecastLayoutConfig value) {
        config = value;
    }

    public void setCellStyle(ForecastStyle value) {
        cellStyle = value;
    }

    public void setHasDetails(boolean value) { hasDetails = value; }

    public void setLocationIntentFactory(LocationIntentFactory value) {
        locationIntentFactory = value;
    }

    public void setHighlighted(boolean value) { highlighted = value; }
}
