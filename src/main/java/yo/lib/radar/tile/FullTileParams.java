/*
 * Pairs a tile's coordinates and time period with an integer state that callers can read and
 * change; equals and hashCode come from TileParams, so the state never affects them.
 */
package yo.lib.radar.tile;

import java.util.Locale;

/**
 * TileParams plus (this) tile state (status).
 */
public class FullTileParams extends TileParams {
	private int myState = 0;

	public FullTileParams(TileParams tileParams, int state) {
		// Shares the source's BaseTileParams and TimePeriod objects rather than copying them.
		super(tileParams.getBaseTileParams(), tileParams.getTimePeriod());
		myState = state;
	}

	public int getState() {
		return myState;
	}

	public void setState(int state) {
		myState = state;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "x=%d, y=%d, state=%d, period=%s", getX(), getY(), getState(), getTimePeriod().getFormattedTimeString());
	}
}
