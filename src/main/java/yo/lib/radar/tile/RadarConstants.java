/*
 * Shared constants: the api codes and analytics categories that RequestApi entries use, and a
 * ten-minute (600000 ms) NWS tile cache lifetime.
 */
package yo.lib.radar.tile;

import java.util.concurrent.TimeUnit;

public interface RadarConstants {
	int NWS_API = 0; // NWS
	int FORECA_API = 1; // foreca
    long NWS_TILE_CACHE_KEEP_ALIVE = TimeUnit.MINUTES.toMillis(10);

	String CATEGORY_NWS_RADAR = "radar_nws";
    String CATEGORY_FORECA_RADAR = "radar_foreca";
}
