/*
 * Assembles the whole forecast widget. buildRemoteViews inflates the container layout and empties
 * its three rows. It then builds every day cell into the first row, every time bar cell into the
 * time bar row and the optional additional view into its own row, in that order. Cells are
 * collected beforehand through addDayCell and addTimeBarCell. clearCells empties both lists but
 * leaves the additional view in place.
 */
package yo.widget.forecast.view;

import android.content.Context;
import androidx.annotation.LayoutRes;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import rs.lib.LibConfig;
import rs.lib.RsSystem;
import rs.lib.Logger;

import yo.app.R;

public class ForecastContainerView extends ForecastItemBase {
    @LayoutRes
    private int containerLayoutResId;
    private List<ForecastItemBase> dayCells = new ArrayList<>();
    private List<ForecastItemBase> timeBarCells = new ArrayList<>();
    /**
     * Read once, when the object is created.
     */
    private Context appContext = RsSystem.getInstance().getContext();
    private boolean timeBarVisible;
    private ForecastItemBase additionalView;

    @Override
    public RemoteViews buildRemoteViews() {
        long t = System.currentTimeMillis();
        RemoteViews view = new RemoteViews(appContext.getPackageName(), containerLayoutResId);
        // The rows are emptied first, so each build starts with no children left from the layout.
        view.removeAllViews(R.id.forecast_row1);
        view.removeAllViews(R.id.timeBar_row);
        view.removeAllViews(R.id.additional_row);

        Logger.log("ForecastContainerView", "getRemoteViews: dayCellCount=%d", dayCells.size());
        for (int i = 0; i < dayCells.size(); i++) {
            ForecastItemBase item = dayCells.get(i);
            RemoteViews cellView = item.buildRemoteViews();
            view.addView(R.id.forecast_row1, cellView);
        }
        // Time bar cells are still built and added while this row is hidden.
        view.setViewVisibility(R.id.timeBar_row, timeBarVisible? View.VISIBLE:View.GONE);
        for (int i = 0; i < timeBarCells.size(); i++) {
            ForecastItemBase item = timeBarCells.get(i);
            view.addView(R.id.timeBar_row, item.buildRemoteViews());
        }

        boolean hasViewAdditional = additionalView != null;
        // The additional row stays hidden unless a view was set.
        view.setViewVisibility(R.id.additional_row, hasViewAdditional? View.VISIBLE:View.GONE);
        if (hasViewAdditional) {
            view.addView(R.id.additional_row, additionalView.buildRemoteViews());
        }

        if (LibConfig.debug) {
            Logger.log("ForecastContainerView", "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - t);
        }
        if (LibConfig.debug) {
            Logger.log("ForecastContainerView", "getRemoteViews: finished in %d ms", System.currentTimeMillis() - t);
        }
        return view;
    }

    /**
     * Stores into containerLayoutResId, which buildRemoteViews uses; the inherited layoutResId
     * stays unset.
     */
    @Override
    public void setLayoutResId(int value) {
        containerLayoutResId = value;
    }

    public void addDayCell(ForecastItemBase cell) {
        dayCells.add(cell);
    }

    public void addTimeBarCell(ForecastItemBase cell) {
        timeBarCells.add(cell);
    }

    public void clearCells() {
        dayCells.clear();
        timeBarCells.clear();
    }

    public void setTimeBarVisible(boolean value) {
        timeBarVisible = value;
    }

    public void setAdditionalView(ForecastItemBase view) {
        additionalView = view;
    }
}
