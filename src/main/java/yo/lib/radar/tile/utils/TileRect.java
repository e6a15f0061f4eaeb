package yo.lib.radar.tile.utils;

/**
 * The tiles at the north-east and south-west corners of an area.
 */
public class TileRect {
	private final BaseTileParams myNorthEastTile;
	private final BaseTileParams mySouthWestTile;

	/**
	 * Takes the north-east corner first, then the south-west. Nothing checks that they form an
	 * area.
	 */
	public TileRect(BaseTileParams northEastTile, BaseTileParams southWestTile) {
		myNorthEastTile = northEastTile;
		mySouthWestTile = southWestTile;
	}

	public BaseTileParams getNorthEastTile() {
		return myNorthEastTile;
	}

	public BaseTileParams getSouthWestTile() {
		return mySouthWestTile;
	}
}
