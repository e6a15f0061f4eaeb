/*
 * An event for a widget that carries a location id and a Moment; its type string is
 * "wigetMomentChange", spelled that way.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

public class WidgetMomentChangeEvent extends Event {
	public Moment moment;

	public WidgetMomentChangeEvent(String locationId, Moment moment) {
		super("wigetMomentChange");
		this.locationId = locationId;
		this.moment = moment;
	}

	public String locationId;

}
