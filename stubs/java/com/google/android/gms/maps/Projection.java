/*
 * Plain stand-in for the Google Maps SDK (it needs Google Play services, which can't run here):
 * screen points to the earth and back in Web Mercator, for a camera and a view size. Before the
 * view has a size every corner is (0,0), as on the real map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final int width;
	private final int height;
	/**
	 * Width of the whole world in pixels at the camera's zoom, 256 dp at zoom 0.
	 */
	private final double worldSize;
	private final double centerX;
	private final double centerY;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.width = width;
		this.height = height;
		worldSize = 256 * density * Math.pow(2, camera.zoom);
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		centerX = (camera.target.longitude + 180) / 360 * worldSize;
		centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public LatLng fromScreenLocation(Point point) {
		if (width == 0 || height == 0) return new LatLng(0, 0);
		double x = centerX + point.x - width / 2.0;
		double y = centerY + point.y - height / 2.0;
		double n = Math.PI * (1 - 2 * y / worldSize);
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / worldSize * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = fromScreenLocation(new Point(0, 0));
		LatLng farRight = fromScreenLocation(new Point(width, 0));
		LatLng nearLeft = fromScreenLocation(new Point(0, height));
		LatLng nearRight = fromScreenLocation(new Point(width, height));
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}
}
