/*
 * Tracks which location is selected, which one counts as home, and an ordered list of recent
 * locations with favorites kept in a block at the front. All of this is shared state guarded by
 * the instance lock. Mutators mark what changed on a pending LocationManagerDelta obtained from
 * requestDelta. apply() later takes that delta and dispatches it through onChange on the main
 * thread, so several changes made between two apply() calls reach listeners as one event. A home
 * pseudo-id is resolved to a concrete id through geo-location, a fixed home, IP detection or a
 * hard-coded fallback. The same resolution drives weather provider choice, weather request
 * creation and a cache search over earlier geo-locations. State is restored and saved through the
 * read and write JSON methods.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.geo.GeoPoint;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController;
import rs.lib.util.GeoUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

public class LocationManager {

    /**
     * Cap applied when reading recents from JSON and by purgeOldRecents. Favorites at the tail
     * stop purging, so the list can stay longer than this.
     */
    public static final int MAX_RECENTS_SIZE = 30;

    /**
     * Pending change set. Null means nothing is waiting to be dispatched. requestDelta creates it
     * lazily, and apply() takes it and resets it to null.
     */
    private LocationManagerDelta myDelta;

    /**
     * Home chosen explicitly. resolveId uses it only after an enabled geo-location that has
     * produced an id.
     */
    private String myFixedHomeId;

    /**
     * Stored as passed to selectLocation, so it may hold the home pseudo-id and then follows
     * whatever home resolves to.
     */
    private String mySelectedId;

    /**
     * Injected through setGeoLocationMonitor. It must be set before start or setGeoLocationEnabled
     * turns watching on, because updateGeoLocationWatching dereferences it.
     */
    private GeoLocationMonitor myGeoLocationMonitor;

    private GeoLocationInfo myGeoLocationInfo;

    /**
     * Non-null only while an IP detection started by startIpLocationDetectTask is in flight. The
     * finish listener and dispose reset it.
     */
    private LocationInfoDownloadTask myIpLocationDetectTask;

    /**
     * Filled once, either by a successful IP detection or from saved JSON.
     * startIpLocationDetectTask refuses to run while it is set.
     */
    private IpLocationInfo myIpLocationInfo;

    private Context myContext;

    /** 15 km */
    public static final int SIMILAR_WEATHER_DISTANCE = 15000;

    /**
     * Runs when the monitor reports a new geo-location. The home flag is raised only while
     * geo-location is enabled. apply() is called either way, so any delta already pending is
     * flushed as well.
     */
    private EventListener onLastGeoLocationChange = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (myIsGeoLocationEnabled) requestDelta().home = true;
            apply();
        }
    };

    /**
     * Completion handler for the IP detection task. It detaches itself and clears the task field
     * before checking for an error, so a failed run leaves no listener behind and myIpLocationInfo
     * stays null. On success it records the detected id and gives that location the village
     * landscape. invalidate() only marks everything changed, so the event goes out at the next
     * apply().
     */
    private EventListener onIpLocationDetectFinish = new EventListener() {

        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            LocationInfoDownloadTask task = (LocationInfoDownloadTask)e.getTask();
            task.onFinishSignal.remove(onIpLocationDetectFinish);
            myIpLocationDetectTask = null;
            LocationInfo serverLocationInfo = task.getInfo();
            if (task.getError() != null) {
                Logger.error("ipLocationDetect task error...\n" + task.getError());
                return;
            }
            // Detection only starts while this is null, so finding a value here means it was set
            // during the run; that case is treated as illegal state.
            if (myIpLocationInfo != null) {
                throw new IllegalStateException("IpLocation is not null, log...\n" + Logger.getLogText());
            }
            myIpLocationInfo = new IpLocationInfo();
            myIpLocationInfo.setLocationId(serverLocationInfo.getServerInfo().getId());
            Logger.log("ip location detected...\n" + serverLocationInfo);
            serverLocationInfo.setLandscapeId("com.yowindow.village");
            serverLocationInfo.setIsAutoDetected(true);
            serverLocationInfo.apply();
            invalidate();
        }
    };

    /**
     * Persisted as geoLocationEnabled. It decides whether home resolves to the geo-located id and
     * whether the monitor is watched.
     */
    private boolean myIsGeoLocationEnabled = false;
    /**
     * Dispatched on the main thread with a DataEvent named change that carries the
     * LocationManagerDelta taken by apply().
     */
    public Signal onChange = new Signal();
    /**
     * Dispatched by setFavoriteLocation with a RecentMoved event so list views can animate the
     * move.
     */
    public Signal onRecentMoved = new Signal();
    /**
     * True while onLastGeoLocationChange is attached to the monitor and watching has been
     * requested. It keeps those two calls paired.
     */
    private boolean myIsMonitoringGeoLocation = false;
    private static final String LOG_TAG = "LocationManager";
    /**
     * Ordered recent ids. Any favorites form a contiguous block at the head, which
     * findLastFavoriteLocationIndex and the insertion code depend on. Every id here needs an entry
     * in myRecentLocationMap.
     */
    private List<String> myRecentLocations = new ArrayList<>();
    /**
     * Favorite flag per recent id. Entries can outlive removal from the list (see
     * purgeOldRecents), so membership checks for the list go through hasRecent.
     */
    private Map<String, RecentLocation> myRecentLocationMap = new HashMap<>();

    public LocationManager () {
        // The context is read once here and is used only by isAndroidGeoLocationEnabled.
        myContext = RsSystem.getInstance().getContext();
        // Created empty so JSON reading and writing and resolveId work before any monitor exists.
        myGeoLocationInfo = new GeoLocationInfo();
    }

    /**
     * Must run on the main thread. The listener is detached before the monitor is disposed, and a
     * running IP detection is cancelled so its finish handler never fires.
     */
    public void dispose () {
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        if (myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(this.onLastGeoLocationChange);
            myIsMonitoringGeoLocation = false;
        }
        if (myGeoLocationMonitor != null) {
            myGeoLocationMonitor.dispose();
            myGeoLocationMonitor = null;
            myGeoLocationInfo = null;
        }

        if (myIpLocationDetectTask != null) {
            myIpLocationDetectTask.cancel();
            myIpLocationDetectTask = null;
        }
    }

    /**
     * Begins watching geo-location only if it was enabled, for example by
     * readFavoriteLocationsJson, before this call.
     */
    public void start () {
        updateGeoLocationWatching();
    }

    /**
     * Brings monitor watching in line with the enabled flag and does nothing when the two already
     * agree, so repeated calls never double-register the listener or the watching request.
     */
    private void updateGeoLocationWatching () {
        boolean isWatching = myIsGeoLocationEnabled;
        if (myIsMonitoringGeoLocation == isWatching) return;
        myIsMonitoringGeoLocation = isWatching;
        if (!isWatching) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(this.onLastGeoLocationChange);
            myGeoLocationMonitor.releaseWatching();
        } else {
            myGeoLocationMonitor.onLastGeoLocationChange.add(this.onLastGeoLocationChange);
            myGeoLocationMonitor.requestWatching();
        }
    }

    /**
     * Locale.US forces a dot as the decimal separator whatever the device locale. For example,
     * 12.3456789 becomes "12.34568".
     */
    public static String formatEarthCoordinate(double value) {
        return String.format(Locale.US, "%.5f", value);
    }

    /**
     * Prepends the whole batch in the given order and marks each id as a favorite. Given [a, b]
     * and an existing list [c], the result is [a, b, c]. No purge or delta happens here.
     */
    public synchronized void putToRecents (List<String> l) {
        Logger.log(LOG_TAG, "putToRecents: %d", l.size());
        myRecentLocations.addAll(0, l);
        for (String s : l) {
            myRecentLocationMap.put(s, new RecentLocation(true));
        }
    }

    /**
     * Drops ids from the tail until the list holds at most MAX_RECENTS_SIZE. Favorites are at the
     * head, so a favorite at the tail means every entry is a favorite, and the loop stops there.
     * With 31 entries and a non-favorite last, one id is dropped. Its map entry stays, so a later
     * putToRecents reuses that entry.
     */
    private void purgeOldRecents () {
        while (myRecentLocations.size() > MAX_RECENTS_SIZE) {
            String id = myRecentLocations.get(myRecentLocations.size() - 1);
            RecentLocation rl = myRecentLocationMap.get(id);
            if (rl.isFavorite) break;
            myRecentLocations.remove(myRecentLocations.size() - 1);
            Logger.log(LOG_TAG, "removeOldRecents: removing %s", id);
        }
    }

    /**
     * Returns the head of the list, which is the first favorite when any exist. Returns null when
     * the list is empty.
     */
    @Nullable
    public synchronized String getRecentLocation () {
        String id = null;
        if (!myRecentLocations.isEmpty()) id = myRecentLocations.get(0);
        return id;
    }

    /**
     * The id must be in the map. For an unknown id the lookup yields null and the field access
     * throws.
     */
    public boolean isFavorite (String id) {
        RecentLocation rl = myRecentLocationMap.get(id);
        return rl.isFavorite;
    }

    /**
     * Empties both the list and the map and marks everything changed. Listeners hear of it at the
     * next apply().
     */
    public synchronized void clearRecents () {
        myRecentLocations.clear();
        myRecentLocationMap.clear();
        invalidate();
    }

    public synchronized String getSelectedId () {
        return mySelectedId;
    }

    public synchronized void selectLocation (String id) {
        selectLocation(id, false);
    }

    /**
     * Selecting the current id again does nothing and records no delta. Otherwise the raw id is
     * stored, and its resolved form is moved into recents unless skipRecents is set. If the
     * resolved id has no LocationInfo, the method returns after storing the selection but before
     * raising the selection flag.
     */
    public synchronized void selectLocation (String id, boolean skipRecents) {
        Logger.log(LOG_TAG, "selectLocation: id=%s, sr=%b", id, skipRecents);
        if (RsUtil.equal(mySelectedId, id)) return;
        mySelectedId = id;
        String locationId = resolveId(id);
        if (locationId != null && !skipRecents) {
            // The home pseudo-id must be selected with skipRecents. Outside debug builds the
            // exception is only logged, and the resolved concrete id is still added below.
            if (Location.ID_HOME.equals(id)) {
                IllegalStateException e = new IllegalStateException("Home location not allowed in recents");
                if (LibConfig.debug) {
                    throw e;
                } else Crashlytics.logException(e);
            }
            LocationInfoCollection lic = LocationInfoCollection.geti();
            LocationInfo info = lic.get(locationId);
            if (info == null) {
                Crashlytics.logException(new IllegalStateException("info missing, id=" + id));
                return;
            }
            putToRecents(locationId);
            purgeOldRecents();
        }
        LocationManagerDelta delta = requestDelta();
        delta.selection = true;
    }

    /**
     * Moves a non-favorite id, or inserts a new one, directly after the favorite block. A favorite
     * already present keeps its place. For [F1, F2, a, b], putting b gives [F1, F2, b, a]. A new
     * id gets a non-favorite entry, and an existing entry keeps its flag.
     */
    private synchronized void putToRecents (String locationId) {
        Logger.log(LOG_TAG, "putToRecents: %s", locationId);
        // Outside debug builds an empty id is only logged and then inserted anyway.
        if (TextUtils.isEmpty(locationId)) {
            if (LibConfig.debug) throw new RuntimeException("locationId can't be null or empty");
            Logger.severe("locationId can't be null or empty");
        }
        if (Location.ID_HOME.equals(locationId)) {
            if (LibConfig.debug) throw new RuntimeException("Home location not allowed in recents");
            Logger.report("Home location not allowed in recents", RsUtil.currentStackTrace());
            // Stores the concrete id instead of the pseudo-id, so recents never hold home itself
            // in release builds.
            locationId = resolveId(locationId);
        }
        boolean contains = myRecentLocationMap.containsKey(locationId);
        if (contains) {
            RecentLocation recent = myRecentLocationMap.get(locationId);
            if (recent.isFavorite) return;
            myRecentLocations.remove(locationId);
        }
        int i = findLastFavoriteLocationIndex();
        int position = 0;
        if (i >= 0) position = i + 1;
        myRecentLocations.add(position, locationId);
        if (!contains) {
            myRecentLocationMap.put(locationId, new RecentLocation());
        }
    }

    /**
     * Removes the id from both the list and the map and raises only the recents flag. An id that
     * is not present changes nothing, but the flag is still raised.
     */
    public synchronized void removeRecent (String id) {
        Logger.log("LocationManager", "removeRecent: %s", id);
        myRecentLocations.remove(id);
        myRecentLocationMap.remove(id);
        requestDelta().recents = true;
    }

    /**
     * Home is always rejected, and so is an id with no map entry. The flag is updated before the
     * favorite block is measured, so the moved id is not counted in its own block. For [F1, a, b]
     * with b made favorite: fromIndex is 2, removal leaves [F1, a], the block ends at 0, and b is
     * reinserted at 1. The result is [F1, b, a], reported as RecentMoved(2, 1).
     */
    public synchronized void setFavoriteLocation (String id, boolean isFavorite) {
        Logger.log("LocationManager", "setFavoriteLocation: %s, %b", id, isFavorite);
        if (Location.ID_HOME.equals(id)) {
            throw new RuntimeException("Home location not allowed in favorites");
        }
        String locationId = resolveId(id);

        if (TextUtils.isEmpty(locationId)) {
            Crashlytics.logException(new IllegalStateException("locationId can't be null or empty"));
        }

        if (!myRecentLocationMap.containsKey(locationId)) {
            throw new RuntimeException("unknown location id" + locationId);
        }
        RecentLocation r = myRecentLocationMap.get(locationId);
        boolean oldIsFavorite = r.isFavorite;
        if (oldIsFavorite == isFavorite) return;

        r.isFavorite = isFavorite;
        int fromIndex = myRecentLocations.indexOf(locationId);
        myRecentLocations.remove(locationId);
        int index = 0;
        int i = findLastFavoriteLocationIndex();
        if (i >= 0) index = i + 1;
        myRecentLocations.add(index, locationId);
        onRecentMoved.dispatch(new RecentMoved(fromIndex, index));
        requestDelta().selection = true;
    }

    /**
     * Scans from the head and stops at the first non-favorite. It returns -1 for an empty list or
     * one with no leading favorite. This is correct only because favorites are kept contiguous at
     * the head.
     */
    private int findLastFavoriteLocationIndex () {
        int result = -1;
        int n = myRecentLocations.size();
        for (int i = 0; i < n; i++) {
            String id = myRecentLocations.get(i);
            RecentLocation recent = myRecentLocationMap.get(id);
            if (!recent.isFavorite) break;
            result = i;
        }
        return result;
    }

    /**
     * Reads saved recents keeping each entry's own favorite flag.
     */
    public synchronized void readRecentLocationsJson (JSONObject o) throws JSONException {
        readRecentLocationsJson(o, false);
    }

    /**
     * A null object leaves everything as it was. Only the first MAX_RECENTS_SIZE array slots are
     * examined, counted before skipping, so skipped slots reduce the result. The list is rebuilt
     * in stored order, which keeps favorites first because the writer saves the list order. Map
     * entries are overwritten per id rather than cleared. Non-object slots and ids without a
     * LocationInfo are skipped, and everything is marked changed.
     */
    public synchronized void readRecentLocationsJson (JSONObject o, boolean makeAllFavorite) throws JSONException {
        if (o == null) return;
        JSONArray a = JsonUtil.findJsonArray(o, "location");
        int n = a.length();
        n = Math.min(n, MAX_RECENTS_SIZE);
        myRecentLocations = new ArrayList<>();
        Logger.log(LOG_TAG, "readRecentLocationsJson: %d", n);
        for (int i = 0; i < n; i++) {
            Object ob = a.get(i);
            boolean condition = ob instanceof JSONObject;
            if (!condition) {
                Logger.report("LocationManager.readRecentLocationsJson()", "ob=" + ob);
                continue;
            }
            JSONObject item = a.getJSONObject(i);
            String id = JsonUtil.getString(item, "id");
            boolean isFavorite = JsonUtil.getBoolean(item, "isFavorite", false);
            if (makeAllFavorite) isFavorite = true;
            id = LocationUtil.normalizeId(id);
            LocationInfoCollection lic = LocationInfoCollection.geti();
            LocationInfo info = lic.get(id);
            if (info == null) {
                Crashlytics.setString("id", id);
                Crashlytics.logException(new IllegalStateException("info missing, location restore skipped"));
                continue;
            }
            myRecentLocations.add(id);
            myRecentLocationMap.put(id, new RecentLocation(isFavorite));
        }
        myDelta = requestDelta();
        myDelta.all = true;
    }

    /**
     * Resets home and selection before reading. Because the old home is null by then,
     * setFixedHomeId never pushes it into recents. The geo flag and geo info are read before the
     * selection is checked, because resolveId depends on them for the home pseudo-id.
     */
    public synchronized void readFavoriteLocationsJson(JSONObject o) throws JSONException {
        if (o == null) return;
        myFixedHomeId = null;
        mySelectedId = null;
        myIsGeoLocationEnabled = JsonUtil.getBoolean(o, "geoLocationEnabled", false);

        JSONObject lastGeoLocationJson = o.has("geoLocation") ? o.getJSONObject("geoLocation") : null;
        JSONObject lastKnownGeoLocationJson = o.has("lastGeoLocation") ? o.getJSONObject("lastGeoLocation") : null;

        // Either key alone is enough, and GeoLocationInfo.readJson receives both, possibly with
        // one of them null.
        boolean hasGeo = lastGeoLocationJson != null || lastKnownGeoLocationJson != null;
        if (hasGeo) {
            myGeoLocationInfo.readJson(lastGeoLocationJson, lastKnownGeoLocationJson);
            myGeoLocationInfo.apply();
        }

        if (o.has("ipLocation")) {
            JSONObject oo = o.getJSONObject("ipLocation");
            if (myIpLocationInfo == null) myIpLocationInfo = new IpLocationInfo();
            myIpLocationInfo.readJson(oo);
        }

        String homeId = JsonUtil.getString(o, "homeLocationId");
        // A saved home without a LocationInfo is dropped, leaving no fixed home. The selection
        // fallback below then yields null.
        if (homeId != null) {
            LocationInfo location = LocationInfoCollection.geti().get(homeId);
            if (location != null) {
                setFixedHomeId(homeId);
            } else {
                Logger.error("home not found in LocationInfoCollection, homeId=" + homeId);
            }
        }
        String id = JsonUtil.getString(o, "selectedId");
        if (id != null) {
            String locationId = resolveId(id);
            LocationInfo selectedLocation = LocationInfoCollection.geti().get(locationId);
            // The raw id is kept so a saved home pseudo-id stays symbolic. It is validated through
            // its resolved form.
            if (selectedLocation != null) {
                mySelectedId = id;
            } else {
                Logger.error("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + locationId);
                mySelectedId = myFixedHomeId;
            }
        }
        myDelta = requestDelta();
        myDelta.all = true;
    }

    /**
     * Writes recents in list order under the location key. Ids lacking a LocationInfo are skipped.
     * isFavorite is written only when true, which matches the reader's false default.
     */
    public synchronized void writeRecentLocationsJson (JSONObject r) {
        Logger.log(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
        JSONArray a = new JSONArray();
        JsonUtil.put(r, "location", a);
        for (int i = 0; i < myRecentLocations.size(); i++) {
            String id = myRecentLocations.get(i);
            RecentLocation rl = myRecentLocationMap.get(id);
            LocationInfoCollection lic = LocationInfoCollection.geti();
            LocationInfo info = lic.get(id);
            if (info == null) {
                Crashlytics.setString("id", id);
                Crashlytics.logException(new IllegalStateException("location info is null, save skipped"));
                continue;
            }
            JSONObject o = new JSONObject();
            JsonUtil.putString(o, "id", id);
            if (rl.isFavorite) {
                JsonUtil.put(o, "isFavorite", true);
            }
            try {
                a.put(a.length(), o);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * geoLocation is always written, even for an empty GeoLocationInfo. ipLocation appears only
     * when an IP location is known. The matching reader is readFavoriteLocationsJson.
     */
    public synchronized void writeFavoriteLocationsJson(JSONObject r) {
        JsonUtil.put(r, "geoLocationEnabled", myIsGeoLocationEnabled);
        JsonUtil.putString(r, "homeLocationId", myFixedHomeId);
        JsonUtil.putString(r, "selectedId", mySelectedId);

        JSONObject geoLocationJson = new JSONObject();
        myGeoLocationInfo.writeJson(geoLocationJson);
        JsonUtil.put(r, "geoLocation", geoLocationJson);

        if (myIpLocationInfo != null) {
            JSONObject oo = new JSONObject();
            myIpLocationInfo.writeJson(oo);
            JsonUtil.put(r, "ipLocation", oo);
        }
    }

    public synchronized GeoLocationInfo getGeoLocationInfo () {
        return myGeoLocationInfo;
    }

    public synchronized IpLocationInfo getIpLocationInfo() {
        return myIpLocationInfo;
    }

    /**
     * The home pseudo-id resolves by precedence: the geo-located id when geo-location is enabled
     * and an id exists, then the fixed home, then the IP-detected id, and finally a hard-coded
     * fallback. When IP info exists, its id is returned even if null. Every other id is
     * normalized. Null stays null.
     */
    public synchronized String resolveId (String id) {
        if (id == null) return null;
        if (Location.ID_HOME.equals(id)) {
            if (myIsGeoLocationEnabled) {
                String geoLocationId = myGeoLocationInfo.getLocationId();
                if (geoLocationId != null) return geoLocationId;
            }
            String homeLocationId = myFixedHomeId;
            if (homeLocationId != null) return homeLocationId;
            if (myIpLocationInfo != null) {
                return myIpLocationInfo.getLocationId();
            }
            return "gn:2640729";
        }
        id = LocationUtil.normalizeId(id);
        return id;
    }

    /**
     * Maps the resolved id to its city id, which is the record the provider lookups below read
     * from.
     */
    public synchronized String resolveCityId (String id) {
        return Location.resolveCityId(resolveId(id));
    }

    public synchronized String resolveHomeId() {
        return resolveId(Location.ID_HOME);
    }

    public synchronized String getFixedHomeId () {
        return myFixedHomeId;
    }

    /**
     * Updates the fixed home id, marks the home as changed when the new id differs from the current one
     */
    public synchronized void setFixedHomeId (String value) {
        // A manual home is set with isAutoDetected false.
        setHomeId(value, false);
    }

    /**
     * Replacing one non-null home with another moves the old home into recents. Setting null is
     * allowed but logged. Any real change raises the home flag. The isAutoDetected argument does
     * not affect the result.
     */
    public synchronized void setHomeId (String homeId, boolean isAutoDetected) {
        if (RsUtil.equal(myFixedHomeId, homeId)) return;
        if (homeId == null) Logger.error("setFixedHomeId(), myFixedHomeId is null");
        String oldHomeId = myFixedHomeId;
        myFixedHomeId = homeId;
        if (homeId != null && oldHomeId != null) {
            putToRecents(oldHomeId);
        }
        requestDelta().home = true;
    }

    public synchronized String getLastGeoLocationId () {
        return myGeoLocationInfo.getLocationId();
    }

    /**
     * The flag and delta change under the lock. The monitor is updated after the lock is released,
     * through updateGeoLocationWatching, which holds no lock itself.
     */
    public void setGeoLocationEnabled (boolean value) {
        synchronized (this) {
            if (myIsGeoLocationEnabled == value) return;
            myIsGeoLocationEnabled = value;
            LocationManagerDelta delta = requestDelta();
            delta.home = true;
        }
        updateGeoLocationWatching();
    }

    public synchronized boolean isGeoLocationEnabled() {
        return myIsGeoLocationEnabled;
    }

    /**
     * Takes the pending delta and resets it under the lock, so changes made afterwards start a
     * fresh delta. Dispatch is always posted to the main thread, even when called from it. Returns
     * false, and posts nothing, when no change is pending.
     */
    public boolean apply () {
        ThreadController thread = RsSystem.getInstance().mainThread;
        final LocationManagerDelta delta;
        synchronized (this) {
            if (myDelta == null) return false;
            delta = myDelta;
            myDelta = null;
        }
        thread.post(new Runnable() {
            @Override
            public void run () {
                LocationManager.this.dispatchOnChange(delta);
            }
        });
        return true;
    }

    private void dispatchOnChange (LocationManagerDelta delta) {
        DataEvent e = new DataEvent("change", delta);
        onChange.dispatch(e);
    }

    /**
     * Marks the given location as auto-detected, selects home and makes the location the fixed home
     * @param info ready to use and apply
     */
    public void addFirstAutoDetectedLocation (LocationInfo info) {
        // With null info, home is still selected and the fixed home is set to null.
        String homeId = null;
        if (info != null) {
            info.setIsAutoDetected(true);
            homeId = info.getId();
            // districts get the landscape set on their city
            ServerLocationInfo serverInfo = info.getServerInfo();
            // For a district, the city must be present in the collection, since its record is
            // dereferenced.
            LocationInfo parent = serverInfo.isDistrict() ? LocationInfoCollection.geti().get(serverInfo.getCityId()) : info;
            parent.setLandscapeId("com.yowindow.village");
        }
        // Home is selected with skipRecents so the pseudo-id never enters recents. Because the
        // selection is symbolic, it follows the fixed home set on the next line.
        selectLocation(Location.ID_HOME, true);
        setFixedHomeId(homeId);
    }

    /**
     * Same as addFirstAutoDetectedLocation but for a non-null info, without marking it
     * auto-detected or changing its landscape.
     */
    public void selectHomeLocation (LocationInfo info) {
        String homeId = info.getId();
        selectLocation(Location.ID_HOME, true);
        setFixedHomeId(homeId);
    }

    /**
     * Every mutator raises flags on this shared object, so flags from several changes merge until
     * apply() takes the delta.
     */
    public synchronized LocationManagerDelta requestDelta () {
        if (myDelta == null) myDelta = new LocationManagerDelta();
        return myDelta;
    }

    /**
     * Raises the all flag. Dispatch still waits for apply().
     */
    public synchronized void invalidate () {
        requestDelta().all = true;
    }

    /**
     * Not synchronized. It should be set before start, and any listener attached to a previous
     * monitor is not moved.
     */
    public void setGeoLocationMonitor (GeoLocationMonitor value) {
        myGeoLocationMonitor = value;
    }

    public GeoLocationMonitor getGeoLocationMonitor () {
        return myGeoLocationMonitor;
    }

    /**
     * Checks the ordered list, not the map, so ids dropped by purgeOldRecents report false.
     */
    public synchronized boolean hasRecent (String locationId) {
        int i = myRecentLocations.indexOf(locationId);
        return i != -1;
    }

    /**
     * Returns null when the resolved id has no LocationInfo. Current weather for the home
     * pseudo-id with a station uses the location's current provider. Otherwise the per-location
     * setting is tried, then the global setting from WeatherManager. A forecast resolved to nws is
     * switched to yrno outside the USA.
     */
    public String getProviderId (String id, String requestType) {
        String locationId = resolveId(id);
        LocationInfoCollection collections = LocationInfoCollection.geti();
        LocationInfo info = collections.get(locationId);
        if (info == null) return null;
        String providerId;
        boolean isHomeCurrent = RsUtil.equal(id, Location.ID_HOME) && "current".equals(requestType);
        if (isHomeCurrent && info.getStationInfo() != null) return info.getCurrentProviderId();
        providerId = info.getProviderId(requestType);
        if (providerId == null) providerId = WeatherManager.geti().getProviderId(requestType);
        if ("forecast".equals(requestType) && "nws".equals(providerId)) {
            if (!info.isUsa()) providerId = "yrno";
        }
        return providerId;
    }

    /**
     * Fills gaps in getProviderId: global setting, then the city's server provider, then the USA
     * forecast default, then WeatherManager.resolveProviderId. The nws rule is applied again to
     * the result. The city's LocationInfo must exist, because its record is dereferenced.
     */
    public String resolveProviderId (String id, String requestType) {
        String locationId = resolveCityId(id);
        LocationInfoCollection collections = LocationInfoCollection.geti();
        LocationInfo info = collections.get(locationId);
        String providerId = getProviderId(id, requestType);
        if (providerId == null) providerId = WeatherManager.geti().getProviderId(requestType);
        if (providerId == null) providerId = info.getServerInfo().getProviderId(requestType);
        if (providerId == null && "forecast".equals(requestType)) {
            if (info.isUsa()) providerId = WeatherManager.geti().getUsaForecastProviderId();
        }
        if (providerId == null) providerId = WeatherManager.geti().resolveProviderId(requestType);

        if ("forecast".equals(requestType) && "nws".equals(providerId)) {
            if (!info.isUsa()) providerId = "yrno";
        }

        return providerId;
    }

    /**
     * Ignores any per-location choice. It tries the global setting, then the city's server
     * provider, then the USA forecast default, then WeatherManager's resolution, and applies no
     * nws rewrite.
     */
    public String resolveDefaultProviderId (String id, String requestType) {
        String locationId = resolveCityId(id);
        LocationInfoCollection collections = LocationInfoCollection.geti();
        LocationInfo info = collections.get(locationId);
        WeatherManager wm = WeatherManager.geti();
        String providerId = wm.getProviderId(requestType);
        if (providerId == null) providerId = info.getServerInfo().getProviderId(requestType);
        if (providerId == null && "forecast".equals(requestType) && info.isUsa()) providerId = WeatherManager.geti().getUsaForecastProviderId();
        if (providerId == null) providerId = WeatherManager.geti().resolveProviderId(requestType);
        return providerId;
    }

    /**
     * Null arguments give null. Any request type other than current or forecast throws.
     */
    public WeatherRequest createWeatherRequest (String locationId, String requestType) {
        if (locationId == null || requestType == null) return null;
        WeatherRequest result;
        if ("current".equals(requestType)) {
            result = createCurrentLoadRequest(locationId);
        } else if ("forecast".equals(requestType)) {
            result = createForecastLoadRequest(locationId);
        } else throw new RuntimeException("Unexpected request=" + requestType);
        return result;
    }

    /**
     * The request targets the resolved id, but the provider comes from the raw id so the
     * home-with-station rule in getProviderId can apply. Station id and ICAO are added only when
     * the resolved id has a LocationInfo.
     */
    private WeatherRequest createCurrentLoadRequest (String locationId) {
        String requestLocationId = resolveId(locationId);
        WeatherRequest rq = new WeatherRequest(requestLocationId, "current");
        rq.params = new HashMap<>();
        rq.setProviderId(getProviderId(locationId, "current"));
        LocationInfoCollection lic = LocationInfoCollection.geti();
        LocationInfo info = lic.get(requestLocationId);
        if (info != null) {
            StationInfo si = info.getStationInfo();
            String stationId = si != null ? si.getId() : null;
            rq.stationId = stationId;
            String icao = info.getIcao();
            if (icao != null) rq.params.put("icao", icao);
        }
        return rq;
    }

    /**
     * Unlike a current request, no params map is created here.
     */
    private WeatherRequest createForecastLoadRequest (String locationId) {
        String requestLocationId = resolveId(locationId);
        WeatherRequest rq = new WeatherRequest(requestLocationId, "forecast");
        rq.setProviderId(getProviderId(locationId, "forecast"));
        return rq;
    }

    /**
     * Fires an asynchronous cache lookup with no callback.
     */
    public void updateWeatherFromCache (String locationId, String request) {
        requestCacheWeatherEntity(true, locationId, request, null);
    }

    /**
     * Asynchronous lookups go to the cache with the built request. The synchronous path reads the
     * entity directly and invokes the callback on the calling thread, so a callback is required
     * there.
     */
    public void requestCacheWeatherEntity (boolean async, String locationId, String request, final WeatherCacheEntity.Callback callback) {
        WeatherRequest wr = createWeatherRequest(locationId, request);
        WeatherManager wm = WeatherManager.geti();
        WeatherCache wc = wm.getCache();
        if (async) wc.asyncRequestEntity(wr, callback);
        else {
            WeatherCacheEntity entity = wc.getEntity(locationId, request, wr.getProviderId(), false);
            callback.run(entity);
        }
    }

    /**
     * Looks up a cached weather entity for the geo-located home; when it is missing or expired,
     * previous geo-locations are searched for a usable cache entity
     *
     * @param requestType current or forecast
     */
    public void findGoodGeoLocationCacheWeatherEntity (boolean async, final String requestType, final WeatherCacheEntity.Callback callback) {
        // The monitor's id history is searched from its last index backwards. The one-element
        // array is a mutable flag the anonymous callback can write.
        final ArrayList<String> oldIndices = myGeoLocationMonitor.getLastLocationIds();
        final String homeId = resolveHomeId();
        Logger.log("findGoodGeoLocationCacheWeatherEntity(), requestId=" + requestType + ", homeId=" + homeId);
        final boolean[] ok = new boolean[1];
        WeatherCacheEntity.Callback c = new WeatherCacheEntity.Callback() {

            @Override
            public void run (WeatherCacheEntity entity) {
                ok[0] = entity != null && !entity.isExpired();

                Logger.log("findGoodGeoLocationCacheWeatherEntity(), home entity, requestId=" + requestType + ", homeId=" + homeId + ", homeEntity=" + entity + ", ok=" + ok[0]
                        + ", oldIndices.size()=" + oldIndices.size());

                if (ok[0] || oldIndices.size() == 0) {
                    // home entity is usable, or there are no previous geo-locations to try
                    callback.run(entity);
                    return;
                }

                // searching for previous geo-locations weather entities
                Logger.log("Start searching for prev geo-locations weather...");
                // Kept so that, if no earlier geo-location qualifies, the callback still receives
                // the home entity even when it is null or expired.
                final WeatherCacheEntity homeEntity = entity;
                int oldGeoLocationIndex = oldIndices.size() - 1;
                deepFindGoodOldGeoLocationWeatherEntity(async, requestType, oldGeoLocationIndex, new WeatherCacheEntity.Callback() {

                    @Override
                    public void run (WeatherCacheEntity entity) {
                        Logger.log("prev geo-locations search result...\n" + entity);
                        if (entity == null) {
                            entity = homeEntity;
                        }
                        callback.run(entity);
                    }
                });

            }
        };
        requestCacheWeatherEntity(async, homeId, requestType, c);
    }

    /**
     * Recursive search that chains through cache callbacks, one index per step, ending with null
     * at index -1. An entry qualifies only if it is present, not expired, and its location lies
     * within SIMILAR_WEATHER_DISTANCE of the current geo-located id. For example, 12000 m is
     * accepted and 20000 m moves to the next index. Each old id must have a LocationInfo.
     */
    private void deepFindGoodOldGeoLocationWeatherEntity (boolean async, String requestType, int lastLocationIndex, WeatherCacheEntity.Callback callback) {

        // The history is re-read from the monitor on every step rather than passed along.
        ArrayList<String> oldIds = myGeoLocationMonitor.getLastLocationIds();

        if (lastLocationIndex == -1) {
            // we reached the end, all old ids are tested, we return null as a result
            callback.run(null);
            return;
        }

        String oldId = oldIds.get(lastLocationIndex);
        LocationInfoCollection lic = LocationInfoCollection.geti();
        final LocationInfo oldInfo = lic.get(oldId);

        final WeatherCacheEntity.Callback finalCallback = callback;
        final int finalLastLocationIndex = lastLocationIndex;
        final String finalRequestId = requestType;
        final boolean[] ok = new boolean[1];
        final boolean finalAsync = async;
        final WeatherCacheEntity.Callback c = new WeatherCacheEntity.Callback() {
            @Override
            public void run (WeatherCacheEntity entity) {
                ok[0] = entity != null && !entity.isExpired();
                Logger.log("old geo-location, ok=" + ok[0] + ", name=" + oldInfo.getName() + ", id=" + oldInfo.getId());
                if (ok[0]) {
                    GeoPoint oldPosition = oldInfo.getEarthPosition();
                    // Distance is measured from the geo-location id directly, not from
                    // resolveHomeId, and that id must have a LocationInfo.
                    String homeId = myGeoLocationInfo.getLocationId();
                    LocationInfo home = LocationInfoCollection.geti().get(homeId);
                    GeoPoint homePosition = home.getEarthPosition();
                    double distance = GeoUtil.distance(oldPosition.getLatitude(), oldPosition.getLongitude(), homePosition.getLatitude(), homePosition.getLongitude());
                    Logger.log("old geo-location, distance=" + (distance / 1000d) + ", old name=" + oldInfo.getName() + ", home name=" + home.getName());
                    if (distance < SIMILAR_WEATHER_DISTANCE) {
                        ok[0] = true;
                    } else ok[0] = false;
                }

                if (ok[0]) {
                    finalCallback.run(entity);
                    return;
                }

                int newIndex = finalLastLocationIndex - 1;
                deepFindGoodOldGeoLocationWeatherEntity(finalAsync, finalRequestId, newIndex, finalCallback);
            }
        };

        requestCacheWeatherEntity(async, oldId, requestType, c);
    }

    /**
     * Throws if an IP location is already known. The task asks the server for an auto location,
     * and onIpLocationDetectFinish stores the result when the task ends.
     */
    public LocationInfoDownloadTask startIpLocationDetectTask () {
        if (myIpLocationInfo != null) throw new IllegalStateException("myIpLocactionInfo is already known");
        ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
        myIpLocationDetectTask = new LocationInfoDownloadTask(request, this);
        myIpLocationDetectTask.setName("IpLocationDetectTask");
        myIpLocationDetectTask.onFinishSignal.add(onIpLocationDetectFinish);
        myIpLocationDetectTask.start();
        return myIpLocationDetectTask;
    }

    /**
     * True only while a started task is still running. It is false after the finish handler clears
     * the field.
     */
    public boolean isIpLocationDetectTaskPending () {
        return myIpLocationDetectTask != null && myIpLocationDetectTask.isRunning();
    }

    /**
     * Main thread only, and the id must be in the location collection. Each landscape item's short
     * id is turned into a landscape key. Unknown landscapes and those without local info are
     * skipped. Short ids whose local info is not yet notified are returned. A null id or no items
     * gives an empty array.
     */
    @MainThread
    public String[] findLandscapesToNotifyAbout (String id) {
        if (id == null) return new String[0];
        if (RsSystem.getInstance().mainThread.getThread() != Thread.currentThread()) {
            throw new RuntimeException("Main thread required");
        }
        ServerLocationInfo info = LocationInfoCollection.geti().get(id).getServerInfo();
        ServerLocationInfo.LandscapeItem[] items = info.getLandscapeItems();
        if (items == null || items.length == 0) return new String[0];

        ArrayList<String> results = new ArrayList<>();
        for (ServerLocationInfo.LandscapeItem item : items) {
            String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            LandscapeInfoCollection emc = LandscapeInfoCollection.geti();
            LandscapeInfo emi = emc.get(landscapeId);
            if (emi == null) continue;
            LocalLandscapeInfo localInfo = emi.getLocalInfo();
            if (localInfo == null) continue;
            if (!localInfo.isNotified()) {
                results.add(item.shortId);
            }
        }
        String[] a = results.toArray(new String[results.size()]);
        return a;
    }

    /**
     * Walks the same items as findLandscapesToNotifyAbout and marks each unnotified local info.
     * The collection's change is dispatched once, and only if at least one item changed.
     */
    @MainThread
    public void markAllLandscapesNotified (String id) {
        if (id == null) return;
        if (RsSystem.getInstance().mainThread.getThread() != Thread.currentThread()) {
            throw new RuntimeException("Main thread required");
        }

        LocationInfoCollection lic = LocationInfoCollection.geti();
        ServerLocationInfo sinfo = lic.get(id).getServerInfo();
        ServerLocationInfo.LandscapeItem[] items = sinfo.getLandscapeItems();
        if (items == null || items.length == 0) return;

        LandscapeInfoCollection emic = LandscapeInfoCollection.geti();
        boolean shouldFireLocalChange = false;
        for (ServerLocationInfo.LandscapeItem item : items) {
            String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            LandscapeInfo emi = emic.get(landscapeId);
            if (emi == null) continue;
            LocalLandscapeInfo localInfo = emi.getLocalInfo();
            if (localInfo == null) continue;
            if (!localInfo.isNotified()) {
                shouldFireLocalChange = true;
                localInfo.setNotified(true);
            }
        }
        if (shouldFireLocalChange) {
            emic.dispatchLocalInfoChange();
        }
    }

    @SuppressWarnings("deprecation")
    public boolean isAndroidGeoLocationEnabled () {
        final Context context = myContext;
        boolean locationServiceEnabled = false;
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            locationServiceEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationServiceEnabled = !TextUtils.isEmpty(locationProviders);
        }

        return locationServiceEnabled;
    }

    /**
     * Returns the internal list itself, so callers see later changes and read it without holding
     * the lock.
     */
    public synchronized List<String> getRecentLocations () {
        return myRecentLocations;
    }

    public LocationInfoDownloadTask getIpLocationDetectTask () {
        return myIpLocationDetectTask;
    }

    /**
     * Favorite flag holder for one recent id. The no-argument constructor leaves the flag false.
     */
    private static class RecentLocation {
        boolean isFavorite;

        public RecentLocation(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        public RecentLocation() {

        }
    }

    /**
     * Carries an event type of change. from is the index before removal, and to is the index after
     * reinsertion into the shortened list.
     */
    public static class RecentMoved extends Event {
        public int from;
        public int to;

        public RecentMoved(int from, int to) {
            super("change");
            this.from = from;
            this.to = to;
        }
    }
}
