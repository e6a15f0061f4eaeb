package yo.host.location;

import android.location.Location;

import yo.host.Host;
import yo.host.job.JobsController;

/**
 * Downloads the location info of a device fix in a scheduled job
 * (DownloadGeoLocationInfoJobService), which hands it to the geo location monitor.
 */
public class BackgroundLocationInfoDownloader extends LocationInfoDownloader {
	private Location myRequestLocation;

	private static JobsController getJobs() {
		return Host.getInstance().getJobManager();
	}

	@Override
	public Location getRequestLocation() {
		return myRequestLocation;
	}

	@Override
	public void download(Location location, boolean isForced) {
		// The location is remembered before the job is scheduled. isForced is not passed on, since
		// the job's download is always forced.
		myRequestLocation = location;
		getJobs().downloadGeoLocationInfo(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void cancel() {
		getJobs().cancelGeoLocationInfoDownload();
	}

	@Override
	public boolean isInProgress() {
		// Progress is whether a job is pending with the jobs controller, not state kept here.
		return getJobs().isGeoLocationInfoDownloadPending();
	}

	/**
	 * The location the pending or last job gives the info of: the request's.
	 */
	@Override
	public Location getResultLocation() {
		return myRequestLocation;
	}

	public void dispose() {
		// dispose only cancels a pending job; the request location is kept.
		if (isInProgress()) cancel();
	}
}
