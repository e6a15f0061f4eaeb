package yo.host.location;

import android.location.Location;

/**
 * Download of location information. The implementation depends on the application state: foreground or background.
 */
public abstract class LocationInfoDownloader {

	/**
	 * Location that was detected for the download request
	 * 
	 * @return requested location
	 */
	public abstract Location getRequestLocation();
	
	/**
	 * Download the location information for the provided coordinates
	 */
	public abstract void download(Location location, boolean isForced);
	
	/**
	 * Cancels current download
	 */
	public abstract void cancel();
	
	/**
	 * check current download status
	 * @return true if download is in progress
	 */
	public abstract boolean isInProgress();
	
	/**
	 * The location that is a result of the download
	 */
	public abstract Location getResultLocation();
	
}
