/*
 * Builds a cell from the fixed button layout with only the inherited background, then lets an
 * optional decorator change the views before they are returned.
 */
package yo.widget.forecast.view;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.ForecastDecorator;

public class ButtonsCell extends DayCell {
    private ForecastDecorator decorator;

    @Override
    public RemoteViews buildRemoteViews() {
          RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.forecast_buttons_cell_layout);
        applyBackground(view, false);
        if (decorator != null) { decorator.decorate(view); }
        return view;
    }

    public void setDecorator(ForecastDecorator value) {
        decorator = value;
    }
}
