/*
 * Renders one forecast day as RemoteViews: buildRemoteViews fills the name, temperature and
 * weather icon, then applies the background, the click intent and the optional day tint, in that
 * order. Callers set texts, icon and sizing through the setters before building. Nothing is read
 * until buildRemoteViews runs, so each build uses the latest values.
 */
package yo.widget.forecast.view;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WeatherIconUtils;
import yo.widget.views.RemoteViewsUtils;

/**
 * Forecast cell
 */
public class DayCell extends ForecastItemBase {
    public boolean iconVisible = true;
    public String iconName;
    public int iconOffset;
    protected boolean dayVisible;
    protected int dayTint;

    protected CharSequence dayNameText;
    protected CharSequence temperatureText;

    protected int temperatureTextSize = 12;
    protected int dayNameTextSize = 10;
    protected boolean hasImage;
    /**
     * A width in pixels; the custom text sizes apply only when this is smaller than widthDp
     * converted to pixels.
     */
    protected int minWidth = 0;
    /**
     * The default -1 converts to a negative pixel width, so with minWidth 0 the layout's own text
     * sizes are kept.
     */
    protected int widthDp = -1;
    protected PendingIntent clickIntent;

    private boolean useTintColor;
    private int selectedColor;
    private boolean roundedCorners;
    private boolean cellFlag2;

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews view = new RemoteViews(context.getPackageName(), layoutResId);
        populateDayCell(view);
        applyBackground(view, dayVisible);
        if (clickIntent != null) {
            view.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }
        // Applied after applyBackground, so the tint is the last colour set on R.id.day.
        if (dayVisible) {
            RemoteViewsUtils.setBackgroundColor(view, R.id.day, dayTint);
        }
        return view;
    }

    private void populateDayCell(RemoteViews view) {
        boolean isTablet = false;
        // Example: widthDp 80 at a density of 2 gives 160 px, so a minWidth of 120 turns on the
        // custom text sizes.
        if (minWidth < LayoutUtils.convertDipToPixels(context, widthDp)) { isTablet = true; }
        // INVISIBLE rather than GONE keeps the icon's space in the layout when the icon is hidden.
        int visibility = iconVisible ? View.VISIBLE : View.INVISIBLE;

        applyTextColor(view, R.id.day_name);
        view.setTextViewText(R.id.day_name, dayNameText);
        if (isTablet) {
            RemoteViewsUtils.setTextSize(view, R.id.day_name, dayNameTextSize);
        }
        view.setTextViewText(R.id.day_temperature, temperatureText);
        // The temperature always uses textColor; only the day name follows the tint choice in
        // applyTextColor.
        view.setTextColor(R.id.day_temperature, textColor);
        view.setViewVisibility(R.id.day_temperature, View.VISIBLE);

        if (isTablet) {
            RemoteViewsUtils.setTextSize(view, R.id.day_temperature, temperatureTextSize);
        }
        view.setViewVisibility(R.id.day_weather_icon, visibility);

        if (visibility == View.VISIBLE) {
            // The icon id is the named set's base resource shifted by iconOffset, so the offset
            // selects an icon within that set.
            int resId = WeatherIconUtils.getIconResource(iconName);
            resId = resId + iconOffset;
            WeatherIconUtils.setWeatherIcon(view, R.id.day_weather_icon, iconName, resId);
        }
    }

    /**
     * Used for the day name: sets selectedColor instead of textColor when useTintColor is on.
     */
    protected void applyTextColor(RemoteViews view, int id) {
        int color = textColor;
        if (useTintColor) {
            color = selectedColor;
        }
        view.setTextColor(id, color);
    }

    protected void applyBackground(RemoteViews view, boolean dayEnabled) {
        if (hasImage) {
            // alpha is expected in 0..1 here.
            RemoteViewsUtils.setAlpha(view, R.id.day, (int) (alpha * 255));
            // OR-ing with 0xff000000 makes the filter opaque, e.g. 0x117eb1 becomes 0xff117eb1, so
            // transparency comes only from the alpha set above.
            RemoteViewsUtils.setColorFilter(view, R.id.day, 0xff000000 | backgroundColor);
            view.setImageViewResource(R.id.day, backgroundResId);
        } else {
            // Without an image, the colour goes on day_container rather than on the day view.
            RemoteViewsUtils.setBackgroundColor(view, R.id.day_container, backgroundColor);
        }
    }

    public void setDayVisible(boolean value) {
        dayVisible = value;
    }

    public void setMinWidth(int value) {
        minWidth = value;
    }

    public void setWidthDp(int value) {
        widthDp = value;
    }
    public void setHasImage(boolean value) { hasImage = value;
    }

    public void setDayTint(int tint) {
        dayTint = tint;
    }

    public void setSelectedColor(int color) { selectedColor = color; }

    public void setRoundedCorners(boolean b) { roundedCorners = b; }
    public void setCellFlag2(boolean b) { cellFlag2 = b; }

    public void setClickIntent(PendingIntent intent) {
        clickIntent = intent;
    }

    public void setTemperatureText(CharSequence text) { temperatureText = text; }
    public void setIconVisible(boolean b) { iconVisible = b; }

    public void setDayNameText(CharSequence text) { dayNameText = text; }

    public void setUseTintColor(boolean value) {
        useTintColor = value;
    }
}
