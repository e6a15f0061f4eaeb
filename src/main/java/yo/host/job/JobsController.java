/*
 * Keeps Android JobScheduler jobs in step with what the app shows, and queues one-off downloads.
 * start() runs validateWeatherJobs() once and then re-runs it whenever the notification,
 * wallpaper, widget list or remote config changes. validateWeatherJobs() builds the set of
 * periodic weather jobs the current clients need, keeps matching pending jobs, cancels the rest
 * and schedules what is missing through scheduleJob(). Single updates and location-info downloads
 * take ids above 2 from nextFreeJobId(), while the geo-location download always uses id 1.
 * myIsEnabled, set from remote config, gates every scheduling path.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsUtil;

import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.widget.DisplaySettings;

@TargetApi (Build.VERSION_CODES.LOLLIPOP)
public class JobsController {
	// Static, so it counts scheduleJob() calls across all instances; it is only written into crash
	// and log reports.
	private static long jobCounter;

	private EventListener ongoingNotificationListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Logger.log("onOngoingNotificationSwitch(), b=" + Host.getInstance().isOngoingNotificationShown());
			validateWeatherJobs();
		}
	};
	
	private EventListener wallpaperInstalledListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Logger.log("onWallpaperInstalledSwitch(), b=" + Host.getInstance().isWallpaperActive());
			validateWeatherJobs();
		}
	};
	
	private EventListener widgetInfosListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Logger.log("onWidgetInfosChange()");
			validateWeatherJobs();
		}
	};
	
	// Both remote-config conditions must hold to disable the controller; re-validating afterwards
	// either cancels every pending job or restores the weather jobs.
	private EventListener aggressiveDownloadListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// the remote config may disable this controller
			RemoteConfigController rc = Host.getInstance().getImageCache();
			boolean disable = rc.isAggressiveBackgroundDownloadAllowed() && rc.getBoolean("disable_job_controller_if_aggressive_background_download_allowed");
			myIsEnabled = !disable;
			validateWeatherJobs();
		}
	};
	
	// Read by every scheduling entry point; when false, validateWeatherJobs() cancels all pending
	// jobs instead of scheduling.
	private boolean myIsEnabled = true;

	// Overwritten from remote config on each periodic schedule; 900000 ms is 15 minutes.
	private long myUpdateIntervalMillis = 900000L;
	
	// Validation runs before the listeners are attached, so the jobs match the current state even
	// if no change event ever fires.
	public void start() {
		Logger.log("JobsController.start()");
		validateWeatherJobs();
		HostModel hostModel = Host.getInstance().getModel();
		Host.getInstance().ongoingChanged.add(ongoingNotificationListener);
		Host.getInstance().wallpaperChanged.add(wallpaperInstalledListener);
		hostModel.getWidgetItems().onChange.add(widgetInfosListener);
		Host.getInstance().getImageCache().configUpdated.add(aggressiveDownloadListener);
	}
	
	/**
	 * Brings the pending periodic weather jobs in line with the notification, wallpaper and widgets
	 * that need them. When the controller is disabled, all pending jobs are cancelled.
	 */
	private void validateWeatherJobs() {
		Logger.log("validateLocationWeatherJobs()");
		// May be null if the scheduler threw; the disabled branch then has nothing to cancel, and
		// the enabled branch schedules everything without the existing-job check.
		List<JobInfo> allPendingJobs = loadPendingJobs();
		if (!myIsEnabled) {
			if (allPendingJobs == null || allPendingJobs.size() == 0) return;
			// Every pending job is cancelled here, not only weather jobs, because the list is not
			// filtered by service.
			for (JobInfo jobInfo : allPendingJobs) {
				int jobId = jobInfo.getId();
				getJobScheduler().cancel(jobId);
			}
			return;
		}
		
		HostModel hostModel = Host.getInstance().getModel();
		HashMap<String, LocationJobKey> newJobInputs = new HashMap<>();
		boolean notification = Host.getInstance().isOngoingNotificationShown();
		boolean wallpaper = Host.getInstance().isWallpaperActive();
		// When both are active the notification wins, since its assignment comes second; source
		// stays null only when neither is active, and then it is not used.
		String source = null;
		if (wallpaper) {
			source = "wallpaper";
		}
		if (notification) {
			source = "notification";
		}
		Logger.log("JobsController.validateWeatherJobs(), haveWallpaper=" + wallpaper);
		
		if (notification || wallpaper) {
			String id = Location.ID_HOME;
			// The home location gets both a current and a forecast job for the notification or
			// wallpaper.
			LocationJobKey jobsKey = new LocationJobKey(id, "current", source);
			newJobInputs.put(jobsKey.key(), jobsKey);
			jobsKey = new LocationJobKey(id, "forecast", source);
			newJobInputs.put(jobsKey.key(), jobsKey);
		}
		ArrayList<DisplaySettings> items = hostModel.getWidgetItems().getAll();
		int len = items.size();

		for (int i = 0; i < len; i++) {
			DisplaySettings item = items.get(i);
			// Ids are normalized so that a widget on the same place as another client produces the
			// same "id/type" key and is merged rather than doubled.
			String id = LocationUtil.normalizeId(item.locationId);
			String key = id + "/current";
			LocationJobKey jobKey = newJobInputs.get(key);
			// On a duplicate the existing key object is kept, so its source (for example
			// "notification") is not replaced by "widget".
			if (jobKey == null) {
				jobKey = new LocationJobKey(id, "current", "widget");
				Logger.log("key=" + key);
			} else {
				Logger.log("key=" + key + ", duplicate");
			}
			newJobInputs.put(key, jobKey);
			// widget type 3 also needs the forecast
			boolean forecast = item.type == 3;
			if (forecast) {
				key = id + "/forecast";
				jobKey = newJobInputs.get(key);
				if (jobKey == null) {
					jobKey = new LocationJobKey(id, "forecast", "widget");
					Logger.log("key=" + key);
				} else {
					Logger.log("key=" + key + ", duplicate");
				}
				newJobInputs.put(key, jobKey);
			}
		}

		Logger.log("Jobs expected to run count=" + newJobInputs.size());
		
		//remove all jobs from newJobInputs which exist already and cancel not needed jobs
		if (allPendingJobs != null) {
			ComponentName weatherJobServiceCN;
			for (JobInfo jobInfo: allPendingJobs) {
				weatherJobServiceCN = jobInfo.getService();
				// Jobs for other services and one-off weather jobs are left untouched by this
				// pass.
				boolean skip = !WeatherJobService.class.getName().equals(weatherJobServiceCN.getClassName()) || !jobInfo.isPeriodic();
				if (skip) continue;
				int jobId = jobInfo.getId();
				PersistableBundle extras = jobInfo.getExtras();
				String srcLocationId = extras.getString("locationId");
				String requestId = extras.getString("requestId");
				String key = srcLocationId + "/" + requestId;
				// A match means the job already runs, so it is dropped from the to-schedule set;
				// anything left in newJobInputs afterwards still needs scheduling.
				if (newJobInputs.containsKey(key)) {
					newJobInputs.remove(key);
				}
				else {
					//job is not needed anymore, cancel it
					getJobScheduler().cancel(jobId);
					Logger.log("Job cancelled, id=" + jobId + ", key=" + key + ", missing in newJobInputs");
				}
			}
		}
	
		// Starting at 1 means the first periodic id is at least 2, because findFreeJobId()
		// searches strictly above its argument, so id 1 stays free for the geo-location job.
		int jobId = 1;
		for (Map.Entry<String, LocationJobKey> entry : newJobInputs.entrySet()) {
			LocationJobKey key = entry.getValue();
			// Passing the last id back in makes ids rise on each pass; with pending ids {2,3}, the
			// first job gets 4 and the next gets 5, even though the list is not refreshed after
			// scheduling.
			jobId = findFreeJobId(jobId, allPendingJobs);
			scheduleOngoingWeatherUpdate(jobId, key.locationId, key.type, key.source);
		}
	}
	
	// Schedules a persisted, periodic job for WeatherJobService carrying locationId, requestId and
	// clientItem as extras; validateWeatherJobs() reads the first two back to match jobs.
	private void scheduleOngoingWeatherUpdate(int jobId, String locationId, String requestId, String clientItem) {
		if (locationId == null) throw new RuntimeException("locationId is null");
		long updateIntervalMinutes = Host.getInstance().getImageCache().getLong("job_controller_update_interval_minutes");
		// For example, a configured value of 15 minutes gives 15 × 60000 = 900000 ms.
		myUpdateIntervalMillis = updateIntervalMinutes * DateUtils.MINUTE_IN_MILLIS;
		String id = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// Without stored info for the resolved id, no job is scheduled and nothing is logged; the
		// next validation will try again.
		if (info == null) {
			return;
		}
		Logger.log("scheduleOngoingWeatherUpdate(), jobId=" + jobId + ", locationId=" + locationId + ", name="
				+ info.formatTitleWithSubtitle() + ", requestId=" + requestId + ", clientItem=" + clientItem);
		JobInfo.Builder builder = new JobInfo.Builder(jobId,
				new ComponentName(Host.getInstance().getPackageName(), WeatherJobService.class.getName()));
		builder.setPersisted(true);
		builder.setPeriodic(myUpdateIntervalMillis);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle extras = new PersistableBundle();
		extras.putString("locationId", locationId);
		extras.putString("requestId", requestId);
		extras.putString("clientItem", clientItem);
		builder.setExtras(extras);
		scheduleJob(jobId, builder,
				"scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem
				+ ", host.packageName=" + Host.getInstance().getPackageName());
	}

	// A one-off job with no persistence and no period; a result of 0 or less from scheduleJob() is
	// reported in addition to the crash record scheduleJob() writes.
	public void scheduleSingleWeatherUpdate(String locationId, String requestId, String clientItem) {
		if (!myIsEnabled) {
			return;
		}
		if (locationId == null) throw new RuntimeException("locationId is null");
		// Ids are taken above 2, so this never reuses id 1 or 2.
		int jobId = nextFreeJobId(2);
		Logger.log("scheduleSingleWeatherUpdate(), jobId=" + jobId + ", locationId=" + locationId + ", requestId=" + requestId + ", clientItem="
				+ clientItem);
		JobInfo.Builder builder = new JobInfo.Builder(jobId,
				new ComponentName(Host.getInstance().getPackageName(), WeatherJobService.class.getName()));
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle extras = new PersistableBundle();
		extras.putString("locationId", locationId);
		extras.putString("requestId", requestId);
		extras.putString("clientItem", clientItem);
		builder.setExtras(extras);
		int errorCode = scheduleJob(jobId, builder,
				"scheduleSingleWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem
				+ ", host.packageName=" + Host.getInstance().getPackageName());
		if (errorCode <= 0) {
			Logger.report("JobScheduler.scheduleSingleWeatherUpdate() error",
					"errorCode=" + errorCode + ", locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem);
		}
	}

	public void downloadLocationInfo(String resolvedId, String clientItem) {
		Logger.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", myIsEnabled=" + myIsEnabled);
		if (!myIsEnabled) {
			return;
		}
		// A DownloadLocationInfoJobService job already pending for the same resolvedId makes this
		// call a no-op, so repeated requests do not queue duplicates.
		List<JobInfo> allPendingJobs = loadPendingJobs();
		if (allPendingJobs != null) {
			for (JobInfo jobInfo : allPendingJobs) {
				if (!DownloadLocationInfoJobService.class.getName().equals(jobInfo.getService().getClassName())
						|| !RsUtil.equal(jobInfo.getExtras().getString("resolvedId"), resolvedId)) {
					continue;
				}
				Logger.log("downloadLocationInfo() skipped because thre request is already pending, resolvedId=" + resolvedId);
				return;
			}
		}
		int jobId = nextFreeJobId(2);
		Logger.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", jobId=" + jobId);
		// nextFreeJobId() should have returned an unused id; if the scheduler still reports a job
		// under it, that job is cancelled before scheduling.
		if (findPendingJob(jobId) != null) {
			getJobScheduler().cancel(jobId);
			Logger.log("JobsController, Pending downloadLocationInfo job cancelled due to new request");
		}
		JobInfo.Builder builder = new JobInfo.Builder(jobId,
				new ComponentName(Host.getInstance().getPackageName(), DownloadLocationInfoJobService.class.getName()));
		builder.setPersisted(true);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle extras = new PersistableBundle();
		extras.putString("resolvedId", resolvedId);
		extras.putString("clientItem", clientItem);
		builder.setExtras(extras);
		scheduleJob(jobId, builder, "downloadLocationInfo(), resolvedId=" + resolvedId + ", host.packageName=" + Host.getInstance().getPackageName());
	}

	// Always uses job id 1, so at most one geo-location download is pending and a new request
	// replaces the old one with the latest coordinates.
	public void downloadGeoLocationInfo(double latitude, double longitude) {
		if (!myIsEnabled) {
			return;
		}
		if (findPendingJob(1) != null) {
			getJobScheduler().cancel(1);
			Logger.log("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + latitude
					+ ", lon=" + longitude);
		}
		Logger.log("JobsController.downloadGeoLocationInfo()" + latitude + ", " + longitude + ", jobId=1");
		JobInfo.Builder builder = new JobInfo.Builder(1,
				new ComponentName(Host.getInstance().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
		builder.setPersisted(true);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle extras = new PersistableBundle();
		extras.putDouble("latitude", latitude);
		extras.putDouble("longitude", longitude);
		builder.setExtras(extras);
		scheduleJob(1, builder,
				"downloadGeoLocationInfo(), latitude=" + latitude + ", longitude=" + longitude + ", host.packageName="
				+ Host.getInstance().getPackageName());
	}

	// Uses the same fixed id 1 as downloadGeoLocationInfo().
	public void cancelGeoLocationInfoDownload() {
		if (findPendingJob(1) != null) {
			getJobScheduler().cancel(1);
			Logger.log("Pending geo-location-info-download job cancelled");
		}
	}

	public boolean isGeoLocationInfoDownloadPending() {
		return findPendingJob(1) != null;
	}

	// Reads the pending jobs directly from the scheduler, not through loadPendingJobs(), so
	// scheduler exceptions are not caught here.
	private int nextFreeJobId(int jobId) {
		return findFreeJobId(jobId, getJobScheduler().getAllPendingJobs());
	}

	/**
	 * Returns the first id after the given one that no pending job uses.
	 */
	public int findFreeJobId(int jobId, List<JobInfo> allPendingJobs) {
		// With no list, the next id is returned unchecked, so ids given out in turn still differ.
		if (allPendingJobs == null) {
			return jobId + 1;
		}
		// Tries at most 1000 ids above the start; for example, start 2 with pending ids {3,4}
		// returns 5.
		for (int i = 0; i < 1000; i++) {
			jobId++;
			if (findPendingJobInList(jobId, allPendingJobs) == null) {
				return jobId;
			}
		}
		throw new RuntimeException("Too many jobs tried, n=" + 1000);
	}

	public JobInfo findPendingJob(int jobId) {
		List<JobInfo> allPendingJobs = loadPendingJobs();
		if (allPendingJobs == null) {
			return null;
		}
		return findPendingJobInList(jobId, allPendingJobs);
	}

	// On Android N and later the scheduler is asked for the id directly and the list is only
	// checked for null; earlier versions scan the list.
	public JobInfo findPendingJobInList(int jobId, List<JobInfo> allPendingJobs) {
		if (allPendingJobs == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			JobInfo pendingJob;
			try {
				pendingJob = getJobScheduler().getPendingJob(jobId);
			} catch (IllegalArgumentException e) {
				Crashlytics.setInt("jobId", jobId);
				Crashlytics.logException(e);
				pendingJob = null;
			}
			return pendingJob;
		}
		for (JobInfo jobInfo : allPendingJobs) {
			if (jobInfo.getId() == jobId) {
				return jobInfo;
			}
		}
		return null;
	}

	// Returns the scheduler's result code, where 0 or less is treated as failure; the job is
	// looked up before scheduling so a failure report can show what held that id.
	private int scheduleJob(int jobId, JobInfo.Builder builder, String contextString) {
		jobCounter += 1L;
		JobInfo jobInfoBefore = findPendingJob(jobId);
		int errorCode;
		try {
			errorCode = getJobScheduler().schedule(builder.build());
		} catch (IllegalArgumentException e) {
			Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalArgumentException");
			Crashlytics.setString("jobId", "" + jobId);
			Crashlytics.setString("contextString", contextString);
			Crashlytics.setString("ourJobCounter", "" + jobCounter);
			Crashlytics.logException(e);
			errorCode = 1;
		} catch (IllegalStateException e) {
			Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalStateException");
			Crashlytics.setString("jobId", "" + jobId);
			Crashlytics.setString("contextString", contextString);
			Crashlytics.setString("ourJobCounter", "" + jobCounter);
			Crashlytics.logException(e);
			errorCode = 1;
		}
		// On failure the pending jobs, the builder and the job found before and after the call are
		// attached to one logged exception.
		if (errorCode <= 0) {
			JobInfo jobInfoAfter = findPendingJob(jobId);
			Crashlytics.setString("allPendingJobs", "" + loadPendingJobs());
			Crashlytics.setString("errorCode", "" + errorCode);
			Crashlytics.setString("jobId", "" + jobId);
			Crashlytics.setString("builder", "" + builder);
			Crashlytics.setString("ourJobCounter", "" + jobCounter);
			Crashlytics.setString("contextString", contextString);
			Crashlytics.setString("jobFound", jobInfoAfter != null ? jobInfoAfter.toString() : "null");
			Crashlytics.setString("jobFoundBefore", jobInfoBefore != null ? jobInfoBefore.toString() : "null");
			Crashlytics.setString("possibleCause", "Returned from schedule(JobInfo) when an invalid parameter was supplied.");
			Crashlytics.logException(new IllegalStateException("JobScheduler.schedule() error"));
		}
		return errorCode;
	}
	
	// Precondition: the host must be loaded, otherwise this throws IllegalStateException; the call
	// is also reported with its stack trace.
	public void rescheduleJobs() {
		if (!Host.getInstance().isLoaded()) throw new IllegalStateException("HostModel is not loaded yet");
		Logger.report("Jobs.rescheduleJobs()", RsUtil.currentStackTrace());
		validateWeatherJobs();
	}

	/**
	 * @return list of pending jobs, or null if the scheduler failed to return them
	 */
	private List<JobInfo> loadPendingJobs() {
		List<JobInfo> allPendingJobs = null;
		try {
			allPendingJobs = getJobScheduler().getAllPendingJobs();
		}
		catch (NullPointerException e) {
			Logger.report("JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + RsUtil.currentStackTrace() + ", caused by...\n" + RsUtil.stackTraceToString(e) + "\nlog...\n" + Logger.getLogText());
		}
		catch (IllegalArgumentException e) {
			Logger.report("JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + RsUtil.currentStackTrace() + ", caused by...\n" + RsUtil.stackTraceToString(e) + "\nlog...\n" + Logger.getLogText());
		}
		return allPendingJobs;
	}

	// Fetched from the system service on every call; no instance is cached.
	public JobScheduler getJobScheduler() {
		return (JobScheduler) Host.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}
	
	// Describes one wanted periodic weather job; key() leaves out source, so keys for the same
	// location and type collide in the map.
	private static class LocationJobKey {

		public LocationJobKey(String id, String requestId, String clientSource) {
			this.locationId = id;
			this.type = requestId;
			this.source = clientSource;
		}

		public String key() {
			return locationId + "/" + type;
		}

		public String locationId;
		public String type;
		public String source;
	}
}
