package yo.lib.effects.eggHunt;

/**
 * One egg of the hunt: where it lies (the id of its landscape, null until a landscape places it)
 * and whether it was found.
 */
public class Egg {
	public final int index;
	/**
	 * Set by the EggActor that shows this egg; null until one is created for it.
	 */
	public String landscapeId;
	public boolean found;

	Egg(int index) {
		this.index = index;
	}
}
