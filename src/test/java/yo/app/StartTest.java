/*
 * Starts the app in Robolectric and checks what a start shows: the home found by IP on a first
 * start, the location kept from a previous run, and the reload a location switch brings.
 * assertShows waits until a location is fully on screen and then checks its landscape and
 * temperature.
 */
package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.test.App;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /** The shown location's landscape is on the stage, its weather loaded, its name and temperature on the HUD. */
    private static void assertShows(App app, String id) {
        Location location = app.controller.getModel().getLocation();
        Loop.until(() -> id.equals(location.getResolvedId()) && location.weather.current.have()
                && location.weather.forecast.have() && app.hudTexts().contains(location.getInfo().formatTitle()));
        Landscape landscape = app.controller.getView().screen.yoStage.getLandscape();
        // The stage's landscape must be the one stored for this location id, compared in
        // normalizeUrl's form.
        assertEquals(LandscapeInfo.normalizeUrl(Host.getInstance().getModel().getLandscapeId(id)), landscape.info.getId());
        assertTrue(landscape.getContentTask().isFinished());
        String temperature = WeatherUtil.formatTemperature(app.controller.getModel().getMomentModel().weather, false);
        // The regex needs an optional sign and then a digit, so "+12°" passes and a placeholder
        // with no digits fails.
        assertTrue(app.hudTexts() + " " + temperature, app.hudTexts().contains(temperature) && temperature.matches("[+-]?\\d+.*"));
    }

    @Test
    public void firstStartShowsTheHomeFoundByIp() throws Exception {
        App app = App.start();
        assertTrue(Host.getInstance().isLoaded());
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // A first start already holds six recent locations and Tokyo's info, before any location
        // was chosen.
        assertEquals(6, lm.getRecentLocations().size());
        assertNotNull(LocationInfoCollection.geti().get("gn:1850147"));
        assertEquals(Location.ID_HOME, lm.getSelectedId());
        assertEquals("gn:2640729", lm.getIpLocationInfo().getLocationId());
        // The selected id is the home alias, and resolveHomeId turns it into the id found by IP.
        assertEquals("gn:2640729", lm.resolveHomeId());
        assertTrue(app.controller.getView().screen.isVisible());
        assertShows(app, "gn:2640729");
        // At least two weather requests are made; the exact count is left open.
        assertTrue(app.server.getRequestCount("/weather") >= 2);
        app.stop();
    }

    @Test
    public void aLandscapeFileThatFailsToImportLeavesTheLocationsLandscape() throws Exception {
        // Empty preferences and a content URI to a missing .yla file. The failed import must leave
        // the home and its own landscape on screen.
        App app = App.start("{}", Uri.parse("content://yo.test.files/missing.yla"));
        assertShows(app, "gn:2640729");
        app.stop();
    }

    @Test
    public void secondStartSelectsTheLocationSelectedBefore() throws Exception {
        App first = App.start();
        first.controller.selectLocation("gn:3067696", false);
        Loop.until(() -> "gn:3067696".equals(Host.getInstance().getModel().getLocationManager().getSelectedId()));
        LocationManager before = Host.getInstance().getModel().getLocationManager();
        App second = first.restart();
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // restart builds a new LocationManager, so the selected id must come back from stored
        // state.
        assertNotSame(before, lm);
        assertEquals("gn:3067696", lm.getSelectedId());
        assertEquals("gn:2640729", lm.getIpLocationInfo().getLocationId());
        assertShows(second, "gn:3067696");
        second.stop();
    }

    @Test
    public void selectingALocationReloadsItsWeatherAndLandscape() throws Exception {
        App app = App.start();
        assertShows(app, "gn:2640729");
        int requests = app.server.getRequestCount("/weather");
        app.controller.selectLocation("gn:1850147", true);
        assertShows(app, "gn:1850147");
        // Selecting with true must send at least two more weather requests.
        assertTrue(app.server.getRequestCount("/weather") >= requests + 2);
        app.stop();
    }
}
