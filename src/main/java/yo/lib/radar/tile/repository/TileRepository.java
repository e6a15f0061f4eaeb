/*
 * Serves radar tiles by combining a cache, a zoom generator and a downloader, each injected
 * through setters before use. getTile returns a cached entry at once. Otherwise it scales the
 * nearest loaded lower-zoom tile as a preview, and it downloads at zoom 6 or below, or when no
 * preview source exists. Whatever it builds (a preview, a loading placeholder or an error
 * placeholder) goes into the cache. Finished downloads come back through the downloader listener;
 * they replace any entry that is not loaded and notify the repository listener, which also hears
 * each download start. putTileToCache does not overwrite a tile that is already loaded.
 */
package yo.lib.radar.tile.repository;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.utils.Logger;

public class TileRepository {

	private static final String LOG_TAG = "TileRepository";
	/**
	 * At or below this zoom a download always starts; above it, tiles come from a lower zoom when
	 * a loaded source exists and are downloaded only when none does.
	 */
	private static final int MAX_DOWNLOADABLE_ZOOM = 6;

	private TileCache myTileCache;
	private ZoomTileGenerator myTileGenerator;
	private TileDownloader myTileDownloader;
	private TileRepositoryListener myRepositoryListener;
	private byte[] myLoadingTileData, myErrorTileData;
	/**
	 * The source search reaches one level below this; see getSmallerZoomTileParams.
	 */
	private int myMinZoom = 4;
	private int myMaxZoom = 9;
	private boolean myLogsEnabled = true;
	private boolean myIsDisposed;
	private CapabilitiesData myApiCapabilities;

	public TileRepository() {
	}

	public TileData getCachedTile(TileParams tileParams) {
		return myTileCache.getTile(tileParams);
	}

	public void invalidateTile(TileParams tileParams) {
		myTileCache.remove(tileParams);
	}

	@NonNull
	public void getTile(TileParams tileParams, TileRepositoryListener listener) {
		TileData tileData = getTile(tileParams);
		if (tileData != null && tileData.tileState == TileData.STATE_LOADED) {
			listener.onTileDataUpdated(tileData);
		}
	}
	@NonNull
	public TileData getTile(final TileParams tileParams) {
		// 1. cache
		TileData tileData = myTileCache.getTile(tileParams);
		if (tileData != null) return tileData;
		boolean isDownloading = false;
		// 2. zoom a cached tile of a smaller zoom level, download when allowed
		final TileParams nearestTileParams = getSmallerZoomTileParams(tileParams);
		boolean zoomedTileExists = nearestTileParams != null;
		// sourceTile is non-null here, because getSmallerZoomTileParams only returns params whose
		// tile is cached and loaded.
		if (zoomedTileExists) {
			final TileData sourceTile = myTileCache.getTile(nearestTileParams);
			tileData = myTileGenerator.createTile(tileParams, sourceTile);
			if (tileData == null)
				error("getTile: problem creating zoomed tile %s for %s", tileParams);
		}

		// Example: zoom 5 with a loaded zoom 4 tile returns the scaled preview marked as loading
		// and starts a download. Zoom 8 with a loaded zoom 6 tile returns the preview with no
		// download. Zoom 8 with no source downloads and returns a loading placeholder.
		if (tileParams.getZoom() <= MAX_DOWNLOADABLE_ZOOM) {
			downloadTile( tileParams);
			isDownloading = true;
			if (tileData == null)
				tileData = new TileData(tileParams, TileData.STATE_LOADING, myLoadingTileData);
			else // the preview gives way to the downloaded tile
				tileData.tileState = TileData.STATE_LOADING;
		} else { //zoomed tile
			if (!zoomedTileExists) {
				downloadTile(tileParams);
				isDownloading = true;
				if (tileData == null)
					tileData = new TileData(tileParams, TileData.STATE_LOADING, myLoadingTileData);
			}
		}

		// Reached only above the downloadable zoom, when a source existed but the generator
		// returned null.
		if (tileData == null) {
			error(String.format("getTile: tile null: %s, hasSmallerTile=%b, isDownloading=%s", tileParams, zoomedTileExists, isDownloading));
			tileData = new TileData(tileParams, TileData.STATE_ERROR, myErrorTileData);
		}
		putTileToCache(tileData);
		return tileData;
	}

	private void downloadTile(TileParams tileParams) {
		// Skipping tiles already in flight avoids duplicate requests and duplicate onTileDownload
		// notices; the repository listener must be set, since it is called here without a null
		// check.
		if (myTileDownloader.isDownloading(tileParams)) return;
		log("downloadTile: %s", tileParams);
		myRepositoryListener.onTileDownload(tileParams);
		myTileDownloader.downloadTile(tileParams);
	}

