package yo.widget.forecast.view;

import android.content.Context;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import android.widget.RemoteViews;

import rs.lib.RsSystem;

/**
 * Base for one piece of a forecast widget; each subclass turns its public fields into a fresh
 * RemoteViews tree on every buildRemoteViews call.
 */
abstract public class ForecastItemBase {
    @LayoutRes
    protected int layoutResId;

    /**
     * 0..1; DayCell multiplies this by 255 before applying it.
     */
    public float alpha = 1;
    @DrawableRes
    public int backgroundResId;
    /**
     * Argb background color
     */
    public int backgroundColor = 0;
    public int textColor = 0xffffffff;

    /**
     * Taken once when the object is created, so RsSystem must already hold a context by then.
     */
    protected Context context = RsSystem.getInstance().getContext();

    abstract public RemoteViews buildRemoteViews();

    public void setLayoutResId(int value) {
        layoutResId = value;
    }
}
