package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import standin.WeatherServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.test.Loop;
import yo.test.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.settle();
        server.stop();
    }

    private static LocationInfoDownloadTask download(LocationManager lm, String id) {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), lm);
        task.start();
        Loop.until(task::isFinished);
        return task;
    }

    @Test
    public void locationInfoDownloadAndIpHome() {
        LocationManager lm = new LocationManager();
        LocationInfoDownloadTask task = download(lm, "gn:3067696");
        LocationInfo info = LocationInfoCollection.geti().get("gn:3067696");
        assertSame(info, task.getInfo());
        assertEquals("Prague, Czechia", info.formatTitleWithSubtitle());
        assertEquals(1f, info.getTimeZone(), 0);
        assertEquals(50.09, info.getEarthPosition().getLatitude(), 1e-6);

        lm.startIpLocationDetectTask();
        assertTrue(lm.isIpLocationDetectTaskPending());
        Loop.until(() -> !lm.isIpLocationDetectTaskPending());
        assertEquals("gn:2640729", lm.getIpLocationInfo().getLocationId());
        assertEquals("gn:2640729", lm.resolveHomeId());
        assertTrue(LocationInfoCollection.geti().get("gn:2640729").isAutoDetected());

        // An unknown id finishes with the server's error and adds nothing.
        task = download(lm, "gn:424242");
        assertEquals("locationNotFound", task.getError().getId());
        assertNull(task.getInfo());
        assertNull(LocationInfoCollection.geti().get("gn:424242"));
    }

    @Test
    public void selectionHomeRecentsFavoritesAndJson() throws Exception {
        for (int i = 0; i < 32; i++) {
            LocationInfo info = new LocationInfo(null);
            info.readJson(new JSONObject("{server: {id: '" + (100 + i) + "', name: 'Place " + i + "'}}"));
            LocationInfoCollection.geti().put(info);
        }
        LocationManager lm = new LocationManager();
        List<Object> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                events.add(e instanceof DataEvent ? ((DataEvent) e).data : e);
            }
        };
        lm.onChange.add(listener);
        lm.onRecentMoved.add(listener);

        // Home falls back to the built-in id, then follows the fixed home.
        assertEquals("gn:2640729", lm.resolveHomeId());
        lm.setFixedHomeId("gn:100");
        assertEquals("gn:100", lm.resolveId(Location.ID_HOME));

        for (int i = 0; i < 32; i++) lm.selectLocation("" + (100 + i));
        assertEquals("gn:131", lm.getRecentLocation());
        assertEquals(LocationManager.MAX_RECENTS_SIZE, lm.getRecentLocations().size());
        assertFalse(lm.hasRecent("gn:101"));
        lm.apply();
        Loop.until(() -> !events.isEmpty());
        assertTrue(((LocationManagerDelta) events.get(0)).selection);

        lm.setFavoriteLocation("gn:120", true);
        LocationManager.RecentMoved moved = (LocationManager.RecentMoved) events.get(1);
        assertEquals(11, moved.from);
        assertEquals(0, moved.to);
        assertEquals("gn:120", lm.getRecentLocation());
        lm.selectLocation("gn:110");
        assertEquals("gn:110", lm.getRecentLocations().get(1));
        lm.removeRecent("gn:111");
        lm.setHomeId("gn:105", false);
        assertTrue(lm.hasRecent("gn:100"));

        JSONObject recents = new JSONObject();
        JSONObject favorites = new JSONObject();
        lm.writeRecentLocationsJson(recents);
        lm.writeFavoriteLocationsJson(favorites);
        LocationManager restored = new LocationManager();
        restored.readRecentLocationsJson(recents);
        restored.readFavoriteLocationsJson(favorites);
        assertEquals(lm.getRecentLocations(), restored.getRecentLocations());
        assertTrue(restored.isFavorite("gn:120"));
        assertFalse(restored.isFavorite("gn:110"));
        assertEquals("gn:105", restored.getFixedHomeId());
        assertEquals("gn:110", restored.getSelectedId());
    }
}
