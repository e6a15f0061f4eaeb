/*
 * Runs the location search panel on the main fragment: it opens and closes the panel with an
 * animation, lists a Home row and the recent locations, and searches the location server as the
 * user types. A chosen result is passed to the host's location presenter and the host is told the
 * panel is done. A suggestion whose info is not cached is downloaded first. The Home row can fill
 * itself from geolocation after a runtime permission. Listeners are attached in open and removed
 * in close or destroy, and open must come before close, which asserts the panel is visible.
 * Downloads and the debounced search share the task fields, which cancelPendingRequests clears.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.Assert;
import rs.lib.util.RsUtil;

import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.options.LocationSearchOptions;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.ui.animation.PanelAnimation;

/**
 * Holds the panel's state between open and close: the queued search, the running downloads, the
 * geolocation request and the location that closing selects. open and close must alternate, and
 * isAnimating makes either call a no-op while a transition runs.
 */
public class LocationSearchController {
    /**
     * The most recently queued search; an older one is stopped by setting its cancelled flag,
     * because it is never removed from the handler.
     */
    private SearchRunnable pendingSearch;
    /**
     * The text the queued search will send, read only when the runnable fires, so several fast
     * edits lead to a single request for the last text.
     */
    private String pendingQuery;
    /**
     * Debounce delay: with 500 ms, typing "Par" then "Pari" within half a second cancels the first
     * runnable and only "Pari" is searched.
     */
    private long searchDelayMs = 500;
    public Signal openSignal = new Signal();
    public Signal hideSignal = new Signal();
    private JsonDownloadTask suggestionsTask;
    private RsError lastError;
    private Handler handler = new Handler();
    /**
     * True only while setSearchText runs, so a change event raised during setText skips the
     * debounce delay.
     */
    private boolean ignoreTextChange;
    private LocationSearchView searchView;
    private View searchContainer;
    private MainFragment host;
    /**
     * Location that a dismiss (outside touch, close request, back) selects, together with
     * homeSelected; both are reset in close, so a dismiss with nothing chosen reports null.
     */
    private String selectedHomeId;
    /**
     * Suggestions last shown from the server; performSearch skips the progress state while these
     * are present, and resetSearch sets them back to null.
     */
    private List<LocationSearchView.Item> currentItems;
    /**
     * Set from the start of open or close until its animation ends, and cleared at once by an
     * immediate close; touches, close requests and repeated open or close calls are ignored
     * meanwhile.
     */
    private boolean isAnimating;
    private boolean isVisible;
    /**
     * Set when a favorite is toggled or a recent removed, and passed to the host on finish so it
     * can refresh; open resets it.
     */
    private boolean hasChanges;
    private final LocationManager locationManager;
    private LocationInfoDownloadTask locationInfoTask;
    /**
     * Suggestion waiting for its info download; infoFinishedListener selects it once the download
     * ends.
     */
    private LocationSearchView.Item pendingInfoItem;
    private boolean isHomeSearch = false;
    private PanelAnimation transitionHelper;
    /**
     * Event and error of the last failed download, kept so the retry button can re-run that task
     * through lastEvent.target.
     */
    private TaskEvent lastEvent;
    private boolean homeSelected;
    private GeoLocationRequestTask geoLocationTask;
    /**
     * Set once geolocation is enabled from this panel, and makes buildRecentItems treat
     * geolocation as on before the manager reports it.
     */
    private boolean geoLocationAllowed = false;
    /**
     * Makes buildRecentItems highlight the Home row while geolocation is off, prompting the user
     * to set Home.
     */
    private boolean geoLocationDenied;
    private boolean voiceEnabled = true;
    /**
     * True while a manual Home search opened by openHomeSearch is waiting for its result; it is
     * saved in the instance state so the result is still handled after the activity is recreated.
     */
    private boolean homeSearchStarted;

    /**
     * The location manager is fetched once from the host model; the view is created later, in
     * open.
     */
    public LocationSearchController(MainFragment host) {
        this.host = host;
        locationManager = Host.getInstance().getModel().getLocationManager();
    }

    /**
     * Clears host first, so callbacks that arrive later must not rely on it: the searches and the
     * info download still pending are cancelled. Listeners are attached only while the panel is
     * visible, so they are removed only in that case.
     */
    public void destroy() {
        Assert.checkThread();
        host = null;
        if (isVisible) {
            removeListeners();
        }
        cancelGeoRequest();
        cancelPendingRequests();
        if (locationInfoTask != null) locationInfoTask.cancel();
    }

