/*
 * Callback invoked when a tile request tracked by a downloader completes, whether it succeeded or
 * not.
 */
package yo.lib.radar.tile.repository;

import yo.lib.radar.tile.request.TileRequest;

public interface TileDownloadListener {
	void onDownloadFinished(TileRequest tileRequest);
}
