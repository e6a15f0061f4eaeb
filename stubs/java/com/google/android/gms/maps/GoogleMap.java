/*
 * Plain stand-in for the Google Maps map (it needs Google Play services, which can't run here):
 * it keeps its camera and tile overlays and, like the real map, asks each visible overlay's
 * TileProvider for the tiles of the visible region on its own tile thread whenever the camera,
 * the view size or an overlay changes. It draws nothing.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleMap implements TileOverlay.Host {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
	private final ExecutorService tileThread = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private float minZoom = 2;
	private float maxZoom = 21;
	private OnCameraChangeListener cameraChangeListener;
	private volatile boolean paused = true;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
	}

	/**
	 * The zoom is kept within the zoom preferences; the camera change listener hears of the move
	 * on the main thread.
	 */
	public void moveCamera(CameraUpdate update) {
		// No main-thread check here, unlike Google Maps, which throws when a map method is called
		// off the main thread.
		camera = new CameraPosition(update.target, Math.max(minZoom, Math.min(maxZoom, update.zoom)));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
			}
		});
		requestTiles();
	}

	public void setMinZoomPreference(float zoom) {
		minZoom = zoom;
	}

	public void setMaxZoomPreference(float zoom) {
		maxZoom = zoom;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(this, options);
		overlays.add(overlay);
		requestTiles();
		return overlay;
	}

	public void clear() {
		for (TileOverlay overlay : overlays) {
			overlay.remove();
		}
	}

	@Override
	public void remove(TileOverlay overlay) {
		overlays.remove(overlay);
	}

	/**
	 * Asks the visible overlays for the tiles of the visible region, at the camera's whole zoom,
	 * on the tile thread.
	 */
	@Override
	public void requestTiles() {
		if (paused || tileThread.isShutdown()) return;
		tileThread.execute(new Runnable() {
			@Override
			public void run() {
				if (view.getWidth() == 0) return;
				int zoom = (int) camera.zoom;
				LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
				int west = tileX(bounds.southwest.longitude, zoom);
				int east = tileX(bounds.northeast.longitude, zoom);
				int north = tileY(bounds.northeast.latitude, zoom);
				int south = tileY(bounds.southwest.latitude, zoom);
				for (TileOverlay overlay : overlays) {
					for (int x = west; x <= east && overlay.isVisible(); x++) {
						for (int y = north; y <= south; y++) {
							overlay.loadTile(x, y, zoom);
						}
					}
				}
			}
		});
	}

	private static int tileX(double longitude, int zoom) {
		int n = 1 << zoom;
		return Math.max(0, Math.min(n - 1, (int) Math.floor((longitude + 180) / 360 * n)));
	}

	private static int tileY(double latitude, int zoom) {
		int n = 1 << zoom;
		double sin = Math.sin(Math.toRadians(latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n;
		return Math.max(0, Math.min(n - 1, (int) Math.floor(y)));
	}

	void setPaused(boolean value) {
		paused = value;
		requestTiles();
	}

	void destroy() {
		paused = true;
		tileThread.shutdownNow();
	}
}
