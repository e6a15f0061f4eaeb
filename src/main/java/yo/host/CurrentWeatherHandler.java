/*
 * Reacts to finished weather tasks from WeatherManager, picking only successful, uncancelled tasks
 * that have a download task and whose request id is "current". Two checks then run on the
 * downloaded JSON. The first compares the server time with the local clock and may change the
 * global time offset. The second compares location digests in the response with the stored server
 * location info and starts a re-download on a mismatch. listen() must be called to register; the
 * handling runs on the thread that dispatches the event, and the time correction throws unless
 * that is the main thread.
 */
package yo.host;

import android.content.pm.PackageManager;
import androidx.annotation.UiThread;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.RsSystem;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.Platform;

import yo.host.model.options.AdConfig;
import yo.host.model.options.Options;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

/**
 * Handles current weather loaded from weather server.
 * Listens for weatherTaskListener event to intercept current weather load task (requestId = current)
 * Applies gmt correction.
 * Checks location digests
 */
public class CurrentWeatherHandler {
	private EventListener weatherTaskListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			WeatherTask task = (WeatherTask)((TaskEvent) e).getTask();
			WeatherRequest weatherRequest = task.getRequest();
			// Failed or cancelled tasks carry no usable data, so they are ignored.
			if (task.getError() != null || task.isCancelled())
			{
				return;
			}

			WeatherDownloadTask loadTask = task.getLoadTask();
			// Without a download task there is no JSON to inspect.
			if (loadTask == null)  return;
			if (!"current".equals(weatherRequest.requestId)) return;
			CurrentWeatherHandler.this.onCurrentWeatherLoaded(loadTask);
		}
	};

	public void listen() {
		WeatherManager.geti().onWeatherTaskFinish.add(weatherTaskListener);
	}

	private void onCurrentWeatherLoaded(WeatherDownloadTask loadTask) {
		// The time correction runs first, so it is already applied even if the digest check
		// throws.
		updateGmtCorrection(loadTask);
		checkLocationDigests(loadTask);
	}

	/**
	 * Looks into current weather download result's serverTime property and if local time differs from the server's time
	 * updates GMT correction globally.
	 */
	@UiThread
	private void updateGmtCorrection(WeatherDownloadTask loadTask) {
		JSONObject json = loadTask.getJson();
		// The thread check comes before the null-JSON check, so it is enforced even when nothing
		// was downloaded.
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (json == null) return;

		String serverTimeString = JsonUtil.getString(json, "serverTime");
		Date serverDate = TimeUtils.parseDateTime(serverTimeString);
		if (serverDate == null) return;

		Date localDate = new Date();
		// The time-zone offset is taken as minutes and converted to milliseconds to shift the
		// local time before the two are compared.
		long timeZoneOffsetMs = TimeUtils.getTimeZoneOffset() * 60000L;
		localDate.setTime(localDate.getTime() + timeZoneOffsetMs);

		int deltaMin = (int)(TimeUtils.getMinuteIndex(serverDate) - TimeUtils.getMinuteIndex(localDate));

		int halfHour = 30;
		// The delta is rounded to the nearest half hour: 44 min gives 1.47, rounded to 1, so 30;
		// 10 min gives 0; -50 min gives -1.67, rounded to -2, so -60; exactly 15 min gives 0.5,
		// rounded up to 30.
		int gmtCorrection = Math.round(deltaMin / (float)halfHour) * halfHour;
		// An unchanged offset returns early, so the options are not re-applied.
		if (TimeUtils.getOffsetMinutes() == gmtCorrection) return;

		Logger.warn("Significant GMT difference between this computer and Skycast server.\ndelta: " + gmtCorrection + " min, gmt correction: " + gmtCorrection + " min\nserverGmt=" + serverDate + "\nlocalGmt=" + localDate);
		// The new offset is set globally, stored in AdConfig, and made effective by applying the
		// options.
		TimeUtils.setOffsetMinutes(gmtCorrection);
		AdConfig.setGmtCorrection(TimeUtils.getOffsetMinutes());
		Options.getInstance().apply();
	}

	/**
	 * For edge cases scenario, to make sure digest data server sends were used
	 */
	private void checkLocationDigests(WeatherDownloadTask loadTask) {
		JSONObject json = loadTask.getJson();
		String locationId = loadTask.getRequest().locationId;
		// Stored server info for the location is required; its absence is treated as an error
		// rather than skipped.
		ServerLocationInfo serverInfo = LocationInfoCollection.geti().get(locationId).getServerInfo();
		if (serverInfo == null) {
			throw new IllegalStateException("serverInfo is null");
		}

		// A missing or empty digest in the response makes verifyDigest return without doing
		// anything.
		JSONObject digestChild = JsonUtil.getObject(json, "location/digest");
		verifyDigest(locationId, JsonUtil.getString(digestChild, "value"));

		// For a district, the parent city's digest is checked as well, so the city has to be
		// known.
		if (serverInfo.isDistrict()) {
			String cityId = serverInfo.getCityId();
			if (cityId == null) throw new IllegalStateException("cityId missing");

			JSONObject cityDigestChild = JsonUtil.getObject(json, "location/cityDigest");
			String cityDigest = JsonUtil.getString(cityDigestChild, "value");
			// A missing city digest is not fatal; it is reported to Crashlytics with the location
			// id and the app version.
			if (cityDigest != null) {
				verifyDigest(cityId, cityDigest);
			}
			else {
				// Stays "?" if the package lookup fails.
				String versionName = "?";
				try {
					versionName = Host.getInstance().getPackageManager().getPackageInfo(Host.getInstance().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Logger.logException(e);
				}
				Crashlytics.setString("resolvedId", locationId);
				Crashlytics.setString("version", versionName);
				Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing"));
			}
		}
	}

	private void verifyDigest(String locationId, String digest) {
		if (digest == null || "".equals(digest)) return;
		LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
		ServerLocationInfo serverInfo = locationInfoCollection.get(locationId).getServerInfo();
		// On a mismatch the location info is refreshed in up to two ways: a background job where
		// jobs are supported, and an immediate forced download when the image cache allows
		// downloads. Both can run.
		if (!serverInfo.getDigest().equals(digest)) {
			Logger.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.getDigest());
			if (Platform.jobsSupported) {
				Host.getInstance().getJobManager().downloadLocationInfo(locationId, "newDigestReceivedWithWeather");
			}
			if (Host.getInstance().getImageCache().isDownloadAllowed()) {
				ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
				// Forces a new download for the location even if info for it is already held.
				request.setForceUpdate(true);
				request.clientItem = "newDigestReceivedWithWeather";
				LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
				task.setName("Host.handleCurrentWeatherLoaded()");
				task.start();
			}
		}
	}

}
