/*
 * Plain stand-in for the Google Maps SDK (it needs Google Play services, which can't run here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
