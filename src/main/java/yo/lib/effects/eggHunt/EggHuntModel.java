package yo.lib.effects.eggHunt;

import rs.lib.event.Signal;

/**
 * The egg hunt: ten eggs hidden in landscapes. onChange tells of a found egg or a restart,
 * onEnabledChange of the hunt being switched on or off.
 */
public class EggHuntModel {
	public static final int EGG_COUNT = 10;
	public final Signal onChange = new Signal();
	public final Signal onEnabledChange = new Signal();
	public boolean welcomeSeen;
	private final Egg[] eggs = new Egg[EGG_COUNT];
	private boolean enabled;

	public EggHuntModel() {
		for (int i = 0; i < EGG_COUNT; i++) eggs[i] = new Egg(i);
	}

	public Egg getEgg(int index) {
		return eggs[index];
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		// Setting the same value sends no signal.
		if (enabled == value) return;
		enabled = value;
		onEnabledChange.dispatch(null);
	}

	public void setFound(Egg egg) {
		// Finding an egg twice sends no second change.
		if (egg.found) return;
		egg.found = true;
		onChange.dispatch(null);
	}

	public int findMissingEggsCount() {
		int n = 0;
		for (Egg egg : eggs) if (!egg.found) n++;
		return n;
	}

	/**
	 * A missing egg that lies in another landscape than the given one, null when there is none.
	 */
	public Egg findNextMissingEgg(String landscapeId) {
		for (Egg egg : eggs) {
			// Eggs no landscape has placed yet are skipped.
			if (!egg.found && egg.landscapeId != null && !egg.landscapeId.equals(landscapeId)) return egg;
		}
		return null;
	}

	public void restart() {
		// Where the eggs lie is kept; only the found flags are reset.
		for (Egg egg : eggs) egg.found = false;
		onChange.dispatch(null);
	}
}
