package yo.host.session;

import android.util.SparseIntArray;

import rs.lib.event.Signal;
import rs.lib.time.Moment;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.LocationManager;

/**
 * What the user picked during the process's life: the day selected in each widget; and
 * widgetMomentChanged, which tells every widget of the moment chosen in one of them for a location,
 * so the widgets of one location show the same moment.
 */
public class HostSession {
	public final Signal widgetMomentChanged = new Signal();
	private final SparseIntArray mySelectedDays = new SparseIntArray();

	/**
	 * The resolved id of the location selected in the app.
	 */
	public String getSelectedId() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		return lm.resolveId(lm.getSelectedId());
	}

	/**
	 * The widget's selected forecast day (item) index; 0 when none was chosen.
	 */
	public int getSelectedDay(int widgetId) {
		// A widget never set and one that picked item 0 both read 0 here.
		return mySelectedDays.get(widgetId, 0);
	}

	/**
	 * Overwrites the widget's earlier pick. Entries live only in memory and are never removed
	 * here.
	 */
	public void setItemId(int widgetId, int itemId) {
		mySelectedDays.put(widgetId, itemId);
	}

	public void setLocationMoment(String locationId, Moment moment) {
		// The event carries no widget id, so listeners cannot tell which widget chose the moment,
		// and that widget is told too.
		widgetMomentChanged.dispatch(new WidgetMomentChangeEvent(locationId, moment));
	}
}
