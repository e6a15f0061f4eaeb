/*
 * Holds the x, y and zoom of a map tile and compares tiles by value. Two tiles with equal
 * coordinates therefore act as the same key in hash maps and sets.
 */
package yo.lib.radar.tile.utils;

import java.util.Locale;

public class BaseTileParams {
    /**
     * The fields are public and mutable. Changing one on a tile stored in a hash set or map
     * changes its hash.
     */
    public int myX;
    public int myY;
    public int myZoom;

    public BaseTileParams(int x, int y, int zoom) {
        myX = x;
        myY = y;
        myZoom = zoom;
    }

    public BaseTileParams(BaseTileParams tileParams) {
        this(tileParams.myX, tileParams.myY, tileParams.myZoom);
    }

    public int getX() {
        return myX;
    }

    public int getY() {
        return myY;
    }

    public int getZoom() {
        return myZoom;
    }

    @Override
    public int hashCode() {
        // Equal tiles always hash alike, but different tiles can too. For example, x=1, y=2 and
        // x=2, y=1 at zoom 3 both give 6.
        return myX + myY + myZoom;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o instanceof BaseTileParams) {
            BaseTileParams other = (BaseTileParams)o;

            if (myX != other.getX() || myY != other.getY() || myZoom != other.getZoom()) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, zoom=%d", getX(), getY(), myZoom);
    }
}
