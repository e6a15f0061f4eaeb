package yo.lib.model.location;

/**
 * What changed in a Location: switched to another place, its home resolution, its info, or
 * whether it is transient.
 */
public class LocationDelta {
	/**
	 * Set together with switched when setId moves to another place.
	 */
	public boolean all;
	public boolean switched;
	public boolean home;
	public boolean info;
	public boolean transientLocation;
}
