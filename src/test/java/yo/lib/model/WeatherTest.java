/*
 * Tests the weather side of the model against the server from StandIn.start: loading current and
 * forecast weather for a Location, the cache and its database, forecast parsing and interpolation,
 * the auto updater's timing, provider choice, unit formatting and MomentModel. The location helper
 * downloads the info with a fresh LocationManager, builds a Location on the main thread and
 * records it, so tearDown can dispose every Location a test made. tearDown also clears the
 * TimeUtils override date, because the updater test sets the clock by hand. Asynchronous work is
 * waited out with Loop.until, and the at helper moves the clock and idles the main looper together
 * so timers run at the new time.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsSystem;
import rs.lib.event.DataEvent;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitManager;
import servers.weather.WeatherServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;
import yo.test.Loop;
import yo.test.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private WeatherServer server;
    private final List<Location> locations = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.settle();
        // Later tests must see the real time again.
        TimeUtils.setOverrideDate(null);
        for (Location location : locations) location.dispose();
        server.stop();
    }

    private static void download(LocationManager lm, String id) {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), lm);
        task.start();
        Loop.until(task::isFinished);
    }

    private Location location(String id) {
        LocationManager lm = new LocationManager();
        download(lm, id);
        // The Location posts its work to the main thread, which Loop.until and the looper idling
        // drive.
        Location location = new Location(lm, RsSystem.getInstance().mainThread);
        location.setId(id);
        locations.add(location);
        return location;
    }

    @Test
    public void reloadSavesToRoomAndServesFromCache() {
        Location location = location("gn:2643743");
        location.weather.reload(false);
        Loop.until(() -> location.weather.current.have() && location.weather.forecast.have());
        StandIn.settle();
        // Two requests: one for current weather, one for the forecast.
        assertEquals(2, server.getRequestCount("/weather"));
        assertEquals("metar", location.weather.current.getLastResponseProviderId());
        assertFalse(location.weather.current.isExpired());

        // Within maxAge a second reload is served from the cache.
        assertTrue(location.weather.current.reload(false).isSuccess());
        assertEquals(2, server.getRequestCount("/weather"));

        // A fresh cache reads the saved entity back from the database.
        float t = location.weather.current.weather.temperature.getValue();
        // Emptying the in-memory data makes asyncRequestEntity read the entity back from the
        // database.
        WeatherManager.geti().getCache().getData().clear();
        WeatherCacheEntity[] found = new WeatherCacheEntity[1];
        // A one-element array lets the callback hand its result out of the lambda.
        WeatherManager.geti().getCache().asyncRequestEntity(new WeatherRequest("gn:2643743", "current"), e -> found[0] = e);
        Loop.until(() -> found[0] != null);
        assertEquals(t, found[0].getWeatherResponse().current.temperature.getValue(), 0);
        assertEquals("gn:2643743", found[0].getLocationId());
    }

    private static String iso(Date hour, int hours) {
        // The hours are multiplied as long, since 3600000L is long.
        return TimeUtils.formatIsoDateTime(new Date(hour.getTime() + hours * 3600000L));
    }

    @Test
    public void forecastPointsInterpolationDaysAndExpiry() throws Exception {
        Location location = location("gn:3067696");
        ForecastWeather forecast = location.weather.forecast;
        Date hour = TimeUtils.getNow();
        // Rounds down to the whole hour, e.g. 10:37:12 becomes 10:00:00, so the intervals below
        // start on hour marks.
        hour.setTime(hour.getTime() / 3600000L * 3600000L);
        // Three intervals start at −1, +1 and +3 hours with 10, 14 and 8 degrees; the update time
        // is 15 hours back and the data end 50 hours ahead.
        forecast.setDebugJson(new JSONObject("{forecast: {provider: {id: 'yrno'}, link: {url: 'page'},"
                + "updateTime: {value: '" + iso(hour, -15) + "'}, intervals: {finish: '" + iso(hour, 50) + "', interval: ["
                + "{start: '" + iso(hour, -1) + "', temperature: {value: '10'}},"
                + "{start: '" + iso(hour, 1) + "', temperature: {value: '14'}, sky: {precipitation: {amount: {value: '2'}}}},"
                + "{start: '" + iso(hour, 3) + "', temperature: {value: '8'}, finish: '" + iso(hour, 50) + "'}]}}}"));
        Loop.until(() -> forecast.have());
        assertEquals(3, forecast.forecastPoints.size());
        WeatherPoint second = forecast.forecastPoints.get(1);
        // 90 minutes past the hour falls in the interval that starts at +1 hour.
        assertSame(second, forecast.findForecastPointForGmt(new Date(hour.getTime() + 90 * 60000L)));
        // The hour lies midway between 10 at −1 h and 14 at +1 h: (10 + 14) / 2 = 12.
        assertEquals(12, forecast.findTemperatureForGmt(hour), 0.01);
        // +2 h lies midway between 14 at +1 h and 8 at +3 h: (14 + 8) / 2 = 11.
        assertEquals(11, forecast.findTemperatureForGmt(new Date(hour.getTime() + 2 * 3600000L)), 0.01);
        // A precipitation amount of 2 gives the intensity "regular".
        assertEquals("regular", second.getWeather().sky.precipitation.intensity);
        // Two hours back is before the first point, so no index is found.
        assertEquals(-1, forecast.findForecastPointIndexForGmt(new Date(hour.getTime() - 2 * 3600000L)));
        assertEquals("page", forecast.getUserPageUrl());
        // With the update time set 15 hours back, the forecast is expired.
        assertTrue(forecast.isExpired());
        // The data end 50 hours from now; a last day that ends by 15:00 does not count.
        int days = forecast.findForecastDayCount();
        // The count depends on the time of day the test runs, so either value is accepted.
        assertTrue("days=" + days, days == 2 || days == 3);

        // A forecast whose every interval is unknown leaves no points.
        forecast.setDebugJson(new JSONObject("{forecast: {provider: {id: 'yrno'}, link: {url: 'page'},"
                + "updateTime: {value: '" + iso(hour, -15) + "'}, intervals: {interval: [{start: '" + iso(hour, 1) + "', unknown: 'yes'}]}}}"));
        Loop.until(() -> !forecast.have());
    }

    @Test
    public void infoChangeWithTheLandscapeStillReachesTheWeather() {
        Location location = location("gn:2640729");
        List<LocationWeatherDelta> deltas = new ArrayList<>();
        location.weather.onChange.add(e -> deltas.add((LocationWeatherDelta) ((DataEvent) e).data));
        boolean[] infoChanged = new boolean[1];
        location.onChange.add(e -> infoChanged[0] = true);
        // The landscape and the name change together and are applied once.
        location.getInfo().setLandscapeId("landscape.photo");
        location.getInfo().setName("Home town");
        location.getInfo().apply();
        Loop.until(() -> infoChanged[0]);
        // Even then the weather gets a delta with all set.
        assertTrue(!deltas.isEmpty() && deltas.get(0).all);
    }

    private static void at(Date start, int seconds, int idleSeconds) {
        // Sets the clock to start plus the given seconds, then runs idleSeconds of the looper's
        // scheduled work, e.g. at(start, 664, 700) runs 700 s of timers with the clock at 664 s.
        TimeUtils.setOverrideDate(new Date(start.getTime() + seconds * 1000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(idleSeconds));
    }

    @Test
    public void updaterFollowsMaxAgeAndRetriesWhileTheServerIsDown() {
        Location location = location("gn:1850147");
        CurrentWeather current = location.weather.current;
        // Retries after a server error come 30 s after the first, then 60 s after the next.
        current.getAutoUpdater().setServerRetryIntervals(new int[]{30, 60});
        int[] errors = new int[1], finished = new int[1];
        // Every finished weather task is counted, and those with an error are counted apart.
        WeatherManager.geti().onWeatherTaskFinish.add(e -> {
            finished[0]++;
            if (((TaskEvent) e).getTask().getError() != null) errors[0]++;
        });
        Date start = TimeUtils.getNow();
        TimeUtils.setOverrideDate(start);
        current.setAutoUpdate(true);
        Loop.until(current::have);
        float temperature = current.weather.temperature.getValue();
        assertEquals(1, server.getRequestCount("/weather"));

        // The next update is due maxAge (600 s) + 65 s after the download.
        at(start, 664, 700);
        assertEquals(1, server.getRequestCount("/weather"));
        // 664 s is 1 s before the 600 + 65 = 665 s mark, 666 s is 1 s after it.
        at(start, 666, 2);
        // The app has taken the answer in (not only the server the request) before the server stops
        // and the clock moves on, however slow the machine.
        Loop.until(() -> finished[0] == 2);
        assertEquals(2, server.getRequestCount("/weather"));

        server.stop();
        // At 1400 s the next update, due near 666 + 665 = 1331 s, fails against the stopped
        // server.
        at(start, 1400, 700);
        Loop.until(() -> errors[0] == 1);
        // Retries follow the retry intervals: 30 s after the first error, then 60 s.
        at(start, 1429, 40);
        assertEquals(1, errors[0]);
        at(start, 1431, 2);
        Loop.until(() -> errors[0] == 2);
        // Likewise 1490 s is just before and 1492 s just after the second retry, 60 s after the
        // one at 1431 s.
        at(start, 1490, 70);
        assertEquals(2, errors[0]);
        at(start, 1492, 2);
        Loop.until(() -> errors[0] == 3);

        // A forced reload while the server is down fails with the connection error's class name as
        // its id.
        WeatherTask task = current.reload(true);
        Loop.until(task::isFinished);
        assertEquals("java.net.ConnectException", task.getError().getId());
        // The old data stay, with the error.
        assertEquals(temperature, current.weather.temperature.getValue(), 0);
        assertTrue(current.have());
        assertEquals("java.net.ConnectException", current.weather.error.getId());
    }

    @Test
    public void providerChoiceAndTextsInMetricAndImperialUnits() throws Exception {
        LocationManager lm = new LocationManager();
        download(lm, "gn:2643743");
        download(lm, "gn:5128581");
        WeatherManager wm = WeatherManager.geti();
        // A forecast provider is set for all locations.
        wm.setForecastProviderId("nws");
        // gn:2643743 still reports yrno from getProviderId, while the request for gn:5128581 uses
        // nws.
        assertEquals("yrno", lm.getProviderId("gn:2643743", "forecast"));
        assertEquals("nws", lm.createWeatherRequest("gn:5128581", "forecast").getProviderId());
        wm.setForecastProviderId(null);
        // With the setting cleared, each location resolves its own provider: nws for gn:5128581,
        // yrno for gn:2643743.
        assertEquals("nws", lm.resolveProviderId("gn:5128581", "forecast"));
        assertEquals("yrno", lm.resolveProviderId("gn:2643743", "forecast"));
        assertEquals("metar", lm.resolveDefaultProviderId("gn:5128581", "current"));
        assertEquals("met.no", WeatherManager.getForecastProviderName(null));

        Weather w = new Weather();
        w.reflectJson(new JSONObject("{temperature: {value: '21.6'}, humidity: {value: '0.456'},"
                + "wind: {speed: {value: '5'}, gusts: {value: '9'}, direction: {value: '15'}},"
                + "pressure: {value: '1000', sea: '1013'}, visibility: {value: '2500'}}"));
        w.apply();
        UnitManager.getInstance().select("metric");
        // 21.6 rounds to +22; the second form adds the unit.
        assertEquals("+22\u00B0", WeatherUtil.formatTemperature(w, false));
        assertEquals("+22\u00B0C", WeatherUtil.formatTemperature(w, true));
        // The speed 5 and gusts 9 give the range.
        assertEquals("5-9 m/s", WeatherUtil.formatWindSpeed(w));
        // 15 degrees gives N, 60 degrees NE.
        assertEquals("N", WeatherUtil.formatWindDirection(w));
        assertEquals("NE", WeatherUtil.formatWindDirection(60, true, false));
        // 0.456 shows as 46%.
        assertEquals("Humidity 46%", WeatherUtil.formatHumidity(w));
        // 2500 m shows as 2.5 km.
        assertEquals("Visibility 2.5 km", WeatherUtil.formatVisibility(w));
        // The sea-level value 1013 is shown, not the 1000 station value.
        assertEquals("1013 mbar", WeatherUtil.formatPressureValue(w));
        UnitManager.getInstance().select("us");
        // 21.6 °C × 9/5 + 32 = 70.88 °F, shown as 71.
        assertEquals("+71", WeatherUtil.formatTemperature(w, false));
        // 5 m/s ≈ 11.18 mph and 9 m/s ≈ 20.13 mph give 11-20.
        assertEquals("11-20 mph", WeatherUtil.formatWindSpeed(w));
        // 1013 mbar × 0.02953 ≈ 29.91 inHg.
        assertEquals("29.91 inHg", WeatherUtil.formatPressureValue(w));
        // UnitManager is shared, so metric is put back for the other tests.
        UnitManager.getInstance().select("metric");
    }

    @Test
    public void momentModelShowsTheWeatherAndDayOfItsMoment() {
        Location location = location("gn:3067696");
        location.weather.reload(false);
        Loop.until(() -> location.weather.current.have() && location.weather.forecast.have());
        MomentModel model = new MomentModel(location);
        // At first the moment is now, so the model shows the current weather.
        assertEquals(location.weather.current.weather.temperature.getValue(), model.weather.temperature.getValue(), 0);

        // Noon tomorrow in local time, shifted by 1, the Prague time zone checked in LocationTest.
        Date noon = TimeUtils.getNowShifted(1);
        noon.setTime(noon.getTime() + 24 * 3600000L);
        noon.setHours(12);
        model.moment.setLocalTime(noon);
        model.moment.apply();
        WeatherPoint point = location.weather.forecast.findForecastPointForGmt(model.moment.getGmt());
        // For another moment the model takes the weather of the forecast point that covers it.
        assertEquals(point.getWeather().temperature.getValue(), model.weather.temperature.getValue(), 0);
        assertFalse(model.isNight());

        // Prague on 21 June 2024: sunrise 3:51 and sunset 20:14 in its winter time zone.
        model.moment.setLocalDay(new Date(124, 5, 21));
        model.moment.apply();
        // Hours as fractions: 3:51 is 3 + 51/60 = 3.85 and 20:14 is 20 + 14/60 ≈ 20.23, with 0.15
        // h (9 minutes) allowed.
        assertEquals(3.85, model.day.getSunRiseSetTime().getRise(), 0.15);
        assertEquals(20.23, model.day.getSunRiseSetTime().getSet(), 0.15);
        // The model is disposed here, since tearDown only disposes the recorded Locations.
        model.dispose();
    }
}
