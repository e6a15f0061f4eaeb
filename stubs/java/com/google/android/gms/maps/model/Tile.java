/*
 * Plain stand-in for the Google Maps SDK (it needs Google Play services, which can't run here):
 * an encoded tile image and its size in pixels.
 */
package com.google.android.gms.maps.model;

public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
