/*
 * Gives subclasses six public signals for listeners to subscribe to, and a clearEvents that
 * empties every one of them.
 */
package yo.host.ui.landscape;

import androidx.annotation.CallSuper;

import rs.lib.event.Signal;

public abstract class LandscapeEventHolder {
	public Signal changeEvent = new Signal();
	public Signal updateEvent = new Signal();
	public Signal clickEvent = new Signal();
	public Signal loadedEvent = new Signal();
	public Signal removedEvent = new Signal();
	public Signal resetEvent = new Signal();

	@CallSuper
	public void clearEvents() {
		this.loadedEvent.removeAll();
		this.removedEvent.removeAll();
		this.clickEvent.removeAll();
		this.changeEvent.removeAll();
		this.updateEvent.removeAll();
		this.resetEvent.removeAll();
	}
}
