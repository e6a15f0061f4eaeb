/*
 * Drives RadarActivity under Robolectric against two local tile servers, an NWS-style one and a
 * Foreca-style one, and checks frame playback, tile caching, recovery from failed tiles, zoomed
 * tiles giving way to downloads, request cancellation and the refused-login path. setUp points
 * RadarConfig's NWS base url at the local server and empties the shared TileCacheImpl, while the
 * Foreca url reaches the activity only through the intent built in open(). Tests work out the
 * expected tiles from the live map projection, poll with Loop.until until the cache or the views
 * reach a state, and count each server's recorded requests to show what was fetched.
 */
package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.radar.ForecaTileServer;
import servers.radar.NwsTileServer;
import yo.app.R;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.RadarConfig;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.request.RequestFactory;
import yo.lib.radar.tile.request.RequestManager;
import yo.lib.radar.tile.repository.TileCacheImpl;
import yo.lib.radar.tile.repository.TileData;
import yo.lib.radar.tile.repository.TileDownloaderImpl;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    private NwsTileServer nws;
    private ForecaTileServer foreca;
    private ActivityController<RadarActivity> radar;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        nws = new NwsTileServer(0);
        foreca = new ForecaTileServer(0);
        RadarConfig.geti().setNwsBaseUrl(nws.url());
        // TileCacheImpl is reached through geti() and outlives a test, so without this tiles from
        // an earlier test would be found in the cache and the request counts asserted below would
        // come out lower.
        TileCacheImpl.geti().clearCacheAndCancelTimer();
    }

    @After
    public void tearDown() {
        // radar stays null in the test that never opens the activity, and another test destroys it
        // itself, so the lifecycle is only wound down when it is still live.
        if (radar != null && !radar.get().isDestroyed()) radar.pause().stop().destroy();
        nws.stop();
        foreca.stop();
    }

    /** Opens the radar with the extras MainFragment.openRadar() puts; the credentials arrive hidden (null). */
    private void open(String category, int api, double lat, double lng) {
        // The network and content-provider ids are put as explicit nulls; the String cast picks
        // the String overload of putExtra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
                .putExtra("extra_lat", lat).putExtra("extra_long", lng)
                .putExtra("extra_loc_cat", category).putExtra("extra_api", api)
                .putExtra("extra_base_url", foreca.url())
                .putExtra("extra_network_id", (String) null).putExtra("extra_content_provider_id", (String) null);
        // setup() runs the activity through create, start and resume, but the map arrives later
        // through the getMapAsync callback, so open() polls until it is set; every helper that
        // reads map.getProjection() needs it.
        radar = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        mapView().getMapAsync(m -> map = m);
        Loop.until(() -> map != null);
    }

    private MapView mapView() {
        // The MapView is the root view of the fragment held in fragment_container.
        return (MapView) radar.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private <T extends View> T view(int id) {
        return radar.get().findViewById(id);
    }

    /** The NWS frames end at the cache's init time: that is the current frame. */
    private static TimePeriod currentFrame() {
        return new TimePeriod(TileCacheImpl.geti().getInitTime());
    }

    private List<TileParams> visibleTiles(TimePeriod period) {
        // Zoom 6 is the zoom whose tiles the activity asks for on opening; the first test checks
        // that its request count equals this list's size.
        return visibleTiles(period, 6);
    }

    private List<TileParams> visibleTiles(TimePeriod period, int zoom) {
        // x runs west to east from the south-west tile and y from the north-east tile down to the
        // south-west one, since tile y grows southward; a south-west tile of (10,25) and a
        // north-east tile of (12,23) give x 10..12 by y 23..25, nine tiles.
        TileRect rect = TileUtils.getTileRect(map.getProjection().getVisibleRegion(), zoom);
        List<TileParams> tiles = new ArrayList<>();
        for (int x = rect.getSouthWestTile().getX(); x <= rect.getNorthEastTile().getX(); x++) {
            for (int y = rect.getNorthEastTile().getY(); y <= rect.getSouthWestTile().getY(); y++) {
                tiles.add(new TileParams(x, y, zoom, period));
            }
        }
        return tiles;
    }

    private boolean allCached(List<TileParams> tiles, int state) {
        for (TileParams tile : tiles) {
            TileData data = TileCacheImpl.geti().getTile(tile);
            // One missing tile or a tile in any other state fails the whole list, so a Loop.until
            // on this waits for every tile.
            if (data == null || data.tileState != state) return false;
        }
        return true;
    }

    /** Loaded and downloaded: a tile zoomed from another zoom's tile has no download time. */
    private boolean allDownloaded(List<TileParams> tiles) {
        for (TileParams tile : tiles) {
            TileData data = TileCacheImpl.geti().getTile(tile);
            if (data == null || data.tileState != TileData.STATE_LOADED || data.timestamp == 0) return false;
        }
        return true;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs what falls due in that span, without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void usRadarShowsTheLastHourAndPlaysItsFrames() {
        // The requests counted below reach the nws server, so category "usa" with api 0 draws its
        // tiles from the NWS source.
        open("usa", 0, 40, -100);
        TimePeriod current = currentFrame();
        List<TileParams> tiles = visibleTiles(current);
        View progress = view(R.id.radar_progress);
        // The seek bar and time label are read only after loading ends, which the progress view
        // turning GONE marks.
        Loop.until(() -> allCached(tiles, TileData.STATE_LOADED) && progress.getVisibility() == View.GONE);
        SeekBar frames = view(R.id.radar_frames);
        // Seven frames at progress 0..6, with the current frame last.
        assertEquals(6, frames.getMax());
        assertEquals(6, frames.getProgress());
        assertEquals(current.getFormattedTimeString(), ((TextView) view(R.id.radar_time)).getText().toString());
        // each visible tile of the current frame asked once; the map's second look came from the cache
        assertEquals(tiles.size(), nws.requests.size());
        for (String query : nws.requests) {
            // %2C is an encoded comma, so the time parameter is the current frame's start time
            // given twice.
            assertTrue(query, query.contains("time=" + current.getFromTime() + "%2C" + current.getFromTime()));
        }

        Button play = view(R.id.radar_play);
        play.performClick();
        Set<Integer> shown = new HashSet<>();
        // Set.add returns false on a repeat, so the loop only ends when a new frame makes seven
        // distinct ones; each frame then costs one request per visible tile, the current frame's
        // included, hence seven times the tile count.
        Loop.until(() -> shown.add(frames.getProgress()) && shown.size() == 7);
        assertEquals(7 * tiles.size(), nws.requests.size());

        // A second click stops playback: three seconds of looper time leave the frame where it
        // was.
        play.performClick();
        int stoppedAt = frames.getProgress();
        idle(3);
        assertEquals(stoppedAt, frames.getProgress());

        play.performClick();
        Loop.until(() -> frames.getProgress() != stoppedAt);
        // Zooming during playback must stop it, which shows as the button text going back to
        // "Play" and the frame then holding still.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 7));
        Loop.until(() -> play.getText().toString().equals("Play"));
        int zoomedAt = frames.getProgress();
        idle(3);
        assertEquals(zoomedAt, frames.getProgress());
    }

    @Test
    public void failedTileReloadsOnTapAndLeavingKeepsOnlyLoadedTiles() throws Exception {
        // While down is set every tile request fails, so all visible tiles end in STATE_ERROR.
        nws.down = true;
        open("usa", 0, 40, -100);
        List<TileParams> tiles = visibleTiles(currentFrame());
        Loop.until(() -> allCached(tiles, TileData.STATE_ERROR));

        nws.down = false;
        // a user taps once the error tiles show: the main looper has put them on the overlay
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = mapView();
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the map's centre 50 ms apart form one tap; with the server back up,
        // that single tap must bring every error tile to STATE_LOADED.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Loop.until(() -> allCached(tiles, TileData.STATE_LOADED));

        // The delay keeps downloads in flight, so the activity is destroyed while playback is
        // still fetching.
        nws.delay = 300;
        ((Button) view(R.id.radar_play)).performClick();
        // The failed and the reloaded tiles make up twice the tile count, so one more request
        // means playback has begun fetching another frame.
        Loop.until(() -> nws.requests.size() > 2 * tiles.size());
        radar.pause().stop().destroy();
        int asked = nws.requests.size();
        Thread.sleep(1000);
        idle(1);
        // After destroy, at most one more request may reach the server across a real second and a
        // looper second.
        assertTrue(nws.requests.size() <= asked + 1);
        // Leaving keeps only the current frame's loaded tiles; tiles fetched for other frames are
        // not left in the cache.
        assertEquals(tiles.size(), TileCacheImpl.geti().getSize());
        assertTrue(allCached(tiles, TileData.STATE_LOADED));
    }

    @Test
    public void zoomedTilesComeFromLoadedTilesAndGiveWayToDownloads() {
        nws.down = true;
        open("usa", 0, 40, -100);
        TimePeriod current = currentFrame();
        Loop.until(() -> allCached(visibleTiles(current), TileData.STATE_ERROR));
        nws.down = false;
        // above zoom 6 an error tile is not zoomed: each tile is downloaded
        LatLng target = map.getCameraPosition().target;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 7));
        // allDownloaded needs a nonzero timestamp, so this waits for real downloads and not for
        // tiles zoomed from another zoom.
        Loop.until(() -> allDownloaded(visibleTiles(current, 7)));

        // up to zoom 6 a tile zoomed from a loaded one shows until its download replaces it
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35, -80), 5));
        // Zoom 5 around a new centre has to end with every tile downloaded, whatever was shown
        // before.
        Loop.until(() -> allDownloaded(visibleTiles(current, 5)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35, -80), 6));
        // Back at zoom 6 the loop only ends once each visible tile carries its own download time.
        Loop.until(() -> allDownloaded(visibleTiles(current, 6)));
    }

    @Test
    public void capabilitiesReachEachCallerAndCancelledRequestsAreNotCounted() {
        // Gives the downloader the Foreca server's url and a user name and password; unlike the
        // activity tests, these are not null.
        RadarConfig.geti().setApiParams(foreca.url(), "user", "secret");
        RequestManager manager = new RequestManager();
        RequestFactory factory = new RequestFactory();
        // The downloader, factory and manager are wired by hand with no activity; the factory's
        // handler works on the main looper.
        factory.setHandler(new Handler(Looper.getMainLooper()));
        factory.setRequestManager(manager);
        TileDownloaderImpl downloader = new TileDownloaderImpl();
        downloader.setRequestManager(manager);
        downloader.setRequestFactory(factory);
        List<CapabilitiesData> caps = new ArrayList<>();
        // Two callers ask for capabilities; each must get a result, and both the same non-null
        // CapabilitiesData instance.
        downloader.loadCapabilities(caps::add);
        downloader.loadCapabilities(caps::add);
        Loop.until(() -> caps.size() == 2);
        assertNotNull(caps.get(0));
        assertSame(caps.get(0), caps.get(1));

        // The delay keeps the tile request pending, so it is still counted when the count is read.
        nws.delay = 300;
        WeatherServiceUtils.setCategory(WeatherServiceUtils.LocationCategory.UNITED_STATES);
        TimePeriodRequestParams params = new TimePeriodRequestParams(new TimePeriod(System.currentTimeMillis()), 6, RequestApi.NWS_RADAR);
        manager.loadRequest(factory.buildTileRequest(13, 24, params));
        assertEquals(1, manager.getRequestCount());
        manager.cancelAll();
        // cancelAll must drop the pending request from the count at once.
        assertEquals(0, manager.getRequestCount());
        downloader.dispose();
    }

    @Test
    public void foreignRadarWithoutCredentialsReportsTheRefusedLogin() {
        // Category "eu" with api 1 goes to the Foreca server with null credentials, and the server
        // refuses the login.
        open("eu", 1, 52.5, 13.4);
        TextView error = view(R.id.radar_error);
        Loop.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Error", error.getText().toString());
        // The token request must be the only request recorded; no tile is asked for after the
        // refusal.
        assertEquals(List.of("/authorize/token"), foreca.requests);
        assertEquals(View.GONE, view(R.id.radar_progress).getVisibility());

        // the radar's category builds its tile urls with the UTC time on a 24-hour clock
        String url = WeatherServiceUtils.buildUrlString(1, 1, 3, 1718975100000L, 1718975100000L);
        assertTrue(url, url.endsWith("&TIME=2024-06-21T13%3A05Z"));
    }
}
