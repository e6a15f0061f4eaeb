/*
 * Drives LocationSearchView. Text changes start a JSON suggestion download, and a pick starts a
 * location info download when the location is not yet known; the chosen id then goes back to the
 * caller. One field, task, holds whichever download is running. Each new search or pick cancels
 * it, so only the latest request can update the view, and retry restarts that same task. The
 * intent's query decides the first step: select at once, show recents, or fill the field and
 * search.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import yo.app.R;
import yo.host.Host;
import yo.lib.activity.FragmentHostActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The location search screen: the query of the intent (SearchManager.QUERY; a location id is
 * taken as it is) and what the user types from 3 letters on are searched at the "extraServerUrl"
 * in the "extraLanguage"; the recent locations show while the text is shorter when
 * "extra_show_recents". The location picked has its info downloaded when missing, and comes back
 * as "extraLocationId" with RESULT_OK ("initialHomeSearch" is handed back as it came).
 */
public class LocationSearchActivity extends FragmentHostActivity {
	private LocationSearchView searchView;
	/**
	 * The running search or info download, or null; search, select, retry and doDestroy all use
	 * it.
	 */
	private Task task;

	public LocationSearchActivity() {
		super(Host.getInstance().dispatcher);
	}

	/**
	 * The url of the search: serverUrl?q=QUERY&lang=LANG&limit=LIMIT.
	 */
	public static String buildSearchUrl(String serverUrl, String query, String lang, int limit) {
		// Without a server url there is nothing to build and null is returned. Uri encodes the
		// values: a server url U, query New York, lang en and limit 30 give
		// U?q=New%20York&lang=en&limit=30.
		if (serverUrl == null) return null;
		return Uri.parse(serverUrl).buildUpon()
				.appendQueryParameter("q", query)
				.appendQueryParameter("lang", lang)
				.appendQueryParameter("limit", Integer.toString(limit))
				.build().toString();
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(RsLocale.get("Location search"));
		setContentView(R.layout.location_search_view);
		searchView = (LocationSearchView) findViewById(R.id.location_search_view);
		searchView.initialize();
		searchView.onTextChange.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// The text is trimmed first, so a field holding only spaces counts as an empty
				// query.
				search(((LocationSearchView.TextChangeEvent) e).text.trim());
			}
		});
		searchView.onItemSelect.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				select(((LocationSearchView.SelectEvent) e).item.locationId);
			}
		});
		searchView.onSelectId.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				select(((LocationSearchView.SelectIdEvent) e).locationId);
			}
		});
		EventListener cancel = new EventListener() {
			@Override
			public void onEvent(Event e) {
				finish();
			}
		};
		searchView.onSelectCurrent.add(cancel);
		searchView.onCloseRequest.add(cancel);
		searchView.onRetry.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// Retry shows progress again and restarts the same task that failed.
				searchView.setState(1);
				task.retry(true, true);
			}
		});
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		if (query == null) query = "";
		// A query whose normalized form is gn: followed by digits selects that location at once,
		// without showing any results. An empty query runs search with an empty string. Any other
		// text is put into the field, and the field's change event starts the search.
		String id = LocationUtil.normalizeId(query.trim());
		if (id.matches("gn:\\d+")) {
			select(id);
		} else if (query.isEmpty()) {
			search("");
		} else {
			searchView.setText(query);
		}
	}

	@Override
	protected void doDestroy() {
		// A download still running is cancelled when the screen goes away.
		if (task != null) task.cancel();
	}

	private void search(String query) {
		// Each new text cancels the previous download, so an older answer cannot replace newer
		// results.
		if (task != null) task.cancel();
		task = null;
		searchView.clearMessage();
		searchView.setState(0);
		// Under three characters no request is made: "Pa" shows the recents (or an empty list),
		// while "Par" searches.
		if (query.length() < 3) {
			searchView.setItems(getIntent().getBooleanExtra("extra_show_recents", false) ? buildRecentItems() : new ArrayList<LocationSearchView.Item>(), true);
			return;
		}
		String lang = RsLocale.toServerLang(getIntent().getStringExtra("extraLanguage"));
		final String searchedQuery = query;
		// Asks for up to 30 suggestions in the server form of the requested language.
		final JsonDownloadTask suggestions = new JsonDownloadTask(buildSearchUrl(getIntent().getStringExtra("extraServerUrl"), query, lang, 30));
		suggestions.userCanRetryAfterError = true;
		suggestions.onErrorSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				searchView.showError(RsLocale.get("Error"));
			}
		});
		suggestions.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// A task that was cancelled but still finishes is ignored.
				if (suggestions.isCancelled()) return;
				searchView.setState(0);
				// searchedQuery keeps the text of this request for the nothing-found message.
				showSuggestions(suggestions.getJsonArray(), searchedQuery);
			}
		});
		task = suggestions;
		searchView.setState(1);
		suggestions.start();
	}

	private void showSuggestions(JSONArray array, String query) {
		List<LocationSearchView.Item> items = new ArrayList<>();
		// Each entry must have geoname_id, value and name. A missing key stops the loop and shows
		// the error, but the entries read before it are still listed.
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				LocationSearchView.Item item = new LocationSearchView.Item();
				item.index = i;
				item.locationId = json.getString("geoname_id");
				item.title = json.getString("value");
				item.name = json.getString("name");
				item.subtitle = JsonUtil.formatSubtitle(json);
				items.add(item);
			}
		} catch (JSONException e) {
			searchView.showError(RsLocale.get("Error"));
		}
		// An empty array shows the nothing-found message above an empty list.
		if (array.length() == 0) searchView.showMessage(RsLocale.format("Nothing was found for \"{0}\"", query));
		searchView.setItems(items, true);
	}

	private List<LocationSearchView.Item> buildRecentItems() {
		List<LocationSearchView.Item> items = new ArrayList<>();
		LocationManager manager = Host.getInstance().getModel().getLocationManager();
		for (String id : manager.getRecentLocations()) {
			// Recents with no info in the collection are skipped, and index counts only the rows
			// kept: recents a, b and c with b unknown give a at 0 and c at 1.
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) continue;
			LocationSearchView.Item item = new LocationSearchView.Item();
			item.index = items.size();
			item.locationId = id;
			item.title = info.getName();
			item.isRecent = true;
			items.add(item);
		}
		return items;
	}

	/**
	 * Downloads the info of the location when it is not known yet, then answers with its id.
	 */
	private void select(String locationId) {
		// Any running search stops, so its results cannot arrive while the pick is handled.
		if (task != null) task.cancel();
		final String id = LocationUtil.normalizeId(locationId);
		// A location whose info is already in the collection is answered at once, with no
		// download.
		if (LocationInfoCollection.geti().get(id) != null) {
			finishWithLocation(id);
			return;
		}
		final LocationInfoDownloadTask download = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), Host.getInstance().getModel().getLocationManager());
		download.userCanRetryAfterError = true;
		// An error shows the view's retry button, which restarts this same task.
		download.manual = true;
		download.onErrorSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				searchView.showError(RsLocale.get("Error"));
			}
		});
		download.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// Only a successful download closes the screen; otherwise it stays open.
				if (download.isSuccess()) finishWithLocation(id);
			}
		});
		task = download;
		searchView.setState(1);
		download.start();
	}

	private void finishWithLocation(String id) {
		Intent data = new Intent();
		data.putExtra("extraLocationId", id);
		// initialHomeSearch is copied from the request intent and is false when absent.
		data.putExtra("initialHomeSearch", getIntent().getBooleanExtra("initialHomeSearch", false));
		setResult(RESULT_OK, data);
		finish();
	}
}
