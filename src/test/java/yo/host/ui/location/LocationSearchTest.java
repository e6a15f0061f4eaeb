/*
 * Drives the location search panel end to end under Robolectric: each test starts the app through
 * App, opens the panel with the HUD's search button, then types, taps rows by title and checks the
 * listed rows, the server's request counts and the location the main screen settles on. The
 * private helpers all work on the one running App and wait with Loop.until instead of sleeping, so
 * a test goes start, openSearch, then type or tapRow, then stop. Screens the app starts for a
 * result (the home search, the permission request, the speech recognizer, location properties) are
 * answered by hand through the main activity's ShadowActivity. Where a second activity is built,
 * the main one is first paused and stopped and later restarted and resumed.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import rs.lib.display.DisplayObject;
import servers.weather.WeatherServer;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.test.App;
import yo.test.Loop;

/**
 * The qualifiers pin one phone-sized screen, so the panel lays out the same way on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocationSearchTest {


    /** Taps the HUD's search button and waits until the panel is up. */
    private static void openSearch(App app) {
        app.tap(app.controller.getView().screen.getTopPanel().getSearchButton());
        // The wait covers both the panel being shown and its list being filled, because rows()
        // reads the adapter, which can still be empty when the view first appears.
        Loop.until(() -> {
            View v = app.activity.findViewById(R.id.location_search_view);
            // The view is null until the panel has been inflated, so null is checked before
            // isShown.
            return v != null && v.isShown() && !rows(app).isEmpty();
        });
    }

    /** The titles of the rows the panel's list shows. */
    private static List<String> rows(App app) {
        // The panel must be open, since the list is looked up in the activity.
        ListView list = app.activity.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        // Each row is built fresh with getView(i, null, list) and no recycled view, so every
        // adapter item is read, laid out or not, and only its R.id.title text is kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps the shown row with this title (the list's own child view), or its view of this id. */
    private static void tapRow(App app, String title, int viewId) {
        ListView list = app.activity.findViewById(R.id.list);
        // Clicks must land on the children the ListView itself laid out, not on views made by
        // getView as in rows(), so this waits until there is one child per adapter item.
        Loop.until(() -> list.getChildCount() == list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                (viewId == 0 ? row : row.findViewById(viewId)).performClick();
                // Only the first row with a matching title is tapped; viewId 0 means the whole
                // row.
                return;
            }
        }
        // The message lists the rows actually shown, to tell a missing row from a misspelt title.
        throw new AssertionError("no row " + title + " in " + rows(app));
    }

    /** The location is shown on the main screen: selected, its weather loaded, its name on the HUD. */
    private static void assertShows(App app, String id) {
        // The same Location object is polled until its resolved id becomes the expected one, so
        // this relies on the model keeping one Location and changing what it points at.
        yo.lib.model.location.Location location = app.controller.getModel().getLocation();
        // All four must hold at once: the id, current weather, forecast, and the formatted title
        // among the HUD texts.
        Loop.until(() -> id.equals(location.getResolvedId()) && location.weather.current.have()
                && location.weather.forecast.have() && app.hudTexts().contains(location.getInfo().formatTitle()));
    }

    /** Types the text into the search field letter by letter, as a user does. */
    private static void type(App app, String text) {
        // Starting at 1 sets every prefix in turn, e.g. "Lond" sets "L", "Lo", "Lon", "Lond", so
        // the field's text listeners fire once per letter.
        for (int i = 1; i <= text.length(); i++) {
            ((EditText) app.activity.findViewById(R.id.search_text)).setText(text.substring(0, i));
        }
    }

    /** A first start on a device whose location fix is at Oxford: the home found is fixed. */
    private static App startAtOxford() throws Exception {
        // The fix is set before the start, so the first start finds Oxford's id as the fixed home;
        // later tests rely on the "Home: Oxford" row this gives.
        App.fix(51.75, -1.26);
        App app = App.start();
        assertEquals("gn:2640729", Host.getInstance().getModel().getLocationManager().getFixedHomeId());
        return app;
    }

    @Test
    public void typingFiltersTheRecentsThenAsksTheServer() throws Exception {
        App app = startAtOxford();
        openSearch(app);
        List<String> rows = rows(app);
        assertEquals("Home: Oxford", rows.get(0));
        // Seven rows: the home row plus the six recents listed in full in the favourites test.
        assertEquals(rows.toString(), 7, rows.size());
        type(app, "to");
        assertEquals(Arrays.asList("Tokyo"), rows(app));
        // The count is taken after "to", so the check below counts only requests caused by typing
        // "Lond".
        int searches = app.server.getRequestCount("/location/search");
        type(app, "Lond");
        Loop.until(() -> rows(app).equals(Arrays.asList("London")));
        // Four prefixes typed, exactly one more request to /location/search.
        assertEquals(searches + 1, app.server.getRequestCount("/location/search"));
        // The prefixes "L" through "Lonxx" are set; only the full text finds nothing.
        type(app, "Lonxx");
        TextView message = app.activity.findViewById(R.id.search_message);
        Loop.until(() -> message.isShown());
        assertEquals("Nothing was found for \"Lonxx\"", message.getText().toString());
        assertTrue(rows(app).isEmpty());
        // the field cleared: the recents come back, without the message
        ((EditText) app.activity.findViewById(R.id.search_text)).setText("");
        // Emptying the field restores the very list saved before typing, in the same order.
        assertEquals(rows, rows(app));
        assertFalse(message.isShown());
        app.stop();
    }

    @Test
    public void aFailedSearchShowsTheErrorAndRetryListsTheMatches() throws Exception {
        App app = startAtOxford();
        openSearch(app);
        // The port is saved before the server stops so a new WeatherServer can listen at the same
        // address the app keeps using.
        int port = java.net.URI.create(app.server.getUrl()).getPort();
        app.server.stop();
        type(app, "Lond");
        View error = app.activity.findViewById(R.id.error_section);
        Loop.until(error::isShown);
        assertTrue(rows(app).isEmpty());
        // The new server is up before Retry is clicked, so the retried search reaches it.
        WeatherServer back = new WeatherServer(port);
        app.activity.findViewById(R.id.retry_button).performClick();
        Loop.until(() -> rows(app).equals(Arrays.asList("London")));
        assertTrue(!error.isShown());
        app.stop();
        // The second server is stopped after the app.
        back.stop();
    }

    @Test
    public void choosingAMatchLoadsItsInfoClosesThePanelAndShowsIt() throws Exception {
        App app = startAtOxford();
        openSearch(app);
        // The info is absent before the search, so finding it afterwards shows that choosing the
        // match downloaded it.
        assertNull(LocationInfoCollection.geti().get("gn:9000001"));
        type(app, "westm");
        Loop.until(() -> rows(app).equals(Arrays.asList("Westminster")));
        tapRow(app, "Westminster", 0);
        assertShows(app, "gn:9000001");
        assertNotNull(LocationInfoCollection.geti().get("gn:9000001"));
        assertEquals("gn:9000001", Host.getInstance().getModel().getLocationManager().getSelectedId());
        // Choosing a match also closes the panel.
        Loop.until(() -> !app.activity.findViewById(R.id.search_container).isShown());
        app.stop();
    }

    @Test
    public void aMatchChosenAsTheAppClosesIsNotShownAfterwards() throws Exception {
        App app = startAtOxford();
        openSearch(app);
        type(app, "westm");
        Loop.until(() -> rows(app).equals(Arrays.asList("Westminster")));
        // These are static fields of WeatherServer, so they are set only around the tap and
        // slowPath is reset in the finally block, where a failure still reaches it.
        WeatherServer.slowPath = "/location";
        WeatherServer.slowDelay = 1000;
        try {
            tapRow(app, "Westminster", 0);
            // The app stops right after the tap, while the answer for /location is held back by
            // the slowDelay of 1000.
            app.stop();
            // 1500 ms is longer than the 1000 set as slowDelay.
            Thread.sleep(1500);
            Loop.until(() -> true);
        } finally {
            WeatherServer.slowPath = null;
        }
        // The info that arrived after the stop was not stored.
        assertNull(LocationInfoCollection.geti().get("gn:9000001"));
    }

    @Test
    public void starredRecentsMoveIntoTheFavouritesAndKeepTheirOrderAfterARestart() throws Exception {
        App app = startAtOxford();
        openSearch(app);
        // The home row always comes first; below it are the recents, none starred yet.
        assertEquals(Arrays.asList("Home: Oxford", "Prague", "New York", "Innsbruck", "Tokyo", "Los Angeles", "London"), rows(app));
        tapRow(app, "Tokyo", R.id.icon);
        // Starring Tokyo moves it up to just below the home row.
        assertEquals(Arrays.asList("Home: Oxford", "Tokyo", "Prague", "New York", "Innsbruck", "Los Angeles", "London"), rows(app));
        // Worked order: starring London gives Home, London, Tokyo, Prague, New York, Innsbruck,
        // Los Angeles (the newest star on top); unstarring Tokyo leaves it in place; removing New
        // York gives the expected list.
        tapRow(app, "London", R.id.icon);
        tapRow(app, "Tokyo", R.id.icon);
        tapRow(app, "New York", R.id.remove_button);
        List<String> expected = Arrays.asList("Home: Oxford", "London", "Tokyo", "Prague", "Innsbruck", "Los Angeles");
        assertEquals(expected, rows(app));
        // Back closes the panel before the restart.
        app.activity.findViewById(R.id.back_button).performClick();
        App second = app.restart();
        // The same order is listed after the restart.
        openSearch(second);
        assertEquals(expected, rows(second));
        yo.lib.model.location.LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // London's id stays a favourite and Tokyo's, unstarred, does not.
        assertTrue(lm.isFavorite("gn:2643743") && !lm.isFavorite("gn:1850147"));
        second.stop();
    }

    @Test
    public void homeSearchFixesTheHomeAndDetectAsksThePermissionThenFollowsTheFix() throws Exception {
        // the welcome was seen before, no home was found (no fix): the home search opens
        App app = App.start("{\"app\": {\"welcomeDone\": true, \"onboardingDone\": true}}");
        // With no fix there is no fixed home, so the app opens the home search itself.
        yo.lib.model.location.LocationManager lm = Host.getInstance().getModel().getLocationManager();
        assertNull(lm.getFixedHomeId());
        ShadowActivity main = shadowOf(app.activity);
        Loop.until(() -> main.peekNextStartedActivityForResult() != null);
        Intent request = main.getNextStartedActivityForResult().intent;
        assertEquals(LocationSearchActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("initialHomeSearch", false));
        // The main activity is paused and stopped as it would be under the search screen; it is
        // restarted once the result is delivered.
        app.activityController.pause().stop();
        // The search activity is built from the very intent the app started, so it sees the
        // initialHomeSearch extra.
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.search_text)).setText("Prag");
        ListView list = search.findViewById(R.id.list);
        // "Prag" leaves a single row, which is tapped.
        Loop.until(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        // The search screen's result code and intent are handed back to the main activity by hand.
        main.receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        app.activityController.restart().resume();
        assertShows(app, "gn:3067696");
        assertEquals("gn:3067696", lm.getFixedHomeId());
        // A home chosen by search is fixed, with geo location left off.
        assertTrue(!lm.isGeoLocationEnabled());

        // Detect on the Home row, the permission never asked before: it is asked; refused once,
        // it is asked again
        openSearch(app);
        assertEquals("Home: Prague", rows(app).get(0));
        // The permission is denied, so Detect on the home row has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapRow(app, "Home: Prague", R.id.action_button);
        Intent asked = main.getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // After one refusal the package manager reports that a rationale should be shown, and the
        // test checks that the permission is still asked.
        shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The refusal comes back in the same extras the system uses for a permission result.
        main.receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        tapRow(app, "Home: Prague", R.id.action_button);
        asked = main.getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(names));
        // Geo location stays off after the refusal.
        assertTrue(!lm.isGeoLocationEnabled());
        // granted, at a fix at Oxford: geo location is on and the home follows the fix
        App.fix(51.75, -1.26);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // Granting turns geo location on as soon as the result arrives.
        assertTrue(lm.isGeoLocationEnabled());
        // The home id now follows the fix at Oxford instead of the fixed Prague.
        Loop.until(() -> "gn:2640729".equals(lm.resolveHomeId()));
        app.activity.findViewById(R.id.back_button).performClick();
        assertShows(app, "gn:2640729");
        // The selection is the home marker, not a concrete id, so it follows wherever the home
        // resolves.
        assertEquals(yo.lib.model.location.Location.ID_HOME, lm.getSelectedId());
        app.stop();
    }

    @Test
    public void theHomeMarkAsksTheLocationPermissionNeverAskedBefore() throws Exception {
        App app = startAtOxford();
        // The permission starts out denied so that tapping the home icon has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openSearch(app);
        tapRow(app, "Home: Oxford", R.id.icon);
        Intent asked = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        app.stop();
    }

    @Test
    public void voiceSearchPutsTheRecognisedTextIntoTheField() throws Exception {
        // The package manager is told a recognizer handles ACTION_RECOGNIZE_SPEECH before the
        // panel opens.
        Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "speech.Recognizer";
        App app = startAtOxford();
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(recognize, recognizer);
        openSearch(app);
        app.activity.findViewById(R.id.voice_button).performClick();
        ShadowActivity main = shadowOf(app.activity);
        Intent request = main.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // Two results are heard; only the first goes into the field.
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("Tokyo", "Token"));
        main.receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Tokyo", ((EditText) app.activity.findViewById(R.id.search_text)).getText().toString());
        // Filling the field from speech runs the same search as typing, with one /location/search
        // request in all.
        Loop.until(() -> rows(app).equals(Arrays.asList("Tokyo")) && app.server.getRequestCount("/location/search") == 1);
        app.stop();
    }

    @Test
    public void savedLocationPropertiesRefreshTheMainScreen() throws Exception {
        App app = startAtOxford();
        openSearch(app);
        // The action button on the Tokyo row opens its properties for a result.
        tapRow(app, "Tokyo", R.id.action_button);
        ShadowActivity main = shadowOf(app.activity);
        Intent request = main.getNextStartedActivityForResult().intent;
        app.activityController.pause().stop();
        // The properties screen is built from the requested intent, with the main activity paused
        // and stopped meanwhile.
        ActivityController<LocationPropertiesActivity> properties = Robolectric.buildActivity(LocationPropertiesActivity.class, request).setup();
        LocationPropertiesActivity screen = properties.get();
        ((EditText) screen.findViewById(R.id.property_name)).setText("Tokio");
        screen.findViewById(R.id.property_home).performClick();
        screen.findViewById(R.id.property_landscape).performClick();
        Intent organizer = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
        // The organizer's answer is delivered by hand with a selectedLandscapeId extra.
        shadowOf(screen).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.seaside"));
        // Back saves the edits and finishes the screen, whose result then goes to the main
        // activity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        main.receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        app.activityController.restart().resume();
        yo.lib.model.location.LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // Marking a location as home on its properties fixes Tokyo's id as the home and leaves geo
        // location off.
        assertEquals("gn:1850147", lm.getFixedHomeId());
        assertTrue(!lm.isGeoLocationEnabled());
        // The new name shows on the home row.
        assertEquals("Home: Tokio", rows(app).get(0));
        app.activity.findViewById(R.id.back_button).performClick();
        assertShows(app, "gn:1850147");
        // The chosen landscape reaches the stage once the panel is closed.
        Loop.until(() -> "seaside".equals(app.controller.getView().screen.yoStage.getLandscape().info.getId()));
        app.stop();
    }
}
