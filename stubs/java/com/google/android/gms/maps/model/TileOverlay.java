/*
 * Plain stand-in for the Google Maps SDK (it needs Google Play services, which can't run here):
 * a tile overlay keeps the tiles its provider gave for the visible region until its tile cache is
 * cleared; the map then asks the provider again. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TileOverlay {
	/**
	 * The map's hooks: it is asked for tiles again when this overlay needs them, and told when
	 * the overlay goes.
	 */
	public interface Host {
		void requestTiles();

		void remove(TileOverlay overlay);
	}

	private final Host host;
	private final TileProvider provider;
	private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
	/**
	 * Raised by clearTileCache, so a tile asked for before the clearing is not kept.
	 */
	private final AtomicInteger generation = new AtomicInteger();
	private volatile boolean visible;

	public TileOverlay(Host host, TileOverlayOptions options) {
		this.host = host;
		this.provider = options.tileProvider;
		this.visible = options.visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean value) {
		visible = value;
		if (value) host.requestTiles();
	}

	public void remove() {
		host.remove(this);
		tiles.clear();
	}

	public void clearTileCache() {
		generation.incrementAndGet();
		tiles.clear();
		host.requestTiles();
	}

	/**
	 * Called on the map's tile thread for each visible tile: asks the provider for a tile it does
	 * not hold yet; a null answer is asked again on the next request.
	 */
	public void loadTile(int x, int y, int zoom) {
		String key = x + "_" + y + "_" + zoom;
		if (tiles.containsKey(key)) return;
		int asked = generation.get();
		Tile tile = provider.getTile(x, y, zoom);
		if (tile != null && asked == generation.get()) tiles.put(key, tile);
	}
}
