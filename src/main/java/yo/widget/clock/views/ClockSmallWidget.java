/*
 * Holds the text, formats, tap intents and flags for the small clock widget and turns them into
 * RemoteViews over the layout set in the constructor. Callers fill the public fields and setters
 * first; nothing is built until buildRemoteViews runs. That method also reads the context,
 * colours, alpha and background resource inherited from ForecastItemBase. Required texts go
 * straight to their views, optional ones are hidden when empty, and tap intents are bound to the
 * root, time, date and the configuration and refresh buttons.
 */
package yo.widget.clock.views;

import android.app.PendingIntent;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WeatherIconUtils;
import yo.widget.forecast.view.ForecastItemBase;
import yo.widget.views.RemoteViewsUtils;

public class ClockSmallWidget extends ForecastItemBase {
    public String primaryText;
    public String secondaryText;
    public String locationName;
    public String footerText;

    public String windText;

    private String clockText;
    private String amPmText;
    private String dateText;

    public boolean showAmPm;
    private String timeFormat;
    private String timeZone;
    private String temperatureText;
    private boolean weatherIconVisible;
    private String weatherIconName;
    @DrawableRes
    public int weatherIconRes;
    private PendingIntent rootIntent;
    private PendingIntent timeIntent;
    private PendingIntent dateIntent;
    private PendingIntent configIntent;
    private PendingIntent refreshIntent;
    private boolean buttonsVisible;
    private int refreshAlpha;

    /**
     * The optional texts start empty, so applyOptionalText hides location and wind until they are
     * given.
     */
    public ClockSmallWidget() {
        setLayoutResId(R.layout.clock_small_widget_layout);
        primaryText = "";
        secondaryText = "";
        locationName = "";
        footerText = "";
        windText = "";
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutResId);
        rv.setImageViewResource(R.id.widget_background, backgroundResId);
        // alpha is a 0-1 fraction scaled to 0-255, so 0.5 gives 127. OR-ing with 0xff000000 makes
        // the background tint fully opaque.
        RemoteViewsUtils.setAlpha(rv, R.id.widget_background, (int)(alpha * 0xff));
        RemoteViewsUtils.setColorFilter(rv, R.id.widget_background, 0xff000000 | backgroundColor);
        applyText(rv, R.id.clock, clockText);
        rv.setViewVisibility(R.id.ampm, showAmPm ? View.VISIBLE : View.GONE);
        applyText(rv, R.id.ampm, amPmText);
        applyText(rv, R.id.date, dateText);
        // RemoteViews calls these methods by name on the views, so they must provide
        // setFormat24Hour, setFormat12Hour and setTimeZone, as TextClock does. One format fills
        // both slots, so the device's hour setting does not switch it. A null or empty value
        // leaves the layout's own format.
        if (!TextUtils.isEmpty(timeFormat)) {
            rv.setCharSequence(R.id.date, "setFormat24Hour", timeFormat);
            rv.setCharSequence(R.id.date, "setFormat12Hour", timeFormat);
        }
        // The zone goes to the date, AM/PM and clock views together, so all three show the same
        // local time.
        if (!TextUtils.isEmpty(timeZone)) {
            rv.setString(R.id.date, "setTimeZone", timeZone);
            rv.setString(R.id.ampm, "setTimeZone", timeZone);
            rv.setString(R.id.clock, "setTimeZone", timeZone);
        }
        applyOptionalText(rv, R.id.location_name, locationName);
        applyOptionalText(rv, R.id.wind, windText);
        applyText(rv, R.id.temperature, temperatureText);
        // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift when the
        // icon is hidden.
        rv.setViewVisibility(R.id.weather_icon, weatherIconVisible ? View.VISIBLE : View.INVISIBLE);
        if (weatherIconVisible) {
            WeatherIconUtils.setWeatherIcon(rv, R.id.weather_icon, weatherIconName, weatherIconRes);
        }
        rv.setViewVisibility(R.id.buttons_container, buttonsVisible ? View.VISIBLE : View.GONE);
        RemoteViewsUtils.setColorFilter(rv, R.id.iv_configuration, textColor);
        RemoteViewsUtils.setColorFilter(rv, R.id.iv_refresh, textColor);
        RemoteViewsUtils.setAlpha(rv, R.id.iv_refresh, refreshAlpha);
        rv.setOnClickPendingIntent(R.id.root, rootIntent);
        // Time and date taps are bound only when their intents exist. The root and both buttons
        // are always bound, even when their intent is null.
        if (timeIntent != null) {
            rv.setOnClickPendingIntent(R.id.time, timeIntent);
        }
        if (dateIntent != null) {
            rv.setOnClickPendingIntent(R.id.date, dateIntent);
        }
        rv.setOnClickPendingIntent(R.id.btn_configuration, configIntent);
        rv.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent);
        return rv;
    }

    /**
     * A null text leaves whatever the view already shows, but the text colour is always set,
     * forced to full opacity.
     */
    private void applyText(RemoteViews rv, @IdRes int id, String text) {
        if (text != null) {
            rv.setTextViewText(id, text);
        }
        rv.setTextColor(id, 0xff000000 | textColor);
    }

    /**
     * Null or empty text takes the view out of the layout with GONE; only visible views get text
     * and colour.
     */
    private void applyOptionalText(RemoteViews rv, int id, String text) {
        boolean visible = !TextUtils.isEmpty(text);
        rv.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
        if (visible) {
            applyText(rv, id, text);
        }
    }

    public void setClockText(String clockText) {
        this.clockText = clockText;
    }

    public void setAmPmText(String amPmText) {
        this.amPmText = amPmText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTemperatureText(String temperatureText) {
        this.temperatureText = temperatureText;
    }

    public void setWeatherIconVisible(boolean weatherIconVisible) {
        this.weatherIconVisible = weatherIconVisible;
    }

    public void setWeatherIconName(String weatherIconName) {
        this.weatherIconName = weatherIconName;
    }

    public void setRootIntent(PendingIntent rootIntent) {
        this.rootIntent = rootIntent;
    }

    public void setTimeIntent(PendingIntent timeIntent) {
        this.timeIntent = timeIntent;
    }

    public void setDateIntent(PendingIntent dateIntent) {
        this.dateIntent = dateIntent;
    }

    public void setConfigIntent(PendingIntent configIntent) {
        this.configIntent = configIntent;
    }

    public void setRefreshIntent(PendingIntent refreshIntent) {
        this.refreshIntent = refreshIntent;
    }

    public void setButtonsVisible(boolean buttonsVisible) {
        this.buttonsVisible = buttonsVisible;
    }

    public void setRefreshAlpha(int refreshAlpha) {
        this.refreshAlpha = refreshAlpha;
    }
}
