/*
 * Map tile provider that tags each request with its fixed time period and hands it to a swappable
 * TileAdapter. A null adapter yields a null tile, and so does any exception from the adapter,
 * which is logged.
 */
package yo.lib.radar.tile;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RadarTileProvider implements TileProvider {
    private static final String LOG_TAG = Constants.LOG_TAG + "::RadarTileProvider";
    public static final String CACHE_KEY_FORMAT = "%d_%d";

    private TileAdapter myTileAdapter;
    private TimePeriod myCurrentTimePeriod;

    public RadarTileProvider(TimePeriod timePeriod, TileAdapter adapter) {
        myCurrentTimePeriod = timePeriod;
        myTileAdapter = adapter;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Logger.v(LOG_TAG, "getTile: x=%d, y=%d, zoom=%d, time=%s, myTileAdapter=%s",
                x, y, zoom, myCurrentTimePeriod, myTileAdapter);
        // setTileAdapter may clear the adapter, and with none set there is no tile to give.
        if (myTileAdapter == null) {
            return null;
        }

        try {
            return myTileAdapter.getTile(new TileParams(x, y, zoom, myCurrentTimePeriod));
        } catch (Exception e) {
            String message = String.format("getTile: %s exception!", myCurrentTimePeriod);
            Logger.e(LOG_TAG, message, e);
        }

        return null;
    }

    public void setTileAdapter(TileAdapter adapter) {
        myTileAdapter = adapter;
    }

    /**
     * Builds the Maps tile for the given coordinates and period; it may throw, because getTile
     * catches every exception.
     */
    public interface TileAdapter {
        Tile getTile(TileParams tileParams);
    }

}
