/*
 * Drives location watching through the Google Play services fused location client and turns
 * position fixes into location-info downloads and request-task callbacks. updateWatching connects
 * or disconnects the client depending on whether anyone needs location; once connected,
 * startTracking reads the last known fix, decides whether a download is needed, and registers for
 * updates. The update listener and the download-policy listener repeat the same 500 m check, and
 * downloadLocationInfo runs one download at a time through the foreground or background
 * downloader. doLocationInfoKnown stores the result in the GeoLocationInfo model and finishes
 * pending tasks. The watching, tracking, myAndroidLocation and locationInfoDownloader fields are
 * shared by all these paths.
 */
package yo.host.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.FeatureFlags;
import rs.lib.util.GeoUtil;

import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;

/**
 * Google-specific implementation of location logic
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GoogleGeoLocationMonitor extends GeoLocationMonitor implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private ForegroundLocationInfoDownloader foregroundDownloader;
	private BackgroundLocationInfoDownloader backgroundDownloader;
	/**
	 * Downloader that started the most recent download, so either of the two above, or null before
	 * the first one; while it is in progress, its result location replaces the stored coordinates
	 * in distance checks.
	 */
	private LocationInfoDownloader locationInfoDownloader;
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
    /**
     * Holds the last result of updateWatching, so a repeated call with an unchanged need does not
     * reconnect or disconnect.
     */
    private boolean watching = false;
	/**
	 * True between startTracking and stopTracking, while this object is subscribed to
	 * download-policy changes and normally to location updates.
	 */
	private boolean tracking = false;
    /**
     * Optional; when it is null, connection failures are only logged.
     */
    private ConnectionFailureHandler connectionFailureHandler;

	public GoogleGeoLocationMonitor(LocationManager locationManager, Context context) {
		super(locationManager, context);
		// This object is registered for both connection callbacks, so connect() results arrive in
		// onConnected or onConnectionFailed.
		apiClient = new GoogleApiClient.Builder(context)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)  
	        .build();

		foregroundDownloader = new ForegroundLocationInfoDownloader(myContext);
		
		// With the flag off, backgroundDownloader stays null and downloadLocationInfo always uses
		// the foreground downloader.
		if (FeatureFlags.backgroundLocationDownload) {
			backgroundDownloader = new BackgroundLocationInfoDownloader();
		}
	}
	
	@Override
	public void dispose() {
		foregroundDownloader.dispose();
		if (backgroundDownloader != null) {
			backgroundDownloader.dispose();
		}
		super.dispose();
	}
	
	@Override 
	public void onConnected(Bundle b) {
		if (TRACE) Logger.info("GoogleGeoLocationMonitor.onConnected()");
		// Tracking starts only after the client reports a connection; connectClient covers the
		// case where it is already connected.
		startTracking();
	}

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.error("GoogleGeoLocationMonitor.onConnectionFailed(), errorCode=" + result.getErrorCode());
        reportConnectionFailure(result);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.error("GoogleGeoLocationMonitor.onConnectionSuspended(), cause=" + cause);
        // Tracking is cleared before reconnecting, so the onConnected that follows can call
        // startTracking again without the already-tracking warning.
        stopTracking();
        apiClient.connect();
    }

    private void reportConnectionFailure(ConnectionResult result) {
        if (null != connectionFailureHandler) {
            connectionFailureHandler.handleConnectionFailure(result);
        } else {
            Logger.error("Connection failed, result...\n" + result);
        }
    }

	@Override
	protected void updateWatching() {
		// Location is needed while a watching request is held or any request task is pending; for
		// example, a count of 0 with one pending task still gives true.
		boolean b = myWatchingRequestCount != 0 || myLocationRequestTasks.size() != 0;
		if (TRACE) Logger.info("GoogleGeoLocationMonitor.updateWatching(), b=" + b);

		// With no change in need, an active tracking session is re-registered, because a change in
		// the pending task count changes the interval and priority chosen in setupLocationRequest.
		if (watching == b) {
            if (b) {
				if (tracking) {
					updateTracking();
				}
			}
			
			return;
		}

		watching = b;
		if (!watching) {
			stopWatching();
			return;
		}

        connectClient();
	}

    private void connectClient() {
        apiClient.connect();
        // If the client is already connected, tracking starts here; otherwise it starts later from
        // onConnected.
        if (apiClient.isConnected()) {
            startTracking();
        }
    }

    private void stopWatching() {
		if (TRACE) Logger.info("GeoLocationManager.stopWatching()");

		// Updates are removed before disconnecting, because stopTracking removes them only while
		// the client is still connected.
		if (tracking) {
			stopTracking();
		}
		apiClient.disconnect();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void startTracking() {
		if (tracking) Logger.warn("GoogleGeoLocationMonitor.startTracking(), is already tracking");
		tracking = true;
		// Subscribes to foreground/background changes so the downloader choice and the need for a
		// download are re-evaluated.
		Host.getInstance().getDownloadPolicy().changed.add(backgroundStateListener);

		Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		// The last fix can be null, for example before any fix exists; then no download decision
		// is made and only updates are requested.
		myAndroidLocation = location;
		
		if (TRACE) Logger.info("GoogleGeoLocationMonitor.startUpdating(), location: " + (myAndroidLocation == null ? "null" : myAndroidLocation.getLatitude() + ", " + myAndroidLocation.getLongitude() + ", accuracy=" + myAndroidLocation.getAccuracy()));
		
		if (location != null) {
			GeoLocationInfo model = myLocationManager.getGeoLocationInfo();
			double[] lastCoordinate = new double[]{model.getLatitude(), model.getLongitude()};
			// While a download is running, its result location is the reference, so a fix near the
			// pending request does not start a second download.
			if (locationInfoDownloader != null && locationInfoDownloader.isInProgress()) {
				if (TRACE) Logger.info("start, myLocationInfoDownloader=" + locationInfoDownloader + " pending\nlastCoordinate: " + lastCoordinate[0] + ", " + lastCoordinate[1]);
				Location requestLocation = locationInfoDownloader.getResultLocation();
				lastCoordinate[0] = requestLocation.getLatitude();
				lastCoordinate[1] = requestLocation.getLongitude();
			}
			
			boolean need = isInfoLoadRequired(lastCoordinate[0], lastCoordinate[1], location);
			if (TRACE) Logger.info("start, need=" + need);
			if (need) {
				if (TRACE) Logger.info("start, before downloadLocationInfo()");
				downloadLocationInfo(true);
			} else {
				// Within 500 m, the stored location id is reused, and each pending task finishes
				// with the LocationInfo already held in the collection.
				for (int i = 0; i < myLocationRequestTasks.size(); i++) {
					GeoLocationRequestTask task = myLocationRequestTasks.get(i);
					LocationInfo info = LocationInfoCollection.geti().get(model.getLocationId());
					task.onLocationDetectionFinish(location, info, null);
				}
			}
		}

		// Re-checked because the task callbacks above run while this method is still in progress;
		// if tracking was cleared meanwhile, no updates are requested.
		if (!tracking) return;

		// The request object is reused by updateTracking until stopTracking clears it.
		if (locationRequest == null) {
			locationRequest = LocationRequest.create();
        }

		setupLocationRequest(locationRequest);

		// On API 23 and later a missing fine-location permission fails the pending tasks instead
		// of requesting updates, and tracking stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				notifyPermissionDenied();
				return;
			}
		}
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
	}

	private void notifyPermissionDenied() {
		// Each pending task receives null location and null info together with this error.
		final RsError error = new RsError("error", "Permission denied");
		for (int i = 0; i < myLocationRequestTasks.size(); i++) {
			GeoLocationRequestTask task = myLocationRequestTasks.get(i);
			task.onLocationDetectionFinish(null, null, error);
		}

	}

	private void stopTracking() {
		if (!tracking) Logger.warn("GoogleGeoLocationMonitor.stopTracking(), tracking is already stopped");
		tracking = false;
        Host.getInstance().getDownloadPolicy().changed.remove(backgroundStateListener);

        if(apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
        }
		// Clearing the request turns updateTracking into a no-op until startTracking builds a new
		// one.
		locationRequest = null;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void updateTracking() {
		if (!tracking) {
			Logger.warn("GoogleGeoLocationMonitor.updateTracking(), tracking is not enabled, skipped");
			return;
		}
		if (locationRequest == null) return;
		if(!apiClient.isConnected()) return;
		

		// Without permission, the current registration is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		// Removing and re-adding the listener makes the recomputed interval, displacement and
		// priority take effect.
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
		setupLocationRequest(locationRequest);
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
	}

	private void setupLocationRequest(LocationRequest locationRequest) {
		if (locationRequest == null) {
			Logger.warn("request is null");
			return;
		}
		
		// 15 minutes
		long minTime = 15 * 60 * 1000;
		// Idle settings are a 15-minute interval, a 2-minute fastest interval, 500 m displacement
		// and balanced power; a pending task or mock-location mode drops all limits to 0 with high
		// accuracy, so a fix arrives as soon as possible.
		long fastestTime = 2*60*1000;
		float minDistance = 500;
		int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
		if (myLocationRequestTasks.size() != 0 || DEBUG_MOCK_LOCATIONS) {
			minDistance = 0;
			minTime = 0;
			fastestTime = 0;
			priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
		}

		locationRequest.setPriority(priority);
		if (TRACE) Logger.info("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistance + ", priority=" + priority);
		locationRequest.setInterval(minTime);
		locationRequest.setFastestInterval(fastestTime);
		locationRequest.setSmallestDisplacement(minDistance);
	}
	
	/**
	 * Returns true when there are no stored coordinates (NaN) or the fix lies more than 500 m from
	 * them; 499 m gives false and 501 m gives true, and with DEBUG_LOCATION the debug coordinates
	 * replace the fix.
	 */
	private boolean isInfoLoadRequired(double infoLatitude, double infoLongitude, Location requestLocation) {
		double latitude = requestLocation.getLatitude();
		double longitude = requestLocation.getLongitude();

		if (DEBUG_LOCATION) {
			latitude = debugLatitude;
			longitude = debugLongitude;
		}

		if (Double.isNaN(infoLatitude) || Double.isNaN(infoLongitude)) return true;

		double minDistance = 500;
		double distance = GeoUtil.distance(infoLatitude, infoLongitude, latitude, longitude);
		
		if (TRACE) Logger.info("GoogleGeoLocationMonitor.isInfoLoadRequired(), distance between location and last lastGeoLocation is " + distance + " meters");
		if (distance > minDistance) {
			return true;
		}
		return false;
	}
	
	private void downloadLocationInfo(boolean isForced) {

		boolean background = Host.getInstance().getDownloadPolicy().isBackground();
		if (TRACE) Logger.info("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + background);
		// Every caller first sets myAndroidLocation from a non-null fix or checks it for null.
		if(myAndroidLocation==null) throw new IllegalStateException("igniteLocationInfoLoad(), myAndroidLocation is null, skipped");
		// The cached info stays empty until doLocationInfoKnown delivers the new result.
		myLocationInfo = null;
		Logger.info("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + background + ", myBackgroundLocationInfoDownloader=" + backgroundDownloader);
		RemoteConfigController remoteConfigController = Host.getInstance().getImageCache();
		// The foreground downloader receives the remote flag so that it also knows whether
		// aggressive background download is allowed.
		foregroundDownloader.aggressiveBackgroundDownloadAllowed = remoteConfigController.isAggressiveBackgroundDownloadAllowed();
		LocationInfoDownloader downloader = foregroundDownloader;
		// The background downloader is used only when the app is in the background, the remote
		// config does not allow aggressive background download, and the feature flag created it.
		if (background && !remoteConfigController.isAggressiveBackgroundDownloadAllowed() && backgroundDownloader != null) {
			downloader = backgroundDownloader;
		}
		
		// Skips a repeat request only when the same downloader is already busy with exactly the
		// same coordinates.
		if (locationInfoDownloader == downloader && downloader.isInProgress() && isSameLocation(downloader.getRequestLocation(), myAndroidLocation)) {
			Logger.info("New location-info download skipped, because info download is in progress for the same coordinates,"
					+ (myAndroidLocation != null ? "myAndroidLocation lat=" + myAndroidLocation.getLatitude() + ", lon=" + myAndroidLocation.getLongitude() : "myAndroidLocation is null"));
			return;
		}
		
		// Only one download runs at a time: the previous downloader is cancelled, which may be the
		// other kind, and then the chosen one is cancelled if it is still busy.
		if (locationInfoDownloader != null && locationInfoDownloader.isInProgress()) {
			if (TRACE) Logger.info("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()");
			locationInfoDownloader.cancel();
		}
		
		if (downloader.isInProgress()) {
			if (TRACE) Logger.info("GoogleGeoLocationMonitor, before infoDownloader.cancel()");
			downloader.cancel();
		}
		
		// Recorded before the download starts, so later distance checks and duplicate checks see
		// this downloader.
		locationInfoDownloader = downloader;
		downloader.download(myAndroidLocation, isForced);
	}
	
	private LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			if (TRACE) {
				Logger.info("GeoLocationManager.onAndroidLocationChanged()");
				Logger.info("location: " + (location == null ? "null" : location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy()));
			}
			if(location == null) return;
			myAndroidLocation = location;

			GeoLocationInfo model = myLocationManager.getGeoLocationInfo();
			double[] lastGeoLocation = new double[]{model.getLatitude(), model.getLongitude()};
			// Same reference choice as in startTracking: the coordinates of a running download win
			// over the stored model.
			if (locationInfoDownloader != null && locationInfoDownloader.isInProgress()) {
				Location requestLocation = locationInfoDownloader.getResultLocation();
				lastGeoLocation[0] = requestLocation.getLatitude();
				lastGeoLocation[1] = requestLocation.getLongitude();
				if (TRACE) Logger.info("change, myLocationInfoDownloader=" + locationInfoDownloader + " pending" + "\n" + "lastCoordinate: " + lastGeoLocation[0] + ", " + lastGeoLocation[1]);
			}

			boolean need = isInfoLoadRequired(lastGeoLocation[0], lastGeoLocation[1], location);
			if (TRACE) Logger.info("change, need=" + need);
			if (need) {
				if (TRACE) Logger.info("change, before downloadLocationInfo()");
				downloadLocationInfo(true);
			}

			// Each pending task gets the raw coordinates of every non-null fix, whether or not a
			// download started.
			for (int i = 0; i < myLocationRequestTasks.size(); i++) {
				GeoLocationRequestTask task = myLocationRequestTasks.get(i);
				task.onLocationCoordinatesReceived(location);
			}
		}
	};
	
	@Override
	protected void doLocationInfoKnown(double latitude, double longitude, LocationInfo info) {
		
		// A null info leaves the geo model unchanged, but the pending tasks are still finished,
		// with null info.
		myLocationInfo = info;
		String id = null;
		if (myLocationInfo != null) {
			id = myLocationInfo.getId();
			if (TRACE) Logger.info("id=" + id + ", name=" + myLocationInfo.formatTitleWithSubtitle());
			// The id must already be registered in LocationInfoCollection; otherwise the call
			// fails with a RuntimeException.
			if (LocationInfoCollection.geti().get(id) == null) {
				throw new RuntimeException("LocationInfo is null for locationId=" + id);
			}
			
			GeoLocationInfo geoInfo = myLocationManager.getGeoLocationInfo();
			// Coordinates and id are written and applied together before onLastGeoLocationChange
			// listeners are told.
			geoInfo.setCoordinates(latitude, longitude);
			geoInfo.setLocationId(id);
			geoInfo.apply();
			
			onLastGeoLocationChange.dispatch(null);
		}
		
		for (int i = 0; i < myLocationRequestTasks.size(); i++) {
			GeoLocationRequestTask task = myLocationRequestTasks.get(i);
			task.onLocationDetectionFinish(myAndroidLocation, myLocationInfo, null);
		}
	}
	
	private static boolean isSameLocation(Location a, Location b) {
		if (a == null || b == null) {
			// Two nulls count as the same location; a single null does not.
			return a == null && b == null;
		}
		
		// Exact double equality, so fixes that differ by even a tiny amount count as different
		// locations.
		return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
	}
	
	private EventListener backgroundStateListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			Logger.info("GoogleGeoLocationMonitor.onBackgroundStateChange()");
			if (myAndroidLocation == null) {
				return;
			}
			
			GeoLocationInfo model = myLocationManager.getGeoLocationInfo();
			// Compares only with the stored model; downloadLocationInfo then picks its downloader
			// from the new background state.
			double[] lastGeoCoords = new double[]{model.getLatitude(), model.getLongitude()};
			
			boolean need = isInfoLoadRequired(lastGeoCoords[0], lastGeoCoords[1], myAndroidLocation);
			if (need) {
				downloadLocationInfo(true);
			}
		}
	};

    public void setConnectionFailureHandler(ConnectionFailureHandler handler) {
        // Passing null restores the log-only behaviour.
        connectionFailureHandler = handler;
    }

    public static interface ConnectionFailureHandler {
        void handleConnectionFailure(ConnectionResult result);
    }
}