	public void setMinZoom(int minZoom) {
		myMinZoom = minZoom;
	}

	public void setMaxZoom(int zoom) {
		myMaxZoom = zoom;
	}


	private TileParams getSmallerZoomTileParams(TileParams src) {
		if (src == null) return null;
		int z0 = src.getZoom();
		// Example: for zoom 7 with a minimum of 4, the loop checks zooms 6, 5, 4 and 3, so the
		// lowest level searched is one below the minimum.
		for (int i = src.getZoom(); i >= myMinZoom; i--) {
			int zoom = i - 1;

			TileParams maxParams = myTileGenerator.createTileParamsForZoom(src, zoom);

			TileData tile = myTileCache.getTile(maxParams);
			// A loading or error placeholder is no source.
			if (tile != null && tile.tileState == TileData.STATE_LOADED) {
				return maxParams;
			}
		}
		return null;
	}

	public void setTileCache(TileCache tileCache) {
		myTileCache = tileCache;
	}

	public void setTileGenerator(ZoomTileGenerator tileGenerator) {
		myTileGenerator = tileGenerator;
	}

	public void setTileDownloader(TileDownloader tileDownloader) {
		// The old downloader is detached first so its later completions no longer reach this
		// repository.
		if (myTileDownloader != null)
			myTileDownloader.setDownloadListener(null);
		myTileDownloader = tileDownloader;
		if (myTileDownloader != null)
		myTileDownloader.setDownloadListener(new TileDownloadListener() {
			@Override
			public void onDownloadFinished(TileRequest tileRequest) {
				TileRepository.this.onDownloadFinished(tileRequest);
			}
		});
	}

	private void onDownloadFinished(TileRequest tileRequest) {
		log("onDownloadFinished: %s", tileRequest);
		boolean success = tileRequest.isSuccess();
		// On failure the error placeholder bytes are stored, and the loaded state set by the
		// constructor is overwritten below.
		byte[] data = success ? tileRequest.getResult() : myErrorTileData;
		TileData tileData = new TileData(tileRequest.getTileParams(), data);
		if (success) {
			tileData.timestamp = System.currentTimeMillis();
			tileData.tileState = TileData.STATE_LOADED;
		} else {
			tileData.tileState = TileData.STATE_ERROR;
		}
		// If a loaded tile is already cached, this one is not stored but is still passed to the
		// listener.
		putTileToCache(tileData);
		if (myRepositoryListener != null)
			myRepositoryListener.onTileDataUpdated(tileData);
	}

	/**
	 * Synchronized so the check and the put are not interleaved with another putTileToCache call
	 * on this repository.
	 */
	private synchronized void putTileToCache(TileData tileData) {
		TileData prevData = myTileCache.getTile(tileData.tileParams);
		if (prevData == null || prevData.tileState != TileData.STATE_LOADED)
			myTileCache.putTile(tileData);
	}

	public void setLoadingTileData(byte[] data) {
		myLoadingTileData = data;
	}

	public void setErrorTileData(byte[] data) {
		myErrorTileData = data;
	}

	public void setLogsEnabled(boolean enabled) {
		myLogsEnabled = enabled;
	}

	public void setRepositoryListener(TileRepositoryListener listener) {
		myRepositoryListener = listener;
	}

	@UiThread
	public void loadCapabilities(final OnCapabilitiesLoadListener listener) {
		myTileDownloader.loadCapabilities(new CapabilitiesLoadListener() {
			@Override
			public void onLoadingFinished(CapabilitiesData data) {
				if (myIsDisposed) return;
				// Stored before the listener runs, so getApiCapabilities already returns the new
				// data inside the callback.
				onCapsLoadingFinished(data);
				listener.onLoadingFinished(data);
			}
		});
	}

	private void onCapsLoadingFinished(CapabilitiesData data) {
		myApiCapabilities = data;
	}

	public void dispose() {
		// Only the capabilities callback checks this flag; tile paths ignore it.
		myIsDisposed = true;
	}

	public int getTileCount() {
		return 0;
	}

	public CapabilitiesData getApiCapabilities() {
		return myApiCapabilities;
	}

	public interface OnCapabilitiesLoadListener {
		void onLoadingFinished(CapabilitiesData data);
	}

	private void log(String s, Object... args) {
		if (myLogsEnabled)
			Logger.v(LOG_TAG, s, args);
	}

	private void error(String s, Object... args) {
		if (myLogsEnabled)
			Logger.e(LOG_TAG, s, args);
	}
}
