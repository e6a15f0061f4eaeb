/*
 * Identifies one tile request: a BaseTileParams holding x, y and zoom, plus the TimePeriod it
 * belongs to. Two instances are equal only when both parts match.
 */
package yo.lib.radar.tile;

import java.util.Locale;

import yo.lib.radar.tile.utils.BaseTileParams;

public class TileParams {

	private TimePeriod myTimePeriod;
	private BaseTileParams myBaseTileParams;

	public TileParams(BaseTileParams baseTileParams, TimePeriod timePeriod) {
		myTimePeriod = timePeriod;
		myBaseTileParams = baseTileParams;
	}

	public TileParams(int x, int y, int zoom, TimePeriod timePeriod) {
		this(new BaseTileParams(x, y, zoom), timePeriod);
	}

	public TileParams(TileParams tileParams) {
		// Builds a new BaseTileParams from the source's but shares the same TimePeriod object.
		this(new BaseTileParams(tileParams.myBaseTileParams), tileParams.myTimePeriod);
	}

	public TimePeriod getTimePeriod() {
		return myTimePeriod;
	}

	public int getX() {
		return myBaseTileParams.getX();
	}

	public int getY() {
		return myBaseTileParams.getY();
	}

	public BaseTileParams getBaseTileParams() {
		return myBaseTileParams;
	}

	@Override
	public int hashCode() {
		// Hashes only the coordinates, so equal objects still hash alike and tiles of one place at
		// different times merely share a bucket.
		return myBaseTileParams.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}

		if(obj instanceof TileParams) {
			TileParams param = (TileParams) obj;
			return myBaseTileParams.equals(param.getBaseTileParams()) && myTimePeriod.equals(param.getTimePeriod());
		}

		return false;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s, period=%s", myBaseTileParams, getTimePeriod().getFormattedTimeString());
	}

	public int getZoom() {
		return myBaseTileParams.getZoom();
	}
}
