/*
 * Wraps the tile server's HTTP API: it gets and caches a bearer token, fetches the capabilities
 * list and single tile images, and reports each reply to the analytics tracker. Capability and
 * tile calls first read the cached token, logging in when none is held. A 401 reply runs
 * authenticate so that a later call can use a fresh token, but the current call still returns
 * null. Each call blocks on execute().
 */
package yo.lib.radar.foreca.api;

import retrofit2.converter.gson.GsonConverterFactory;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import rs.lib.RsSystem;
import rs.lib.download2.HttpDownloader;

import yo.lib.radar.foreca.model.AuthenticationData;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.RadarConfig;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class ForecaWebClient {

	public static final String LOG_TAG = Constants.LOG_TAG + "::ForecaWebClient";

	/**
	 * Each endpoint has its own label, which is sent as the label of the analytics event.
	 */
	private static final String LABEL_REQUEST_AUTH = "auth";
	private static final String LABEL_REQUEST_CAPS = "caps";
	private static final String LABEL_REQUEST_TILE = "tile";

	private final ForecaWebService myForecaService;

	/**
	 * Shared by TimesData for parsing, so the pattern must match the server's time strings.
	 * SimpleDateFormat is not thread-safe, and this instance is static and used from worker
	 * threads, so each use holds its lock.
	 */
	public static final SimpleDateFormat REQUEST_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));

	static {
		// Times are formatted and parsed in UTC, so 0 ms becomes 1970-01-01T00:00:00Z.
		REQUEST_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private AuthenticationData myAuthenticationData;

	public ForecaWebClient() {
    	// The base URL comes from RadarConfig, and the Gson converter turns JSON replies into the
    	// model classes.
    	Retrofit retrofit = new Retrofit.Builder()
    			.baseUrl(RadarConfig.geti().getBaseUrl())
    			.addConverterFactory(GsonConverterFactory.create())
    			.client(HttpDownloader.getSharedClient())
    			.build();

    	myForecaService = retrofit.create(ForecaWebService.class);
    }

	@Nullable
	@WorkerThread
	public CapabilitiesData getCapabilities() {
		AuthenticationData auth = getAuthentication();
		if (auth == null) {
			return null;
		}
		Call<CapabilitiesData> getCapsCall = myForecaService.getCapabilities(auth.getAuthHeaderValue());
		Response<CapabilitiesData> getCapsResp;
		try {
			getCapsResp = getCapsCall.execute();
			// The request is tracked for any reply, success or error, but not when execute throws.
			trackRequest(LABEL_REQUEST_CAPS);
			if (getCapsResp == null) {
				Logger.e(LOG_TAG, "getCapabilities: resp null");
				return null;
			}
			int code = getCapsResp.code();
			Logger.v(LOG_TAG, "getCapabilities: resp code=%d", code);
			if (getCapsResp.isSuccessful()) {
				return getCapsResp.body();
			}
			// Only a 401 leads to a login attempt. Any other failure just returns null.
			if (code == 401) {
				authenticate();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getTile(int x, int y, int zoom, int layerId, long time) {
		AuthenticationData auth = getAuthentication();
		if (auth == null) {
			return null;
		}
		// time is in epoch milliseconds. Formatting holds the shared formatter's lock.
		Date date = new Date(time);
		String timeStr;
		synchronized (REQUEST_TIME_FORMAT) {
			timeStr = REQUEST_TIME_FORMAT.format(date);
		}
		Call<ResponseBody> getTileCall = myForecaService.getTile(zoom, x, y, timeStr, layerId, auth.getAuthHeaderValue());
		Response<ResponseBody> getTileResp;
		try {
			Logger.v(LOG_TAG, "getTile: x=%d, y=%d, z=%d, id=%d %s", x, y, zoom, layerId, timeStr);
			getTileResp = getTileCall.execute();
			trackRequest(LABEL_REQUEST_TILE);
			if (getTileResp == null) {
				Logger.e(LOG_TAG, "getTile: resp null");
				return null;
			}
			int code = getTileResp.code();
			Logger.v(LOG_TAG, "getTile: resp code=%d", code);
			if (getTileResp.isSuccessful()) {
				// With @Streaming the body is not buffered ahead, so bytes() reads the whole image
				// into memory here.
				return getTileResp.body().bytes();
			}
			if (code == 400) {
				// A 400 is taken as no data for this tile and time. The empty array lets callers
				// tell it apart from a failure, which is null.
				return new byte[] {}; // no data
			}
			if (code == 401) {
				authenticate();
			}
			Logger.v(LOG_TAG, "getTile: error=%s", getTileResp.errorBody().string());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The token, read once, after a login when there is none; null when the login fails or another
	 * worker clears the token while it logs in again.
	 */
	private AuthenticationData getAuthentication() {
		AuthenticationData auth = myAuthenticationData;
		if (auth == null && authenticate()) auth = myAuthenticationData;
		return auth;
	}

    /**
     * Being synchronized, this lets only one worker log in at a time. A worker that waited finds
     * the token still valid and returns true without another request. The token is cleared before
     * the request, so getAuthentication in other threads sees null until the login ends.
     */
    private synchronized boolean authenticate() {
		if (myAuthenticationData != null && isTokenValid()) {
			return true;
		}
		myAuthenticationData = null;
		Call<AuthenticationData> authCall = myForecaService.authorize(RadarConfig.geti().getLogin(), RadarConfig.geti().getPassword());
		Response<AuthenticationData> authResp;
		try {
			authResp = authCall.execute();
			trackRequest(LABEL_REQUEST_AUTH);
			if (authResp == null) {
				Logger.e(LOG_TAG, "authenticate: resp null");
				return false;
			}
			Logger.v(LOG_TAG, "authenticate: resp code=%d", authResp.code());
			if (authResp.isSuccessful()) {
				// got authentication data
				AuthenticationData data = authResp.body();
				// The receive time is stamped so isTokenValid can compare the elapsed seconds with
				// expires_in. The header value is built once, here.
				data.timestamp = System.currentTimeMillis();
				data.setAuthHeaderValue("Bearer " + data.getAccessToken());
				myAuthenticationData = data;
				return true;
			} else {
				Logger.e(LOG_TAG, "authenticate: error");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean isTokenValid() {
		long now = System.currentTimeMillis();
		// For example, a token received 3,500 s ago with expires_in 3,600 is valid, but at 3,600 s
		// it is not. The caller has already checked that the token is non-null.
		long seconds = TimeUnit.MILLISECONDS.toSeconds(now - myAuthenticationData.timestamp);
		return seconds < myAuthenticationData.expires_in;
	}

	private void trackRequest(String label) {
		// With no tracker, nothing is sent. Otherwise the event has category radar_foreca and
		// action download.
		Tracker tracker = RsSystem.getInstance().getTracker();
		if (tracker == null) {
			return;
		}
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("radar_foreca")
				.setAction("download")
				.setLabel(label)
				.build());
	}
}
