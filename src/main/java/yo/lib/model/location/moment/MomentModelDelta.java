package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel since its last apply(): the moment, the weather shown, the day,
 * or the location (its delta, null when it did not change).
 */
public class MomentModelDelta {
	/**
	 * Set by invalidateAll: everything is taken as changed.
	 */
	public boolean all;
	public boolean moment;
	public boolean weather;
	public boolean day;
	public LocationDelta location;
}
