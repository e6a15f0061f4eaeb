package yo.host.ui.landscape;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * One card of the landscape organizer, equal to another of the same landscape id. title is what
 * the card shows.
 */
public class LandscapeItem {
	public final String id;
	public int rank;
	public LandscapeInfo info;
	public String title;
	public boolean unlocked;
	public boolean unlockedByAd;
	public boolean isDefault;
	public boolean selected;
	public boolean checked;
	public boolean browse;
	public boolean placeholder;

	/**
	 * id must not be null: equals and hashCode call its methods and would throw.
	 */
	public LandscapeItem(String id) {
		this.id = id;
	}

	/**
	 * Only id counts. Items with the same id but different rank, title or flags are equal, and
	 * hashCode keeps to the same rule.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof LandscapeItem && id.equals(((LandscapeItem) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "LandscapeItem[" + id + ", " + title + "]";
	}
}
