/*
 * Specializes Request to results that are byte arrays for one tile, whose TileParams are fixed at
 * construction. toString shows those params and the success flag.
 */
package yo.lib.radar.tile.request;

import java.util.Locale;

import yo.lib.radar.tile.TileParams;

public abstract class TileRequest extends Request<byte[]> {
    protected final TileParams myTileParams;

    public TileParams getTileParams() {
        return myTileParams;
    }

    public TileRequest(TileParams tileParams) {
        myTileParams = tileParams;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, success=%b", myTileParams, isSuccess());
    }
}
