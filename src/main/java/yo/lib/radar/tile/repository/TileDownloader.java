/*
 * Contract for starting tile downloads, checking whether a tile is already in flight, reporting
 * completions to a single listener and loading capabilities.
 */
package yo.lib.radar.tile.repository;

import yo.lib.radar.tile.TileParams;

public interface TileDownloader {
	void downloadTile(TileParams tileParams);
	boolean isDownloading(TileParams tileParams);
	void setDownloadListener(TileDownloadListener tileDownloadListener);
	void loadCapabilities(final CapabilitiesLoadListener listener);
}
