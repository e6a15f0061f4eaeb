/*
 * Plain stand-in for the Google Maps map view (it needs Google Play services, which can't run
 * here): an empty view that holds one stand-in GoogleMap. The map asks for tiles only between
 * onResume and onPause, and again when the view's size changes.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap map;

	public MapView(Context context) {
		super(context);
		// the map takes the touches, as the real one does for its gestures
		setClickable(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		map = new GoogleMap(this);
	}

	public void onResume() {
		map.setPaused(false);
	}

	public void onPause() {
		map.setPaused(true);
	}

	public void onDestroy() {
		map.destroy();
	}

	/**
	 * The callback gets the map on the main thread, after this call returns.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (map != null) map.requestTiles();
	}
}
