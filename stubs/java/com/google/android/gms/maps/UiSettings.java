/*
 * Plain stand-in for the Google Maps SDK (it needs Google Play services, which can't run here):
 * the map's gesture switches; the stand-in map takes no gestures.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean rotateGesturesEnabled = true;

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}
}
