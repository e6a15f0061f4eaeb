/*
 * Stand-in for Play services location (which can't run here): told of each new fix.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
