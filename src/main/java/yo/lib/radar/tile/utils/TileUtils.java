/*
 * Converts between geographic coordinates and slippy-map tile numbers in Web Mercator. At zoom z
 * the world is split into 2^z by 2^z tiles, numbered from the north-west corner. tile2lat and
 * tile2lon give tile edges. getTileRect maps a visible map region to its corner tiles, and
 * getBaseTileParams searches that rectangle for the tile that holds a given point.
 */
package yo.lib.radar.tile.utils;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class TileUtils {


    public static class BoundingBox {
        public double north;
        public double south;
        public double east;
        public double west;
    }

    static double tile2lon(int x, int z) {
        // Gives the longitude of a tile's west edge. At z=1, x=1 gives 1/2*360-180 = 0.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    static double tile2lat(int y, int z) {
        // Inverse Mercator: y=0 gives n=π, the north edge near 85.05°, and y=2^z gives -π, the
        // south edge.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
        BoundingBox bb = new BoundingBox();
        bb.north = tile2lat(y, zoom);
        // The next row gives the south edge and the next column the east edge, since y grows
        // southward.
        bb.south = tile2lat(y + 1, zoom);
        bb.west = tile2lon(x, zoom);
        bb.east = tile2lon(x + 1, zoom);
        return bb;
    }

    public static BaseTileParams getTileNumber(final double lat, final double lon, final int zoom) {
        // For lon=0 at zoom 1, (180/360)*2 = 1, so xtile is 1.
        int xtile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
        // Clamping keeps points on the far edge, such as lon=180, or past the Mercator limits,
        // inside 0 to 2^zoom-1.
        if (xtile < 0)
            xtile = 0;
        if (xtile >= (1 << zoom))
            xtile = ((1 << zoom) - 1);
        if (ytile < 0)
            ytile = 0;
        if (ytile >= (1 << zoom))
            ytile = ((1 << zoom) - 1);
        return new BaseTileParams(xtile, ytile, zoom);
    }

    public static int roundedZoom(float zoom) {
        // The cast truncates toward zero, so 5.9 becomes 5.
        int intZoom = (int) zoom;

        return intZoom;
    }

    public static int getTileOverlaSize(int zoom) {
        // Number of tiles along one side at this zoom, so zoom 3 gives 8.
        return (int) Math.round(Math.pow(2, zoom));
    }

    @Nullable
    public static BaseTileParams isGeoPointBelongsToTile(final LatLng geoPoint, final int x, final int y, final int zoom) {
        TileUtils.BoundingBox box = tile2boundingBox(x, y, zoom);
        // LatLngBounds takes the south-west corner first, then the north-east corner.
        LatLngBounds tileBounds = new LatLngBounds(new LatLng(box.south, box.west), new LatLng(box.north, box.east));
        if (tileBounds.contains(geoPoint)) {
            return new BaseTileParams(x, y, zoom);
        }
        return null;
    }

    @Nullable
    public static BaseTileParams getBaseTileParams(final LatLng geoPoint, final VisibleRegion bounds, final int zoom) {
        TileRect tileRect = TileUtils.getTileRect(bounds, zoom);
        BaseTileParams northEast = tileRect.getNorthEastTile();
        BaseTileParams southWest = tileRect.getSouthWestTile();
        BaseTileParams baseTileParams = null;
        // Columns run west to east and rows north to south, since the north-east tile has the
        // smaller y. The first tile that contains the point wins, so on a shared edge the western,
        // then northern, tile is returned. If no tile matches, the result is null.
        for (int tileX = southWest.myX; tileX <= northEast.myX; tileX++) {
            for (int tileY = northEast.myY; tileY <= southWest.myY; tileY++) {
                baseTileParams = TileUtils.isGeoPointBelongsToTile(geoPoint, tileX, tileY, zoom);
                if (baseTileParams != null) {
                    break;
                }
            }
            if (baseTileParams != null) {
                break;
            }
        }
        return baseTileParams;
    }

    public static TileRect getTileRect(final VisibleRegion bounds, final int zoom) {
        LatLngBounds latLngBounds = bounds.latLngBounds;
        LatLng northEast = latLngBounds.northeast;
        LatLng southWest = latLngBounds.southwest;
        // Each corner is converted on its own and clamped to the valid tile range by
        // getTileNumber.
        BaseTileParams northEastNumber = getTileNumber(northEast.latitude, northEast.longitude, zoom);
        BaseTileParams southWestNumber = getTileNumber(southWest.latitude, southWest.longitude, zoom);
        return new TileRect(northEastNumber, southWestNumber);
    }


}
