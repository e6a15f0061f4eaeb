package yo.widget.forecast.view;

import yo.widget.DayInfo;
import yo.widget.DisplaySettings;

public class ForecastStyle {
    public int weatherType;
    public float temperature;
    public int pointIndex;
    public int dayIndex;
    public int pointCount;
    public String label;
    public boolean highlighted;
    public boolean valid;
    public boolean compact;
    public boolean alternate;
    public int columns;

    /**
     * Builds a style from the widget state; the result is always marked valid.
     */
    public static ForecastStyle fromWidgetState(DayInfo dayInfo, DisplaySettings displaySettings) {
        ForecastStyle out = new ForecastStyle();
        ForecastStyle style = out;
        style.weatherType = dayInfo.theme;
        style.temperature = dayInfo.getBackgroundAlpha();
        style.pointIndex = dayInfo.textColor;
        style.dayIndex = dayInfo.backgroundColor;
        // pointCount is copied from pointIndex, so both fields always hold the same value.
        style.pointCount = dayInfo.textColor;
        style.label = dayInfo.getIconSet();
        style.highlighted = dayInfo.roundedCorners;
        style.columns = displaySettings.widgetId;
        style.compact = displaySettings.isCompact();
        out.valid = true;
        // Only weather types 1 and 3 use the alternate look.
        style.alternate = style.weatherType == 1 || style.weatherType == 3;
        return out;
    }
}
