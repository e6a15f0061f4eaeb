package yo.lib.model.location;

/**
 * What changed in the LocationManager since its last apply().
 */
public class LocationManagerDelta {
	public boolean all;
	public boolean home;
	public boolean selection;
	public boolean recents;
}
