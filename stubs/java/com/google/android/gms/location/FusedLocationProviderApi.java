/*
 * Stand-in for Play services location (which can't run here): the fused location provider,
 * handed on to Android's LocationManager. It listens to each of the manager's providers but the
 * passive one, so a fix set on the device's (Robolectric's) location manager reaches the
 * listener; the last location is the newest known one of those providers.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

	private static LocationManager getManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressLint("MissingPermission")
	public Location getLastLocation(GoogleApiClient client) {
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
		LocationManager manager = getManager(client);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
		}
		return newest;
	}

	@SuppressLint("MissingPermission")
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
		removeLocationUpdates(client, listener);
		android.location.LocationListener androidListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(listener, androidListener);
		LocationManager manager = getManager(client);
		// Only the interval and smallest displacement are passed on; the fused provider also
		// honours the request's priority and fastest interval.
		for (String provider : manager.getAllProviders()) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
			manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), androidListener, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener androidListener = listeners.remove(listener);
		if (androidListener != null) getManager(client).removeUpdates(androidListener);
	}
}
