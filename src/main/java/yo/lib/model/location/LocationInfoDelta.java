package yo.lib.model.location;

/**
 * What changed in one LocationInfo: its landscape, its server info, or all of it.
 */
public class LocationInfoDelta {
	/**
	 * Compared by Location with its resolved id and that id's city.
	 */
	public final String locationId;
	public boolean all;
	public boolean landscape;
	public boolean server;

	public LocationInfoDelta(String locationId) {
		this.locationId = locationId;
	}
}