    /**
     * A touch on the search container dismisses the panel with the current Home choice; returning
     * false leaves the event unconsumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isAnimating) return false;

            selectLocationAndClose(selectedHomeId, homeSelected);
            return false;
        }
    };
    /**
     * "Select current" behaves like a dismiss: it selects whatever selectedHomeId and homeSelected
     * hold.
     */
    private EventListener selectCurrentListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            selectLocationAndClose(selectedHomeId, homeSelected);
        }
    };
    /**
     * Debounces search input: under 3 characters only the recents are filtered locally, and from 3
     * characters on a server search is queued after searchDelayMs.
     */
    private EventListener textChangedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            String query = ((LocationSearchView.TextChangeEvent)e).text;
            // Trims only non-empty text, so "  " becomes "" and falls into the empty branch.
            if (!TextUtils.isEmpty(query)) query = query.trim();
            logDebug("onSearchTextChanged: %s", query);

            // Any earlier queued search is dropped before the new text is handled, so only the
            // latest text can reach the server.
            pendingQuery = null;
            if (pendingSearch != null) {
                pendingSearch.cancelled = true;
            }

            // Empty text restores the full recents list and cancels downloads in progress.
            if (query.length() == 0) {
                resetSearch();
                refreshRecents();
            } else if (query.length() < 3) {
                resetSearch();
                filterRecents(query);
            } else {
                clearSuggestions();
                pendingQuery = query;
                pendingSearch = new SearchRunnable();
                // text set from code is searched without delay
                if (ignoreTextChange) {
                    handler.post(pendingSearch);
                    return;
                }
                // Typed text waits searchDelayMs; each further keystroke cancels this runnable
                // through its flag.
                handler.postDelayed(pendingSearch, searchDelayMs);
            }
        }
    };
    /**
     * Ignored during an animation, since close would return early anyway and the panel would stay
     * half open.
     */
    private EventListener closeRequestListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (isAnimating) return;
            closeIfVisible();
        }
    };
    private EventListener retryListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            recoverFromError();
        }
    };
    /**
     * A pending geolocation request is cancelled before the choice so its result cannot change the
     * Home row afterwards.
     */
    private EventListener suggestionSelectedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            cancelGeoRequest();
            LocationSearchView.Item item = ((LocationSearchView.SelectEvent)e).item;
            onSuggestionSelected(item);
        }
    };
    /**
     * The heart button of a recent toggles its favorite state; on the Home row the same button
     * starts Home detection.
     */
    private EventListener favoriteToggleListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationSearchView.Item item = ((LocationSearchView.FavoriteEvent)e).item;
            // The Home row is not a favorite candidate; its action button runs detectHome instead.
            if (item.isHome) {
                detectHome(item);
                return;
            }
            // The item, its icon and the stored favorite flag are changed together, so the row
            // matches the stored flag without rebuilding the list.
            hasChanges = true;
            boolean isFavorite = !item.isFavorite;
            item.isFavorite = isFavorite;
            item.iconId = favoriteIcon(isFavorite);
            locationManager.setFavoriteLocation(item.locationId, isFavorite);
        }
    };
    /**
     * Clearing the text stops the running download and the queued search; the list itself is
     * updated by the text change that follows.
     */
    private EventListener clearListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            cancelPendingRequests();
        }
    };
    /**
     * Opens the properties screen of the tapped row; its result returns through
     * onLocationPropertiesResult.
     */
    private EventListener infoPressedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationSearchView.InfoEvent be = (LocationSearchView.InfoEvent)e;
            onInfoPressed(be.item);
        }
    };
    /**
     * A row that asks to be searched by id reopens search with that id as the text.
     */
    private EventListener selectIdListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationSearchView.SelectIdEvent ce = (LocationSearchView.SelectIdEvent)e;
            selectLocation(ce.locationId);
        }
    };
    /**
     * Fired by the location manager when a recent changes position, so the list is redrawn in the
     * new order.
     */
    private EventListener recentMovedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationManager.RecentMoved ce = (LocationManager.RecentMoved)e;
            handleRecentMoved(ce.from, ce.to);
        }
    };
    /**
     * Turns on automatic Home detection, unlike detectHome, which asks for a single position fix.
     */
    private EventListener detectHomeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            cancelGeoRequest();
            // From API 23 on, location needs a runtime permission.
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so it is read after a denial: false there means the
            // permission is denied for good, and the settings screen is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                host.requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (!granted && !host.getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            openLocationSettings();
                        }
                        // A refused permission stops here, whether or not the settings screen was
                        // opened.
                        if (!granted) return;
                        enableGeoLocation();
                    }
                });
                return;
            }

            if (!locationManager.isAndroidGeoLocationEnabled()) {
                openLocationSettings();
                return;
            }

            enableGeoLocation();
        }
    };
    /**
     * re.position indexes the view's list, which in normal mode starts with the Home row, so the
     * item is read from the view and not from recents.
     */
    private EventListener removeRecentListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationSearchView.RemoveEvent re = (LocationSearchView.RemoveEvent)e;
            // The row is not removed here; the view is left to update its own list.
            LocationSearchView.Item item = searchView.getItems().get(re.position);
            locationManager.removeRecent(item.locationId);
            hasChanges = true;
        }
    };
    /**
     * Handles the end of a single geolocation fix: the result becomes the Home location and the
     * Home row shows it.
     */
    private EventListener geoRequestFinishedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;
            GeoLocationRequestTask task = (GeoLocationRequestTask)event.getTask();
            LocationInfo locationInfo = task.locationInfo;
            String locationId = locationInfo == null ? null : locationInfo.getId();
            logDebug("onGeoLocationRequestFinished: location=%s", locationId);
            // The manager's Home is set before the row check, so the fix is stored even if the
            // list no longer shows a Home row.
            if (locationInfo != null) {
                locationManager.selectHomeLocation(locationInfo);
            }

            // The Home row exists only as item 0 in normal mode; in Home search mode item 0 is not
            // marked home, so the result only releases the task.
            List<LocationSearchView.Item> items = searchView.getItems();
            LocationSearchView.Item item = items.isEmpty() || !items.get(0).isHome ? null : items.get(0);
            // With no Home row to update, the task is detached and dropped without touching the
            // view.
            if (item == null) {
                cancelGeoRequest();
                return;
            }

            if (locationInfo != null) {
                item.title = homePrefix() + locationInfo.formatTitle();
                item.locationId = locationInfo.getId();
                // Only when Home is the selected location does a dismiss select the new fix.
                if (Location.ID_HOME.equals(locationManager.getSelectedId())) {
                    selectedHomeId = item.locationId;
                    homeSelected = true;
                }
            }
            else if (task.getError() != null){
                Activity activity = host.getActivity();
                String message = RsLocale.get("Network error, location information is not accessible. Because of this, the location cannot be selected now.");
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }

            // Clears geoLocationTask, so a later buildRecentItems no longer shows the row as busy.
            cancelGeoRequest();
            item.inProgress = false;
            searchView.updateItem(0);

        }
    };
    /**
     * Records a failed info download and shows the error state with its retry button.
     */
    private EventListener infoErrorListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;
            RsError error = locationInfoTask.getError();
            // Consumed so the failure stops here and the panel's own error view and retry are
            // used.
            event.consume();
            showError();
            lastEvent = event;
            lastError = error;
        }
    };
    /**
     * Continues a suggestion choice once its info download ends, selecting the waiting item unless
     * the task was cancelled.
     */
    private EventListener infoFinishedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;
            hideProgress();
            locationInfoTask.onErrorSignal.remove(infoErrorListener);
            // A cancelled download, for example one replaced by a newer loadInfo call, ends here
            // without selecting anything.
            if (locationInfoTask.isCancelled()) {
                locationInfoTask = null;
                return;
            }
            locationInfoTask = null;
            // The id is normalized here, as onSuggestionSelected does for cached ids, before the
            // item is selected.
            pendingInfoItem.locationId = LocationUtil.normalizeId(pendingInfoItem.locationId);
            selectItem(pendingInfoItem);
        }
    };
    private EventListener closeFinishedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            onCloseAnimationFinish();
        }
    };
    /**
     * On failure the progress state is left, the error view shown and the task kept so
     * retryListener can run it again.
     */
    private EventListener suggestionsErrorListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;
            JsonDownloadTask task = suggestionsTask;
            hideProgress();

            RsError error = task.getError();
            event.consume();
            showError();
            lastError = error;
            lastEvent = event;
        }
    };
    /**
     * Turns the server's JSON array into suggestion rows, or shows a "nothing found" message for
     * an empty array.
     */
    private EventListener suggestionsFinishedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;
            JsonDownloadTask task = suggestionsTask;
            hideProgress();
            suggestionsTask.onErrorSignal.remove(suggestionsErrorListener);
            boolean success = task.getError() == null;
            logDebug("onSuggestionsLoadFinish: success=%b", success);
            // A failed task is not cleared, because recoverFromError needs suggestionsTask to be
            // set before it retries.
            if (!success) return;

            // Cleared before the cancel check, so a finished or cancelled task is never retried.
            suggestionsTask = null;
            if (task.isCancelled()) {
                return;
            }

            JSONArray jsonArray = task.getJsonArray();
            logDebug("onSuggestionsLoadFinish: size=%d", jsonArray.length());
            // An empty array shows the "nothing found" text for pendingQuery, which still holds
            // the searched text because only a text change clears it.
            if (jsonArray.length() == 0) {
                if (pendingQuery != null) {
                    String errorText = RsLocale.format("Nothing was found for \"{0}\"", new String[]{pendingQuery});
                    searchView.showMessage(errorText);
                }
                return;
            }

            // Every field read is required; getString throws for a missing key, and the catch
            // below ends the loop.
            List<LocationSearchView.Item> result = new ArrayList<>(jsonArray.length());
            int n;

            // a broken entry ends the list, the entries before it are still shown
            try {
                n = jsonArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                    String id = jsonObject.getString("geoname_id");
                    String title = jsonObject.getString("value");
                    String subtitle = JsonUtil.formatSubtitle(jsonObject);
                    String isoCountryCode = jsonObject.getString("name");
                    LocationSearchView.Item item = new LocationSearchView.Item();
                    item.index = i;
                    item.title = title;
                    item.subtitle = subtitle;
                    item.locationId = id;
                    item.name = isoCountryCode;
                    item.isRecent = false;
                    result.add(item);
                }
            } catch (JSONException jse) {
                Logger.error(jse);
            } catch (Exception jse) {
                if (LibConfig.debug) {
                    RuntimeException re = new RuntimeException("searchUrl=" + task.getUrl());
                    re.initCause(jse);
                    throw re;
                }
            }

            // Saved so the next search of 3 or more characters keeps these rows on screen instead
            // of the progress state.
            currentItems = result;
            showSuggestions(result);
        }
    };

    /**
     * Only the pending Home search flag survives recreation; everything else is rebuilt when the
     * panel is opened again.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("KEY_HOME_SEARCH_STARTED", homeSearchStarted);
    }

    /**
     * The Bundle must hold the value written by saveState; a missing key reads as false.
     */
    public void restoreState(Bundle state) {
        homeSearchStarted = state.getBoolean("KEY_HOME_SEARCH_STARTED");
        logDebug("onRestoreInstanceState: myIsHomeSearchStarted=%b", homeSearchStarted);
    }

    /**
     * Opens the system location settings; if no activity handles the intent, nothing happens.
     */
    private void openLocationSettings() {
        Intent intent;
        try {
            intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            host.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            return;
        }

    }

    /**
     * Flags are set before refreshRecents, because buildRecentItems reads geoLocationAllowed and
     * geoLocationDenied to draw the Home row.
     */
    private void enableGeoLocation() {
        locationManager.setGeoLocationEnabled(true);
        geoLocationDenied = false;
        geoLocationAllowed = true;
        refreshRecents();
        selectedHomeId = locationManager.getLastGeoLocationId();
        homeSelected = true;
    }

    /**
     * Stops the spinner on the Home row; the request itself is left to cancelGeoRequest, so
     * callers use both.
     */
    private void clearGeoRequestState() {
        Assert.checkThread();
        List<LocationSearchView.Item> items = searchView.getItems();
        LocationSearchView.Item item = items.isEmpty() || !items.get(0).isHome ? null : items.get(0);
        if (item == null) return;

        item.inProgress = false;
        searchView.updateItem(0);
    }

    /**
     * Detects Home once from the row's own button: with permission a single fix is requested,
     * without it the user picks Home by search.
     */
    private void detectHome(final LocationSearchView.Item item) {
        logDebug("onDetectHomePressed");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked even when no rationale is to be shown (before the first request); a permission
            // denied for good comes back refused at once.
            host.requestLocationPermission(new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    // A refused permission opens a manual Home search instead of leaving the row
                    // without a location.
                    if (!granted) {
                        openHomeSearch();
                        return;
                    }

                    requestGeoLocation(item);
                }
            });
            return;
        }

        // Before Android 6 no runtime permission exists, so only the system location switch is
        // checked.
        if (!locationManager.isAndroidGeoLocationEnabled()) {
            openLocationSettings();
            return;
        }
        requestGeoLocation(item);

    }

    /**
     * The search opens with empty text in Home mode; onLocationSearchResult uses homeSearchStarted
     * to tell this result from others.
     */
    private void openHomeSearch() {
        host.openLocationSearch("", true);
        homeSearchStarted = true;
    }

    /**
     * Marks row 0 busy and highlighted before starting, assuming it is the Home row; the result
     * arrives in geoRequestFinishedListener.
     */
    private void requestGeoLocation(LocationSearchView.Item item) {
        item.inProgress = true;
        item.isHighlighted = true;
        searchView.updateItem(0);
        GeoLocationMonitor mon = locationManager.getGeoLocationMonitor();
        geoLocationTask = new GeoLocationRequestTask(mon);
        geoLocationTask.onFinishSignal.add(geoRequestFinishedListener);
        // 10000 ms gives the fix ten seconds before the task ends without a location.
        geoLocationTask.timeoutMs = 10000;
        geoLocationTask.start();
    }

    /**
     * Rebuilds the list and animates the move, shifting by one because row 0 is the Home row: a
     * recent moved from 2 to 0 moves view row 3 to row 1.
     */
    private void handleRecentMoved(int from, int to) {
        logDebug("handleRecentMoved: %d -> %d", from, to);
        List<LocationSearchView.Item> list = this.buildRecentItems();
        this.searchView.replaceItems(list);
        // The moved row is redrawn first; when from equals to that redraw is all that is needed.
        this.searchView.updateItem(from + 1);
        if (from == to) return;
        this.searchView.moveItem(from + 1, to + 1);
    }

    /**
     * Retries the failed download on the retry button; suggestions are checked before the info
     * download.
     */
    private void recoverFromError() {
        searchView.setState(0);
        // lastEvent.target is the task that failed, so the retry re-runs that same task.
        if (suggestionsTask != null && lastEvent != null && lastError != null) {
            showProgress();
            lastEvent.target.retry(true, true);
            return;
        }

        // Both checks fail when the task was cancelled or replaced after the error, and then only
        // the state is reset.
        if (locationInfoTask != null && lastEvent != null && lastError != null) {
            showProgress();
            lastEvent.target.retry(true, true);
            return;
        }
    }

    /**
     * The geolocation spinner and request are stopped first, since the properties screen can
     * change Home itself.
     */
    private void onInfoPressed(LocationSearchView.Item item) {
        logDebug("onInfoPressed: %s", item);
        clearGeoRequestState();
        cancelGeoRequest();
        host.openLocationProperties(item.locationId, item.isHome);
    }

    /**
     * Picks a suggestion: a cached location is selected at once, and any other is downloaded
     * first.
     */
    private void onSuggestionSelected(LocationSearchView.Item item) {
        logDebug("onSuggestionSelected: %s", item);
        String locationId = item.locationId;
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // The Home row may have no locationId and no info, so it is selected as is.
        if (info == null && !item.isHome) {
            pendingInfoItem = item;
            loadInfo(locationId);
            return;
        }
        // The id is normalized before selection so the presenter gets the same form as after a
        // download.
        item.locationId = LocationUtil.normalizeId(locationId);
        selectItem(item);
    }

    private void selectItem(@Nullable LocationSearchView.Item item) {
        if (item == null) {
            selectLocationAndClose(null, false);
            return;
        }

        selectLocationAndClose(item.locationId, item.isHome);
    }

    /**
     * Ends the panel session: a null id closes at once and reports no choice, and any other id is
     * selected and reported with hasChanges.
     */
    private void selectLocationAndClose(@Nullable String id, boolean isHome) {
        logDebug("selectLocationAndClose: id=%s, home=%b", id, isHome);

        // A null id gives an immediate close with no animation, and the host still gets
        // hasChanges.
        if (id == null) {
            close(true);
            host.onLocationOrganizerFinish(null, isHome, hasChanges);
            return;
        }

        // In Home search mode any chosen location becomes Home, whatever the row said.
        if (isHomeSearch) {
            isHome = true;
        }
        // The animated close starts before the selection; close also clears selectedHomeId and
        // homeSelected, so a later dismiss selects nothing.
        close(false);
        host.getLocationPresenter().selectLocation(id, isHome);
        host.onLocationOrganizerFinish(id, isHome, hasChanges);
    }

    /**
     * Downloads info for a suggestion, replacing any download still running, and shows progress.
     */
    private void loadInfo(String locationId) {
        logDebug("loadInfo: %s", locationId);
        // A null id is an error: debug builds throw, and release builds report the stack and give
        // up.
        if (locationId == null) {
            String message = "locationId is null, unexpected";
            if (LibConfig.debug) {
                throw new RuntimeException(message);
            }
            Logger.report("LocationSearchController.loadInfo(), locationId=null", RsUtil.currentStackTrace());
            return;
        }

        // Only one info download runs at a time; the replaced task's finish sees isCancelled and
        // returns.
        if (locationInfoTask != null) {
            locationInfoTask.cancel();
            locationInfoTask = null;
        }
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        locationInfoTask = new LocationInfoDownloadTask(request, locationManager);
        locationInfoTask.userCanRetryAfterError = true;
        locationInfoTask.onErrorSignal.add(infoErrorListener);
        locationInfoTask.onFinishSignal.addOnce(infoFinishedListener);
        locationInfoTask.manual = true;
        locationInfoTask.start();

        // resetSearch sets state 0 and cancels suggestions, so showProgress must come after it for
        // progress to stay on screen.
        resetSearch();
        showProgress();
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Applies the result of the properties screen: the Home flags are updated and the list
     * rebuilt.
     */
    public void onLocationPropertiesResult(Intent data) {
        Assert.checkThread();
        String locationId = data.getStringExtra("extra_location_id");
        boolean locationChanged = data.getBooleanExtra("exta_location_changed", false);
        logDebug("onLocationPropertiesFinish: location=%s, homeChanged=%b", locationId, locationChanged);
        // When Home is the selected location and it changed, a dismiss selects Home again.
        if (locationChanged && isHomeSelected()) {
            homeSelected = true;
        }
        // Recomputed outside Home search mode so the Home row's highlight follows the new
        // geolocation setting.
        if (locationChanged && !isHomeSearch) {
            geoLocationDenied = !locationManager.isGeoLocationEnabled();
        }
        // Disabled geolocation clears the local allowance so the Home row shows its detect action
        // again.
        if (!locationManager.isGeoLocationEnabled()) {
            geoLocationAllowed = false;
        }
        refreshRecents();
    }

    private boolean isHomeSelected() {
        return Location.ID_HOME.equals(locationManager.getSelectedId());
    }

    /**
     * Handles the result of a search screen opened from this panel.
     */
    public void onLocationSearchResult(Intent data) {
        logDebug("onLocationSearchResult");
        Assert.checkThread();
        String locationId = data.getStringExtra("extraLocationId");
        // An empty or missing id means nothing was chosen, and the panel stays as it is.
        if (TextUtils.isEmpty(locationId)) return;
        logDebug("onLocationSearchResult: %s", locationId);
        // A result from the home search started by openHomeSearch sets Home and keeps the
        // panel open; any other result selects the location and closes.
        if (homeSearchStarted) {
            homeSearchStarted = false;
            homeSelected = true;
            selectedHomeId = locationId;
            locationManager.setHomeId(locationId, true);
            refreshRecents();
            return;
        }
        selectLocationAndClose(locationId, false);
    }

    /**
     * Reopens search with this id as the text, after stopping geolocation so it cannot change the
     * Home row meanwhile.
     */
    private void selectLocation(String locationId) {
        cancelGeoRequest();
        clearGeoRequestState();
        host.openLocationSearch(locationId, false);
    }

    /**
     * The flag has effect only for a change event raised during setText, because it is cleared
     * right after.
     */
    public void setSearchText(String searchText) {
        ignoreTextChange = true;
        this.searchView.setText(searchText);
        ignoreTextChange = false;
    }

    /**
     * Returns the list to its idle state: no suggestions kept, no requests running, no message and
     * no progress.
     */
    private void resetSearch() {
        currentItems = null;
        cancelPendingRequests();
        searchView.clearMessage();
        searchView.setState(0);
    }

    /**
     * Stops the suggestions download and the queued search; both fields are null afterwards, even
     * if they were null before.
     */
    private void cancelPendingRequests() {
        if (suggestionsTask != null) {
            // Finish listeners are removed before cancel, so a cancelled download never reaches
            // suggestionsFinishedListener.
            suggestionsTask.onFinishSignal.removeAll();
            suggestionsTask.cancel();
        }
        suggestionsTask = null;

        // The runnable may still be queued on the handler; the flag makes its run() a no-op.
        if (pendingSearch != null) {
            pendingSearch.cancelled = true;
        }
        pendingSearch = null;
    }

    /**
     * Starts the server search for the given text, cancelling any earlier one.
     */
    private void performSearch(String query) {
        logDebug("search: %s", query);
        cancelPendingRequests();

        // A null query means the search was cancelled and pendingQuery was cleared before the
        // runnable ran.
        if (query == null) return;

        String searchUrl = LocationSearchActivity.buildSearchUrl(YoServer.geti().locationServerUrl, query, RsLocale.toServerLang(RsLocale.getLang()), 30);
        RsUtil.assertNotNull(searchUrl, "searchUrl null");
        if (searchUrl == null) return;

        // Rows already shown stay visible during the next search; progress is shown only when
        // there are none.
        boolean hasCurrent = query.length() >= 3 && currentItems != null && !currentItems.isEmpty();
        if (!hasCurrent) {
            showProgress();
        }

        // Error and finish listeners are attached before start so neither result can be missed.
        suggestionsTask = new JsonDownloadTask(searchUrl);
        suggestionsTask.userCanRetryAfterError = true;
        suggestionsTask.onErrorSignal.add(suggestionsErrorListener);
        suggestionsTask.onFinishSignal.addOnce(suggestionsFinishedListener);
        suggestionsTask.start();
    }

    private void showProgress() {
        logDebug("showProgress");
        searchView.setState(1);
    }

    private void logDebug(String format, Object... args) {
        Logger.log("LocationSearchController", format, args);
    }

    private void refreshRecents() {
        List<LocationSearchView.Item> result = buildRecentItems();
        searchView.setItems(result, true);
    }

    /**
     * Keeps the recents whose title starts with the query, ignoring case; the Home row is matched
     * without its "Home: " prefix.
     */
    private void filterRecents(String query) {
        List<LocationSearchView.Item> recents = buildRecentItems();
        List<LocationSearchView.Item> result = new ArrayList<>();
        query = query.toLowerCase();
        int n = recents.size();
        for (int i = 0; i < n; i++) {
            LocationSearchView.Item item = recents.get(i);
            String title = item.title;
            // Example: "Home: Paris" is matched as "Paris", so the query "pa" keeps it.
            if (item.isHome) {
                title = title.replace(homePrefix(), "");
            }

            item.iconId = 0;
            item.isHighlighted = false;
            // Icons and highlight were cleared above on every row, matched or not.
            if (title.toLowerCase().startsWith(query)) {
                result.add(item);
            }
        }
        searchView.setItems(result, true);
    }

    private void clearSuggestions() {
        searchView.setItems(Collections.<LocationSearchView.Item>emptyList(), true);
    }

    private View findView(int viewId) {
        return host.getActivity().findViewById(viewId);
    }

    /**
     * Returns whether the panel was open; if so, it is dismissed with the current Home choice.
     */
    public boolean closeIfVisible() {
        if (isVisible) {
            selectLocationAndClose(selectedHomeId, homeSelected);
            return true;
        }
        return false;
    }

    /**
     * Shows the panel, creating the view on first use and starting the open animation; the panel
     * must not already be visible.
     */
    public void open(boolean isHomeSearch_) {
        Assert.checkThread();
        isHomeSearch = isHomeSearch_;
        hasChanges = false;
        logDebug("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, isVisible);
        ViewGroup container = (ViewGroup)findView(R.id.search_container);
        // The view is inflated only while the container is empty, so later opens reuse it.
        if (container.getChildCount() == 0) {
            LayoutInflater layoutInflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            searchView = (LocationSearchView)layoutInflater.inflate(R.layout.location_search_view, container, false);
            container.addView(searchView);
        }

        // During an animation the call returns after inflation; the open is not queued.
        if (isAnimating) return;
        Assert.isTrue(!isVisible, "illegal state");
        // Outside Home search mode the Home row is highlighted when geolocation is off.
        geoLocationDenied = !isHomeSearch && !locationManager.isGeoLocationEnabled();
        isVisible = true;
        isAnimating = true;

        // attachListeners must come before the animation is built, because it sets
        // searchContainer.
        attachListeners();

        refreshRecents();
        View recentsSection = searchView.findViewById(R.id.suggestions_section);
        // The container is animated while the suggestions section is passed to open.
        transitionHelper = new PanelAnimation(searchContainer);
        transitionHelper.onStartSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
            }
        });
        transitionHelper.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                onOpenAnimationFinish();
            }
        });
        transitionHelper.open(recentsSection);
        // Voice input is shown according to the option that close saved.
        voiceEnabled = LocationSearchOptions.isVoiceEnabled();
        searchView.open(true);
        if (voiceEnabled) searchView.showVoice();
    }

    private void onOpenAnimationFinish() {
        transitionHelper = null;
        isAnimating = false;
        // openSignal is dispatched when the open animation ends.
        openSignal.dispatch(null);
    }

    /**
     * Hides the panel, animated unless immediate; the panel must be visible and not animating.
     */
    public void close(boolean immediate) {
        // Voice visibility is saved before the guard, so it is stored even when the close itself
        // is skipped.
        voiceEnabled = searchView.isVoiceVisible();
        LocationSearchOptions.setVoiceEnabled(voiceEnabled);

        Assert.checkThread();
        logDebug("close: myIsAnimating=%b, myIsVisible=%b", isAnimating, isVisible);
        // A close during an animation is ignored and the panel keeps its state.
        if (isAnimating) return;
        Assert.isTrue(isVisible, "illegal state");
        isVisible = false;
        isAnimating = true;

        removeListeners();
        cancelGeoRequest();
        // Home choice and flags are reset so the next open starts clean.
        homeSearchStarted = false;
        geoLocationDenied = false;
        selectedHomeId = null;
        homeSelected  = false;
        // An immediate close runs the end step at once and skips the animation.
        if (immediate) {
            onCloseAnimationFinish();
            return;
        }
        transitionHelper = new PanelAnimation(searchContainer);
        transitionHelper.onFinishSignal.add(closeFinishedListener);
        transitionHelper.close();
    }

    /**
     * Undoes attachListeners; the view checks allow this to run from destroy before any view was
     * inflated.
     */
    private void removeListeners() {
        searchContainer.setOnTouchListener(null);
        if (searchView != null) {
            unbindSearchListeners();
        }
        locationManager.onRecentMoved.remove(recentMovedListener);
    }

    private void unbindSearchListeners() {
        searchView.onSelectCurrent.remove(selectCurrentListener);
        searchView.onTextChange.remove(textChangedListener);
        searchView.onCloseRequest.remove(closeRequestListener);
        searchView.onRetry.remove(retryListener);
        searchView.onItemSelect.remove(suggestionSelectedListener);
        searchView.onFavorite.remove(favoriteToggleListener);
        searchView.onClear.remove(clearListener);
        searchView.onInfo.remove(infoPressedListener);
        searchView.onDetectHome.remove(detectHomeListener);
        searchView.onRemoveRecent.remove(removeRecentListener);
        searchView.onSelectId.remove(selectIdListener);
    }

    /**
     * Finishes a close: hides the container, closes the view, cancels requests still pending, then
     * dispatches hideSignal.
     */
    private void onCloseAnimationFinish() {
        searchContainer.setVisibility(View.INVISIBLE);
        this.searchView.close();
        cancelPendingRequests();
        isAnimating = false;
        transitionHelper = null;
        hideSignal.dispatch(null);
    }

    /**
     * Wires the view's events to this controller, initializing the view once; removeListeners
     * undoes each subscription.
     */
    private void attachListeners() {
        searchContainer = findView(R.id.search_container);
        searchContainer.setOnTouchListener(touchListener);
        // The view is initialized only once and later opens reuse it.
        if (!searchView.isInitialized()) {
            searchView.initialize();
        }
        searchView.onSelectCurrent.add(selectCurrentListener);
        searchView.onTextChange.add(textChangedListener);
        searchView.onClear.add(clearListener);
        searchView.onInfo.add(infoPressedListener);
        searchView.onCloseRequest.add(closeRequestListener);
        boolean voiceVisible = host.isSpeechAvailable();
        searchView.onItemSelect.add(suggestionSelectedListener);
        searchView.onSelectId.add(selectIdListener);
        searchView.onRetry.add(retryListener);
        searchView.onFavorite.add(favoriteToggleListener);
        searchView.setVoiceEnabled(voiceVisible);
        searchView.onRemoveRecent.add(removeRecentListener);
        locationManager.onRecentMoved.add(recentMovedListener);
        searchView.onDetectHome.add(detectHomeListener);
    }

    /**
     * Builds the list rows: in Home search mode only the IP-based location, otherwise a Home row
     * and then the recents.
     */
    private List<LocationSearchView.Item> buildRecentItems() {
        // Home search mode shows one row for the IP location, or none when it is not known.
        if (isHomeSearch) {
            List<LocationSearchView.Item> result = new ArrayList<>();
            IpLocationInfo info = locationManager.getIpLocationInfo();
            if (info == null) return result;
            LocationInfo locationInfo = LocationInfoCollection.geti().get(info.getLocationId());
            LocationSearchView.Item item = new LocationSearchView.Item();
            item.index = 0;
            item.title = locationInfo.getName();
            item.locationId = locationInfo.getId();
            item.isRecent = false;
            result.add(item);
            return result;
        }
        // Recents are looked up in the shared info collection; ids without info are skipped.
        List<String> recentIds = locationManager.getRecentLocations();
        LocationInfoCollection locationInfos = LocationInfoCollection.geti();
        List<LocationSearchView.Item> result = new ArrayList<>(recentIds.size());
        LocationSearchView.Item detectHomeItem = new LocationSearchView.Item();
        detectHomeItem.iconId = R.drawable.ic_my_location_grey_24dp;
        detectHomeItem.hint = RsLocale.get("\"Home\" is opened on app launch");
        // The stored Home id is used unless geolocation is on and has a last fix, which then wins.
        String homeId = locationManager.resolveId(Location.ID_HOME);
        // Geolocation counts as on once the user allowed it here, even before the manager reports
        // it.
        boolean isGeoEnabled = locationManager.isGeoLocationEnabled() || geoLocationAllowed;
        if (isGeoEnabled) {
            String geoLocationId = locationManager.getLastGeoLocationId();
            if (geoLocationId != null) {
                homeId = geoLocationId;
            }
            detectHomeItem.iconId = R.drawable.ic_near_me_grey_24dp;
        }
        LocationInfo homeInfo = homeId == null ? null : LocationInfoCollection.geti().get(homeId);
        String homeTitle = homeInfo == null ? null : homePrefix() + homeInfo.formatTitle();
        // With no info for Home the row reads "Home ?" and has a null id, so choosing it closes
        // with no location.
        if (homeTitle == null) {
            homeTitle = RsLocale.get("Home") + " ?";
        }
        // The Home row has index -1, so recent indexes start at 0.
        detectHomeItem.index = -1;
        detectHomeItem.title = homeTitle;
        detectHomeItem.locationId = homeInfo == null ? null : homeInfo.getId();
        detectHomeItem.isRecent = true;
        detectHomeItem.isHome = true;
        // The detect action shows only while geolocation is off and was not allowed here.
        detectHomeItem.actionVisible = !isGeoEnabled;
        if (geoLocationAllowed) {
            detectHomeItem.actionVisible = false;
        }
        // A request still running while geolocation is off keeps the spinner when the list is
        // rebuilt.
        if (!isGeoEnabled && geoLocationTask != null) {
            detectHomeItem.inProgress = true;
        }
        if (!isGeoEnabled && geoLocationDenied) {
            detectHomeItem.isHighlighted = true;
        }
        result.add(detectHomeItem);
        // Indexes follow the recent id list, so a skipped id leaves a gap: recents [a, b, c] with
        // b unknown give Home(-1), a(0), c(2).
        int n = recentIds.size();
        for (int i = 0; i < n; i++) {
            String id = recentIds.get(i);
            LocationInfo info = locationInfos.get(id);
            if (info == null) {
                Logger.warn(String.format("collectRecents: info null for id %s", id));
                continue;
            }
            LocationSearchView.Item item = new LocationSearchView.Item();
            item.index = i;
            item.title = info.getName();
            item.locationId = info.getId();
            item.isRecent = true;
            boolean isFav = this.locationManager.isFavorite(id);
            item.iconId = favoriteIcon(isFav);
            item.isFavorite = isFav;
            item.actionVisible = true;
            item.isRemovable = true;
            result.add(item);
        }
        return result;
    }

    private String homePrefix() {
        return RsLocale.get("Home") + ": ";
    }

    /**
     * Leaves the progress state before the rows are set.
     */
    private void showSuggestions(List<LocationSearchView.Item> suggestions) {
        logDebug("showSuggestions: count %d", suggestions.size());
        searchView.setState(0);
        searchView.setItems(suggestions, true);
    }

    private void hideProgress() {
        logDebug("hideProgress");
        searchView.setState(0);
    }

    private void showError() {
        logDebug("showError");
        searchView.showError(RsLocale.get("Error"));
    }

    /**
     * The finish listener is removed before cancel, so a cancelled request never updates the Home
     * row.
     */
    private void cancelGeoRequest() {
        Assert.checkThread();
        // Safe to call with no request running; the field is null afterwards.
        if (geoLocationTask != null) {
            geoLocationTask.onFinishSignal.remove(geoRequestFinishedListener);
            geoLocationTask.cancel();
            geoLocationTask = null;
        }
    }

    public boolean isHomeSearch() {
        return isHomeSearch;
    }

    @DrawableRes
    private int favoriteIcon(boolean isFavorite) {
        return isFavorite ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }

    /**
     * A debounced search step; it reads pendingQuery when it runs, not when it was queued.
     */
    private class SearchRunnable implements Runnable {
        public boolean cancelled;

        @Override
        public void run() {
            // Set by a newer keystroke or by cancelPendingRequests; the runnable is never removed
            // from the handler.
            if (cancelled) return;
            performSearch(pendingQuery);
        }
    }
}
