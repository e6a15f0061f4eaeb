/*
 * Plain stand-in for the Google Maps SDK (it needs Google Play services, which can't run here):
 * the map asks it for each tile of an overlay, on the map's tile thread.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}
