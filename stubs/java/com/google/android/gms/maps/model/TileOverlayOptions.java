/*
 * Plain stand-in for the Google Maps SDK (it needs Google Play services, which can't run here):
 * what a new tile overlay starts with.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	TileProvider tileProvider;
	float transparency;
	boolean visible = true;

	public TileOverlayOptions tileProvider(TileProvider provider) {
		tileProvider = provider;
		return this;
	}

	public TileOverlayOptions transparency(float value) {
		transparency = value;
		return this;
	}

	public TileOverlayOptions visible(boolean value) {
		visible = value;
		return this;
	}
}
