/*
 * Wraps a clock item and an optional forecast item in one widget layout. Each nested RemoteViews
 * is built and added to its own container over a shared tinted background.
 */
package yo.widget.clock.views;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.view.ForecastItemBase;
import yo.widget.views.RemoteViewsUtils;

public class ExtendedClockWidget extends ForecastItemBase {
    public ForecastItemBase clockWidget;
    public ForecastItemBase forecastWidget;

    public ExtendedClockWidget () {
        layoutResId = R.layout.clock_small_extended_widget_layout;
    }

    @Override
    public RemoteViews buildRemoteViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutResId);
        // Both containers are emptied first so they hold only the views added below. clockWidget
        // must be set, while a null forecastWidget leaves its container empty.
        rv.removeAllViews(R.id.clock_container);
        rv.removeAllViews(R.id.forecast_container);
        rv.setImageViewResource(R.id.widget_background, backgroundResId);
        RemoteViewsUtils.setAlpha(rv, R.id.widget_background, (int)(alpha * 0xff));
        RemoteViewsUtils.setColorFilter(rv, R.id.widget_background, 0xff000000 | backgroundColor);
        rv.addView(R.id.clock_container, clockWidget.buildRemoteViews());
        if (forecastWidget != null) {
            rv.addView(R.id.forecast_container, forecastWidget.buildRemoteViews());
        }
        return rv;
    }
}
