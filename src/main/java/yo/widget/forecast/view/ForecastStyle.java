/*
 * Holds one widget's forecast look, copied by fromWidgetState from its DayInfo and
 * DisplaySettings, which also marks the result valid. A style created with new and filled by hand
 * starts with valid false, zero colours and a null icon set.
 */
package yo.widget.forecast.view;

import yo.widget.DayInfo;
import yo.widget.DisplaySettings;

public class ForecastStyle {
    public int theme;
    public float backgroundAlpha;
    public int textColor;
    public int backgroundColor;
    public int textColorCopy;
    public String iconSet;
    public boolean roundedCorners;
    public boolean valid;
    public boolean compact;
    public boolean alternate;
    public int widgetId;

    public static ForecastStyle fromWidgetState(DayInfo dayInfo, DisplaySettings displaySettings) {
        ForecastStyle style = new ForecastStyle();
        style.theme = dayInfo.theme;
        // Taken from getBackgroundAlpha rather than from a DayInfo field.
        style.backgroundAlpha = dayInfo.getBackgroundAlpha();
        style.textColor = dayInfo.textColor;
        style.backgroundColor = dayInfo.backgroundColor;
        // textColorCopy takes the text colour too, so both fields always hold the same value.
        style.textColorCopy = dayInfo.textColor;
        style.iconSet = dayInfo.getIconSet();
        style.roundedCorners = dayInfo.roundedCorners;
        style.widgetId = displaySettings.widgetId;
        style.compact = displaySettings.isCompact();
        style.valid = true;
        // Only themes 1 and 3 use the alternate look.
        style.alternate = style.theme == 1 || style.theme == 3;
        return style;
    }
}
