/*
 * Restores the host model's saved state from the loaded Options JSON and writes it back as the
 * model changes. initialize runs on a worker thread. It fills shared singletons and the host model
 * with locations, recent and favorite lists, the unit system, default and saved landscapes,
 * widgets and weather, then attaches listeners. The location and landscape listeners throw unless
 * they are called on the main thread. Each rewrites its own section of the main-thread Options
 * data, such as "locations" or "landscapes", and then invalidates Options. Saving locations also
 * deletes downloaded photo landscape directories that no saved location, favorite default,
 * wallpaper or geolocation still refers to.
 */
package yo.host.model;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsConstants;
import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitSystem;
import rs.lib.util.RsUtil;
import rs.lib.util.Assert;
import rs.lib.util.UrlUtil;

import yo.host.Host;
import yo.host.model.options.DebugPrefs;
import yo.host.model.options.LandscapeTimestamps;
import yo.host.model.options.Options;
import yo.lib.defaults.DefaultLandscapes;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import rs.lib.util.FileUtil;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.wallpaper.model.options.WallpaperOptions;
import yo.widget.DayInfo;

public class HostModelInitializer {
	private HostModel hostModel;
	/**
	 * Fires when the location manager changes. It rewrites the favorite and recent lists first,
	 * then the whole "locations" section, and then marks Options invalid.
	 */
	private EventListener locationManagerListener = new EventListener() { public void onEvent(Event event) {
		if(RsSystem.getInstance().mainThread.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
		saveFavoriteAndRecentLocations();
		saveLocations();
		Options.getOnMainThread().invalidate();
	}};
	/**
	 * Fires on any change in the shared location info collection. Only the "locations" section is
	 * rewritten; the recent and favorite lists are left as they are.
	 */
	private EventListener locationInfoListener = new EventListener() { public void onEvent(Event event) {
		if(RsSystem.getInstance().mainThread.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
		saveLocations();
		Options.getOnMainThread().invalidate();
	}};

	/**
	 * A local landscape info change and a favorite landscape change both lead to the same full
	 * rewrite of the "landscapes" section.
	 */
	private EventListener localLandscapeInfoListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if(RsSystem.getInstance().mainThread.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
			saveLandscapes();
			Options.getOnMainThread().invalidate();
		}};

	private EventListener favoriteLandscapesListener = new EventListener() { public void onEvent(Event event) {
		if(RsSystem.getInstance().mainThread.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
		saveLandscapes();
		Options.getOnMainThread().invalidate();
	}};

	/**
	 * The widgets' settings are saved with the options (saveWidgets) each time they change.
	 */
	private EventListener widgetItemsListener = new EventListener() { public void onEvent(Event event) {
		Options.getOnMainThread().invalidate();
	}};

	public HostModelInitializer(HostModel hostModel) {
		this.hostModel = hostModel;
	}

	/**
	 * Loads the saved state, then wires the model so it saves itself. Listeners are attached only
	 * after loading, so change events raised while the collections are being filled never reach
	 * them and never cause saves back into Options. Main-thread protection on the landscape
	 * collection is switched on last, after this worker-thread code has finished writing to the
	 * collection.
	 */
	@WorkerThread
	public void initialize() {
		loadSavedState();
		
		// Hands the favorite landscapes, already reset to the defaults during loading, to the
		// landscape manager before the server is set up.
		LandscapeManager.geti().setFavoriteLandscapes(hostModel.getFavoriteLandscapes());
		hostModel.initServer();

		// In debug builds, a server URL from the debug preferences replaces the server's URL. This
		// runs after initServer, so the debug URL is the one applied last.
		if (LibConfig.debug && DebugPrefs.getServerUrl() != null){
			YoServer.geti().setServerUrl(DebugPrefs.getServerUrl());
		}

		// getGeoLocationInfo() must return a non-null value at this point, because
		// moveProviderIdsToWeather uses it without a check. The provider ids are moved before any
		// listener is attached.
		migrateProviderIds(hostModel);

		hostModel.getLocationManager().onChange.add(locationManagerListener);
		LocationInfoCollection.geti().onChange.add(locationInfoListener);
		LandscapeInfoCollection.geti().onLocalInfoChange.add(localLandscapeInfoListener);
		hostModel.getFavoriteLandscapes().onChange.add(favoriteLandscapesListener);
		hostModel.getWidgetItems().onChange.add(widgetItemsListener);
		LandscapeInfoCollection.geti().enableMainThreadProtection();
	}

	/**
	 * Loads locations first, then the recent and favorite lists that refer to them by id, then the
	 * unit system, default landscapes, widgets, saved landscapes and weather. Any JSONException is
	 * rethrown unchecked, so a malformed saved state stops initialize.
	 */
	private void loadSavedState() {
		try {
			loadLocations();
			loadRecentAndFavoriteLocations();
			loadUnitSystem();
			resetFavoriteLandscapes();
			loadWidgets();
			loadLandscapes();
			loadWeather();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the unit system and widgets to the main-thread Options data. Unlike loading, a
	 * JSONException here is only logged, and whatever was already written stays in place.
	 */
	public void saveOptions() {
		try {
			saveUnitSystem();
			saveWidgets();
		} catch (JSONException e) {
			Logger.error(RsUtil.stackTraceToString(e));
		}
	}

	/**
	 * Reads "locations/location" from the loaded options into the shared location info collection.
	 * When that array is absent, a built-in demo list is parsed instead, so a first run starts
	 * with several sample locations.
	 */
	private void loadLocations() throws JSONException {
		String dataString = null;
		JSONArray data = JsonUtil.findJsonArray(Options.getLoaded().getData(), "locations/location");
		if (data == null) {
			dataString = "" +
			"{\n" +
			"\t\t\"location\" :[\n" +
			"\t\t{\n" +
			"         \"landscape\": \"com.yowindow.town\",\n" +
			"\t\t  \"demo\": \"true\",\n" +
			"         \"server\": {\n" +
			"             \"id\": \"gn:3067696\",\n" +
			"             \"name\": \"Prague\",\n" +
			"             \"path\": \"3077311/3067695/3067696\",\n" +
			"             \"latitude\": \"50.09\",\n" +
			"             \"longitude\": \"14.42\",\n" +
			"             \"e_time_zone\": \"2:00\",\n" +
			"             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
			"             \"icao_id\": \"LKKB\",\n" +
			"             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
			"            }\n" +
			"        },\n" +
			"        {\n" +
			"\t\t     demo: \"true\",\n" +
			"            server: {\n" +
			"\"icao_distance\": \"1.82548\",\n" +
			"\"id\": \"5128581\",\n" +
			"\"latitude\": \"40.71\",\n" +
			"\"longitude\": \"-74.01\",\n" +
			"\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
			"\"p\": \"8175133\",\n" +
			"\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
			"\"elevation\": \"57\",\n" +
			"\"e_time_zone\": \"-5:00\",\n" +
			"\"path\": \"6252001/5128638/5128581\",\n" +
			"\"landscapes\": {\n" +
			"\"l\": [\n" +
			"{\n" +
			"\"id\": \"640\",\n" +
			"\"name\": \"Empire State Building\",\n" +
			"\"v\": \"9\",\n" +
			"\"geoname_id\": \"5128581\"\n" +
			"},\n" +
			"{\n" +
			"\"id\": \"150\",\n" +
			"\"name\": \"Liberty Statue\",\n" +
			"\"geoname_id\": \"5128581\"\n" +
			"},\n" +
			"{\n" +
			"\"id\": \"203\",\n" +
			"\"name\": \"Lower Manhattan\",\n" +
			"\"geoname_id\": \"5128581\"\n" +
			"},\n" +
			"{\n" +
			"\"geoname_id\": \"5128581\",\n" +
			"\"name\": \"New York skyline\",\n" +
			"\"id\": \"204\"\n" +
			"},\n" +
			"{\n" +
			"\"id\": \"210\",\n" +
			"\"name\": \"Brooklyn Bridge\",\n" +
			"\"geoname_id\": \"5128581\"\n" +
			"},\n" +
			"{\n" +
			"\"id\": \"147\",\n" +
			"\"name\": \"Chrysler Building\",\n" +
			"\"geoname_id\": \"5128581\"\n" +
			"}\n" +
			"]\n" +
			"},\n" +
			"\"country_name\": \"United States\",\n" +
			"\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
			"\"name\": \"New York\",\n" +
			"\"icao_id\": \"KJRB\"\n" +
			"}\n" +
			"\t\t  },\n" +
			"         {\n" +
			"             \"landscape\": \"com.yowindow.valley\",\n" +
			"\t\t      \"demo\": \"true\",\n" +
			"             \"server\": {\n" +
			"                 \"id\": \"gn:2775220\",\n" +
			"                 \"name\": \"Innsbruck\",\n" +
			"                 \"path\": \"2782113/2763586/2775220\",\n" +
			"                 \"latitude\": \"47.26\",\n" +
			"                 \"longitude\": \"11.39\",\n" +
			"                 \"e_time_zone\": \"2:00\",\n" +
			"                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
			"                 \"icao_id\": \"LOWI\",\n" +
			"                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
			"                 \"currentProviderId\": \"metar\",\n" +
			"                 \"forecastProviderId\": \"yrno\"\n" +
			"             }\n" +
			"         },\n" +
			"\n" +
			"\n" +
			"        {\n" +
			"            \"landscape\": \"com.yowindow.oriental\",\n" +
			"\t\t     \"demo\": \"true\",\n" +
			"\t\t    \"server\": {\n" +
			"                \"id\": \"gn:1850147\",\n" +
			"                \"name\": \"Tokyo\",\n" +
			"                \"path\": \"1861060/1850144/1850147\",\n" +
			"                \"latitude\": \"35.61\",\n" +
			"                \"longitude\": \"139.58\",\n" +
			"                \"e_time_zone\": \"9:00\",\n" +
			"                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
			"                \"icao\": \"RJTT\",\n" +
			"                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
			"            }\n" +
			"        },\n" +
			"        {\n" +
			"            \"landscape\": \"com.yowindow.seaside\",\n" +
			"\t\t     \"demo\": \"true\",\n" +
			"\t\t    \"server\": {\n" +
			"                \"id\": \"gn:5368361\",\n" +
			"                \"name\": \"Los Angeles\",\n" +
			"                \"path\": \"6252001/5332921/5368361\",\n" +
			"                \"latitude\": \"34.05\",\n" +
			"                \"longitude\": \"-118.24\",\n" +
			"                \"e_time_zone\": \"-8:00\",\n" +
			"                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
			"                \"icao\": \"KCQT\",\n" +
			"                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
			"            }\n" +
			"        },\n" +
			"        {\n" +
			"\t\t     \"demo\": \"true\",\n" +
			"\t\t    \"server\": {\n" +
			"                \"id\": \"gn:2643743\",\n" +
			"                \"name\": \"London\",\n" +
			"                \"path\": \"2635167/6269131/2643743\",\n" +
			"                \"latitude\": \"51.51\",\n" +
			"                \"longitude\": \"-0.13\",\n" +
			"                \"e_time_zone\": \"0:00\",\n" +
			"                \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
			"                \"icao\": \"EGRB\",\n" +
			"                \"e_digest\": \"48d9ed409545983960adac54f78c8802_00:00\",\n" +
			"landscapes: {\n" +
			"l: [\n" +
			"{\n" +
			"id: \"558\",\n" +
			"v: \"2\",\n" +
			"name: \"Parliament\",\n" +
			"geoname_id: \"2643743\"\n" +
			"},\n" +
			"{\n" +
			"name: \"Saint Paul Cathedral\",\n" +
			"v: \"2\",\n" +
			"geoname_id: \"2643743\",\n" +
			"id: \"504\"\n" +
			"},\n" +
			"{\n" +
			"name: \"Tower Bridge\",\n" +
			"v: \"2\",\n" +
			"geoname_id: \"2643743\",\n" +
			"id: \"506\"\n" +
			"},\n" +
			"{\n" +
			"id: \"505\",\n" +
			"name: \"Tower\",\n" +
			"geoname_id: \"2643743\"\n" +
			"},\n" +
			"{\n" +
			"name: \"London skyline\",\n" +
			"geoname_id: \"2643743\",\n" +
			"id: \"502\"\n" +
			"},\n" +
			"{\n" +
			"id: \"501\",\n" +
			"name: \"Buckingham Palace\",\n" +
			"geoname_id: \"2643743\"\n" +
			"}\n" +
			"]\n" +
			"}\n" +
			"            }\n" +
			"       }\n" +
			"\t    ]\n" +
			"       }";
			JSONObject json = new JSONObject(dataString);
			data = json.getJSONArray("location");
		}

		// hasHome records whether any entry's normalized server id equals gn:2640729. If none
		// does, a built-in entry with that id is added below.
		boolean hasHome = false;
		int n = data.length();
		for(int i = 0; i < n; i++) {
			JSONObject json = data.getJSONObject(i);
			JSONObject serverDo = JsonUtil.getObject(json, "server", false);

			String id = JsonUtil.getString(serverDo, "id");
			id = LocationUtil.normalizeId(id);
			if (RsUtil.equal(id, "gn:2640729")) {
				hasHome=true;
			}

			// An id already in the collection is updated in place by readJson. A new LocationInfo
			// is put into the collection only when readJson returns true, so an entry it rejects
			// is not stored.
			LocationInfo info = LocationInfoCollection.geti().get(id);
			boolean firstTime = info == null;
			if (info == null) {
				info = new LocationInfo(null);
			}
			if (info.readJson(json) && firstTime) {
				LocationInfoCollection.geti().put(info);
			}
		}
		// The built-in gn:2640729 entry is added on every load where the saved list lacks it.
		// Unlike the entries above, a read failure here throws instead of being skipped.
		if (!hasHome) {
			String dataOx =
			"        {\n" +
			"            \"landscape\": \"com.yowindow.village\",\n" +
			"\t\t    \"server\": {\n" +
			"                \"id\": \"gn:2640729\",\n" +
			"                \"name\": \"Oxford\",\n" +
			"                \"path\": \"2635167/6269131/2640729\",\n" +
			"                \"latitude\": \"51.75\",\n" +
			"                \"longitude\": \"-1.26\",\n" +
			"                \"e_time_zone\": \"01:00\",\n" +
			"                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
			"                \"icao\": \"EGTK\",\n" +
			"                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
			"            }\n" +
			"        }\n" +
			"\t    ]\n" +
			"    }";
			JSONObject json = new JSONObject(dataOx);
			LocationInfo info = new LocationInfo(null);
			if (!info.readJson(json)) {
				throw new RuntimeException("oxford data are broken");
			}
			LocationInfoCollection.geti().put(info);
		}
	}

	/**
	 * Rebuilds "locations/location" from scratch: the old key is removed and a fresh array gets
	 * one JSON object per collected id. Ids without a LocationInfo are logged and skipped. The
	 * fixed home id is the exception: it must be collected and must have info, or this throws.
	 * Unreferenced downloaded landscapes are purged before anything is written.
	 */
	private void saveLocations() {
		Options options = Options.getOnMainThread();
		JsonUtil.removeKey(options.getData(), "locations");
		JSONObject locations = new JSONObject();
		JsonUtil.put(options.getData(), "locations", locations);
		JSONArray array = new JSONArray();
		JsonUtil.put(locations, "location", array);

		// locationIds decides which entries are written. idsSet, the collection's collected ids,
		// decides which landscape directories survive the purge.
		HashSet<String> locationIds = collectLocationIds();
		Set<String> idsSet = LocationInfoCollection.geti().cloneCollectedIds();
		collectLandscapeFiles(idsSet);
		purgeUnusedLandscapes(idsSet);

		String fixedHomeId = hostModel.getLocationManager().getFixedHomeId();
		boolean homeWritten = false;
		for(String id: locationIds) {
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (fixedHomeId != null && RsUtil.equal(fixedHomeId, id))
			{
				homeWritten = true;
				if (info == null) throw new RuntimeException("no info for home id=" + fixedHomeId);
			}
			if (info == null) {
				Logger.error("writeLocationInfos(), LocationInfo missing, id=" + id);
				continue;
			}
			JSONObject jsonObject = new JSONObject();
			info.writeJson(jsonObject);
			array.put(jsonObject);
		}
		// Example: with fixedHomeId "gn:1" and locationIds {"gn:2"}, homeWritten stays false and
		// this throws. With {"gn:1"} but no info for it, the null-info check inside the loop
		// throws first.
		if (fixedHomeId != null && !homeWritten) {
			throw new RuntimeException("home id was not collected");
		}
	}

	/**
	 * Replaces old landscape ids with new ones; map is keyed by the old id. Every collected
	 * location, the geolocation and the wallpaper setting are checked. Each changed location or
	 * geolocation is applied on its own, and the location manager is invalidated and applied once,
	 * only if something changed. Example: map {"a":"b"} turns a location with landscape "a" into
	 * "b" and leaves one with "c" alone. Must run on the main thread.
	 */
	@UiThread
	public void updateLandscapeReferences(Map<String,String> map) {
		Logger.log("Options", "updateLandscapeReferences");
		Assert.checkThread();
		boolean apply = false;
		LocationInfoCollection collection = LocationInfoCollection.geti();
		Set<String> idList = collection.cloneCollectedIds();
		for(String locationId: idList) {
			LocationInfo info = collection.get(locationId);
			String landscapeId = info.getLandscapeId();
			if (map.containsKey(landscapeId)) {
				info.setLandscapeId(map.get(landscapeId));
				apply = true;
				Logger.log("Options", "updateLandscapeReferences: updating landscapeId=%s, locationId=%s", landscapeId, locationId);
				info.apply();
			}
		}

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
		if (geoLocationInfo != null) {
			String landscapeId = geoLocationInfo.getLandscape();
			if (map.containsKey(landscapeId)) {
				geoLocationInfo.setLandscape(map.get(landscapeId));
				Logger.log("Options", "updateLandscapeReferences: updating landscapeId=%s in geolocation", landscapeId);
				apply = true;
				geoLocationInfo.apply();
			}
		}

		if (apply) {
			locationManager.invalidate();
			locationManager.apply();
		}

		// The wallpaper change does not set apply, so a wallpaper-only change never triggers the
		// location manager update above.
		String wallpaperLandscapeId = WallpaperOptions.getLandscapeId();
		if (!TextUtils.isEmpty(wallpaperLandscapeId) && map.containsKey(wallpaperLandscapeId)) {
			WallpaperOptions.setLandscapeId(map.get(wallpaperLandscapeId));
		}
	}

	/**
	 * Deletes directories under the "landscape" root that belong to photo landscapes no longer in
	 * use. A directory is kept when its name is among the in-use short ids, when it has no
	 * recorded timestamp, or when that timestamp is under three days old.
	 */
	private void purgeUnusedLandscapes(Set<String> collectedLocationIds) {
		// Three days is 259,200,000 ms.
		final long MARGIN = TimeUnit.DAYS.toMillis(3);
		final Set<String> ids = new HashSet<>();
		File rootDir = LandscapeServer.resolveFile("landscape");
		if (!rootDir.exists()) {
			// nothing to purge
			return;
		}

		LocationInfoCollection collection = LocationInfoCollection.geti();
		// Only location landscapes given as http URLs count as in-use photo landscapes; null,
		// "#global" and every other id are skipped. A LocationInfo is expected to exist for each
		// id passed in.
		for(String locationId: collectedLocationIds) {
			LocationInfo info = collection.get(locationId);
			String value = info.resolveLandscapeId();
			if (value == null) {
				continue;
			}
			if (RsUtil.equal(value, "#global")) {
				continue;
			}
			if (!value.startsWith("http")) {
				continue;
			}
			// These short ids are compared with directory names in the filter below.
			ids.add(PhotoLandscape.parseShortId(value));
		}

		// The favorite default, wallpaper and geolocation landscapes are protected the same way,
		// but only when they start with "http" and not with the built-in package-style prefix.
		String favoriteLandscapeId = hostModel.getFavoriteLandscapes().getDefaultId();
		if (!TextUtils.isEmpty(favoriteLandscapeId) && !favoriteLandscapeId.startsWith("com.yowindow") && favoriteLandscapeId.startsWith("http")) {
			ids.add(PhotoLandscape.parseShortId(favoriteLandscapeId));
		}

		String wallpaperLandscapeId = WallpaperOptions.getLandscapeId();
		if (!TextUtils.isEmpty(wallpaperLandscapeId) && !wallpaperLandscapeId.startsWith("com.yowindow") && wallpaperLandscapeId.startsWith("http")) {
			ids.add(PhotoLandscape.parseShortId(wallpaperLandscapeId));
		}
		GeoLocationInfo geoLocationInfo = Host.getInstance().getModel().getLocationManager().getGeoLocationInfo();
		if (geoLocationInfo != null) {
			String landscapeId = geoLocationInfo.getLandscape();
			if (landscapeId != null && !landscapeId.startsWith("com.yowindow") && landscapeId.startsWith("http")) {
				ids.add(PhotoLandscape.parseShortId(landscapeId));
			}
		}

		// Example: a directory whose name is not in ids and whose URL timestamp is 4 days old is
		// returned and deleted. At 2 days old, or with timestamp 0, it stays.
		File[] toRemove = rootDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				if (!file.isDirectory()) {
					return false;
				}
				if (ids.contains(filename)) {
					return false;
				}
				String url = LandscapeServer.resolvePhotoLandscapeUrl(filename);
				long mtime = LandscapeTimestamps.getTimestamp(url);
				if (mtime == 0) {
					return false;
				}
				long ms = System.currentTimeMillis() - mtime;
				return ms >= MARGIN;
			}
		});
		// listFiles returns null when the directory cannot be listed, and then nothing is deleted.
		if (toRemove == null) {
			return;
		}
		int n = toRemove.length;
		if (n > 0) {
			Logger.log("Options", "purgeUnusedDownloadedLandscapes: total to remove %d", n);
		}
		for(File file: toRemove) {
			Logger.log("purgeUnusedDownloadedLandscapes: removing " + file.getAbsolutePath());
			FileUtil.deleteDir(file);
		}
	}

	/**
	 * Builds the set of location ids to save. It starts from the model's used ids, then adds the
	 * normalized fixed home id and every collection entry that has a station, a landscape id or a
	 * name. Finally it adds the city id of each of those. The set returned by getUsedLocationIds
	 * is added to and returned.
	 */
	private HashSet<String> collectLocationIds() {
		HashSet<String> idsSet = hostModel.getUsedLocationIds();
		// add home id
		String fixedId = hostModel.getLocationManager().getFixedHomeId();
		if (fixedId != null) {
			idsSet.add(LocationUtil.normalizeId(fixedId));
		}
		LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
		for(Map.Entry<String, LocationInfo> entry: locationInfoCollection.getMap().entrySet()) {
			String id = entry.getKey();
			id = LocationUtil.normalizeId(id);
			LocationInfo info = entry.getValue();
			String landscapeId = info.getLandscapeId();
			// An entry with no station, no landscape and no name is left out, unless another
			// source already put it in the set.
			if (info.getStationInfo() == null && landscapeId == null && !info.hasName()) continue;
			if (idsSet.contains(id)) continue;
			idsSet.add(id);
		}
		String cityId;
		HashSet<String> cityIdsSet = new HashSet<String>();
		locationInfoCollection = LocationInfoCollection.geti();
		// City ids go into a separate set that is merged afterwards, because adding to idsSet
		// while iterating over it would throw ConcurrentModificationException. Each info found is
		// expected to have server info.
		for(String id: idsSet){
			LocationInfo info = locationInfoCollection.get(id);
			if (info == null) {
				Logger.error("info is null", "locationId=" + id + ", fixedHomeId=" + fixedId);
				continue;
			}
			cityId = info.getServerInfo().getCityId();
			if (cityId == null) continue;
			cityIdsSet.add(LocationUtil.normalizeId(cityId));
		}
		idsSet.addAll(cityIdsSet);

		return idsSet;
	}

    private void collectLandscapeFiles(Set<String> collectedLocationIds) {
        Set<String> filePathSet = new HashSet<>();
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        for (String id: collectedLocationIds) {
            String landscapeId = locationInfoCollection.get(id).getLandscapeId();
            if (RsUtil.equal(landscapeId, "#global")) continue;
            if (TextUtils.isEmpty(landscapeId)) continue;
            if( !UrlUtil.isFileUrl(landscapeId) && !landscapeId.startsWith("/"))continue;
            String filePath;
            if (UrlUtil.isFileUrl(landscapeId)) {
                filePath = landscapeId.replace("file://", "");
            } else {
                filePath = landscapeId;
            }
            filePathSet.add(filePath);
        }
        String favoriteLandscapeId = hostModel.getFavoriteLandscapes().getDefaultId();
        if (!TextUtils.isEmpty(favoriteLandscapeId)) {
	        if (UrlUtil.isFileUrl(favoriteLandscapeId) || favoriteLandscapeId.startsWith("/")) {
		        filePathSet.add(favoriteLandscapeId.replace("file://", ""));
	        }
        }
	    String wallpaperLandscapeId = WallpaperOptions.getLandscapeId();
	    if (!TextUtils.isEmpty(wallpaperLandscapeId)) {
		    if (UrlUtil.isFileUrl(wallpaperLandscapeId) || wallpaperLandscapeId.startsWith("/")) {
			    filePathSet.add(wallpaperLandscapeId.replace("file://", ""));
		    }
	    }
    }

	/**
	 * Loads the recent and favorite location lists into the location manager and applies it. If
	 * both lists are present, both are read as saved. If favorites are present but recent is
	 * absent, recent is filled from favorites with the FAVORITES_AS_RECENT flag. Any other missing
	 * list gets the built-in six-id default. The model is offline exactly when the manager reports
	 * a fixed home id after apply.
	 */
	private void loadRecentAndFavoriteLocations() throws JSONException {
		Options options = Options.getLoaded();
		LocationManager locationManager = hostModel.getLocationManager();
		JSONObject recent = (JSONObject) JsonUtil.findNode(options.getData(), "recentLocations");
		JSONObject favorite = (JSONObject) JsonUtil.findNode(options.getData(), "favoriteLocations");

		boolean recentMissing = false;
		if (favorite != null && recent == null) {
			recentMissing = true;
		}

		if (!recentMissing) {
			String def;
			if (recent==null) {
				def="\t\t    {"+
				"\t\t      location: [ "+
				"\t\t\t\t{id:\"gn:3067696\"},\n" +
				"\t\t\t\t{id:\"gn:5128581\"},\n" +
				"\t\t\t\t{id:\"gn:2775220\"},\n" +
				"\t\t\t  \t{ id:\"gn:1850147\"},\n" +
				"\t\t\t  \t{ id:\"gn:5368361\"},\n" +
				"\t\t      \t{ id:\"gn:2643743\"}\n" +
				"\t\t\t\t]\n" +
				"\t\t    }";
				recent = new JSONObject(def);
			}
			if (favorite==null) {
				def="\t\t    {"+
				"\t\t      location: [ "+
				"\t\t\t\t{id:\"gn:3067696\"},\n" +
				"\t\t\t\t{id:\"gn:5128581\"},\n" +
				"\t\t\t\t{id:\"gn:2775220\"},\n" +
				"\t\t\t  \t{ id:\"gn:1850147\"},\n" +
				"\t\t\t  \t{ id:\"gn:5368361\"},\n" +
				"\t\t      \t{ id:\"gn:2643743\"}\n" +
				"\t\t\t\t]\n" +
				"\t\t    }";

				favorite  = new JSONObject(def);
			}
		}
		if (recentMissing) {
			locationManager.readRecentLocationsJson(favorite, RsConstants.FAVORITES_AS_RECENT);
		}
		else {
			locationManager.readRecentLocationsJson(recent);
		}
		locationManager.readFavoriteLocationsJson(favorite);
		locationManager.apply();
		hostModel.offline = locationManager.getFixedHomeId() != null;
    }

	/**
	 * Replaces both "favoriteLocations" and "recentLocations" with fresh objects written by the
	 * location manager. It throws if Options has no data, because there would be nowhere to put
	 * them.
	 */
	private void saveFavoriteAndRecentLocations() {
		Options options = Options.getOnMainThread();

		if (options.getData() == null) throw new IllegalStateException("Options.getData() is null");

		LocationManager locationManager = hostModel.getLocationManager();

		JsonUtil.removeKey(options.getData(), "favoriteLocations");
		JSONObject favorite = new JSONObject();
		JsonUtil.put(options.getData(), "favoriteLocations", favorite);
		locationManager.writeFavoriteLocationsJson(favorite);

		JsonUtil.removeKey(options.getData(), "recentLocations");
		JSONObject recent = new JSONObject();
		JsonUtil.put(options.getData(), "recentLocations", recent);
		locationManager.writeRecentLocationsJson(recent);
	}

    /**
     * Empties the favorite landscapes and refills them with the default landscapes. Saved
     * landscape infos are read into the collection later, by loadLandscapes.
     */
    private void resetFavoriteLandscapes() {
	    FavoriteLandscapes fl = hostModel.getFavoriteLandscapes();
        fl.clear();
        loadDefaultLandscapes(hostModel);
    }

    /**
     * Each default item whose info can be created is put into the shared landscape collection and
     * added to favorites. Items for which createInfo returns null are skipped.
     */
    private void loadDefaultLandscapes(HostModel hostModel) {
        FavoriteLandscapes fl = hostModel.getFavoriteLandscapes();
        DefaultLandscapes.Item[] landscapeEnumList = DefaultLandscapes.ALL;
        int n = landscapeEnumList.length;
        LandscapeInfo info;
		for(int i = 0; i < n; i++) {
			DefaultLandscapes.Item e = landscapeEnumList[i];
			info = DefaultLandscapes.createInfo("landscape", e);
			if (info == null) continue;
			LandscapeInfoCollection.geti().put(info);
			fl.add(info.getId());
		}
	}

	/**
	 * Rewrites "landscapes" with the favorite default id under "default" and the collection's
	 * infos in the "landscape" array. Because the key is removed first, getObject creates a new
	 * empty object.
	 */
	private void saveLandscapes() {
		Options options = Options.getOnMainThread();
		FavoriteLandscapes fl = hostModel.getFavoriteLandscapes();
		LandscapeInfoCollection lc = LandscapeInfoCollection.geti();
		JsonUtil.removeKey(options.getData(), "landscapes");
		JSONObject landscapesDo = JsonUtil.getObject(options.getData(), "landscapes", true);
		JsonUtil.putString(landscapesDo, "default", fl.getDefaultId());
		JSONArray landscapesEl = JsonUtil.getArray(landscapesDo, "landscape", true);
		lc.writeJson(landscapesEl);
	}

	/**
	 * Weather settings are read only when a "weather" node exists; otherwise the weather manager
	 * is left as it is.
	 */
	private void loadWeather() {
		Options options = Options.getLoaded();
		WeatherManager wm = WeatherManager.geti();
		JSONObject json = (JSONObject) JsonUtil.findNode(options.getData(), "weather");
		if (json == null) {
			return;
		}
		wm.readJson(json);
	}

	/**
	 * Returns without reading when "landscapes" or its "landscape" array is missing, so the
	 * collection keeps only the default infos put there earlier.
	 */
	private void loadLandscapes() throws JSONException {
		Options options = Options.getLoaded();
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		JSONObject landscapesDo = (JSONObject) JsonUtil.findNode(options.getData(), "landscapes");
		if (landscapesDo == null) return;
		JSONArray landscapesEl = (JSONArray) JsonUtil.findNode(landscapesDo, "landscape");
		if (landscapesEl == null) return;
		collection.readJson(landscapesEl);
	}

	/**
	 * Widget items are read only when a "widgets" node exists.
	 */
	private void loadWidgets() throws JSONException {
		Options options = Options.getLoaded();
		DayInfo widgetItems = hostModel.getWidgetItems();
		JSONObject widgets = (JSONObject) JsonUtil.findNode(options.getData(), "widgets");
		if (widgets != null) {
			widgetItems.readJson(widgets);
		}
	}

	/**
	 * Replaces "widgets" with a fresh object written by the widget items. When Options has no
	 * data, it reports an IllegalStateException to the crash reporter and returns without writing,
	 * instead of throwing as saveFavoriteAndRecentLocations does.
	 */
	private void saveWidgets() throws JSONException {
		Options options = Options.getOnMainThread();
		if (options.getData() == null) {
			IllegalStateException e = new IllegalStateException("options.getData() is null, skipped");
			com.crashlytics.android.Crashlytics.logException(e);
			return;
		}
		DayInfo widgetItems = hostModel.getWidgetItems();
		JsonUtil.removeKey(options.getData(), "widgets");
		JSONObject widgets = new JSONObject();
		options.getData().put("widgets", widgets);
		widgetItems.writeJson(widgets);
	}

	/**
	 * Picks the unit system from "unitSystem/selected". It falls back to the manager's default id
	 * when that value is absent, and to "us" when the id matches no system. Example: a saved id
	 * "foo" with no such system logs an error and selects "us". For "custom", the saved
	 * customUnitSystem node is read into that system and applied before it is selected. If that
	 * node is missing, an error is logged and the system is selected unchanged.
	 */
	private void loadUnitSystem() throws JSONException {
		JSONObject data = JsonUtil.getObject(Options.getLoaded().getData(), "unitSystem");
		String id = null;
		if (data != null) {
			id = JsonUtil.getString(data, "selected");
		}
		UnitManager unitManager = UnitManager.getInstance();
		if (id == null) {
			id = unitManager.getDefaultId();
		}

		final String defaultId = "us";
		UnitSystem unitSystem = unitManager.getUnitSystem(id);
		if (unitSystem == null) {
			Logger.error("Unexpected unit system, id=" + id);
			id = defaultId;
			unitSystem = unitManager.getUnitSystem(defaultId);
		}
		if (RsUtil.equal(id, "custom")) {
			// data may be null here when the id came from the default. JsonUtil.getObject
			// receives it as it is.
			JSONObject node = JsonUtil.getObject(data, "customUnitSystem");
			if (node == null) {
				Logger.error("customUnitSystem node missing");
			}
			else {
				unitSystem.readJson(node);
				unitSystem.apply();
			}
		}
		unitManager.select(id);
	}

	/**
	 * Writes the selected id into "unitSystem", which is created if needed. For "custom", it also
	 * writes that system's settings under "customUnitSystem".
	 */
	private void saveUnitSystem() throws JSONException {
		Options options = Options.getOnMainThread();
		JSONObject data = JsonUtil.ensureJsonObject(options.getData(), "unitSystem");
		UnitSystem unitSystem = UnitManager.getInstance().getUnitSystem();
		String id = unitSystem.getId();
		JsonUtil.putString(data, "selected", id);
		if (RsUtil.equal(id, "custom")){
			JSONObject node = JsonUtil.getObject(data, "customUnitSystem", true);
			unitSystem.writeJson(node);
		}
	}

	private void migrateProviderIds(HostModel hostModel) {
		moveProviderIdsToWeather(hostModel);
	}

	/**
	 * Moves the current and forecast provider ids from the geolocation info to the weather manager
	 * and clears them on the info, so a later call finds nothing to move. Ids that are null are
	 * left alone.
	 */
	private void moveProviderIdsToWeather(HostModel hostModel) {
		WeatherManager wm = WeatherManager.geti();
		GeoLocationInfo info = hostModel.getLocationManager().getGeoLocationInfo();

		String currentProviderId = info.getCurrentProviderId();
		if (currentProviderId != null) {
			wm.setCurrentProviderId(currentProviderId);
			info.setCurrentProviderId(null);
		}

		String forecastProviderId = info.getForecastProviderId();
		if (forecastProviderId != null) {
			wm.setForecastProviderId(forecastProviderId);
			info.setForecastProviderId(null);
		}
	}
}
