/*
 * Drives the app under Robolectric through App.start and checks what the host does around the
 * screen: the ongoing notification's content and removal, the periodic weather jobs kept for the
 * notification and for widgets, the home following geolocation moves, the remote config lock, the
 * server clock offset and digest-driven reloads, and configuration changes. Every test reads
 * process-wide singletons (Host.getInstance, NotificationHelper.geti, WeatherManager.geti,
 * LocationInfoCollection.geti), so each starts the app before touching them. Static switches such
 * as FailingScheduler.failing, FeatureFlags.backgroundLocationDownload, the TimeUtils override
 * date and the remote config system property are set and then reset by the test that needs them.
 * Loop.until polls until a condition holds, because loading, posting and downloading finish
 * asynchronously.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import rs.lib.download2.InternetAccessLock;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.util.FeatureFlags;
import yo.app.R;
import yo.app.service.OngoingNotificationService;
import yo.host.job.DownloadGeoLocationInfoJobService;
import yo.host.job.DownloadLocationInfoJobService;
import yo.host.job.WeatherJobService;
import yo.host.model.options.NotificationPrefs;
import yo.host.model.options.Options;
import yo.host.notification.NotificationHelper;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.test.App;
import yo.widget.DayInfo;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostTest {

    /**
     * Reads back, through the NotificationManager shadow, whatever is posted under
     * NotificationHelper.NOTIFICATION_ID; the result is null once that notification is cancelled,
     * which the first test relies on after the service is destroyed.
     */
    private static Notification shownNotification() {
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    /**
     * The id must name a TextView inside root, or the cast throws; the CharSequence is turned into
     * a String so it can be compared with equals and matches.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ongoingNotificationShowsTheHomeWeatherAndGoesWhenTurnedOff() throws Exception {
        App app = App.start();
        Application context = RuntimeEnvironment.getApplication();
        // Starting the app only records the service intent in the application shadow; the service
        // has to be built from that intent before anything posts the notification.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, which runs onStartCommand once, as
        // one system start would.
        ServiceController<OngoingNotificationService> service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1);
        Location home = NotificationHelper.geti().getLocation();
        Weather weather = NotificationHelper.geti().getMomentModel().weather;
        // The wait also requires the shown temperature to equal the formatted moment temperature,
        // so every assertion below reads a notification built from the loaded weather, not an
        // earlier post.
        Loop.until(() -> home.weather.forecast.have() && weather.have && shownNotification() != null
                && text(shownNotification().contentView.apply(context, new FrameLayout(context)), R.id.temperature).equals(WeatherUtil.formatTemperature(weather, false, true)));
        Notification notification = shownNotification();
        // contentView is a RemoteViews; apply inflates it into real views under a throwaway
        // FrameLayout parent so they can be searched by id.
        View standard = notification.contentView.apply(context, new FrameLayout(context));
        // The top line must be "Wind ", then at least one character, then two spaces and the home
        // title; the actual text is the failure message.
        assertTrue(text(standard, R.id.top), text(standard, R.id.top).matches("Wind .+  " + home.getInfo().formatTitle()));
        assertEquals(WeatherUtil.formatFeelsLike(weather), text(standard, R.id.bottom));
        assertEquals(View.VISIBLE, standard.findViewById(R.id.weather_icon).getVisibility());
        assertEquals(View.GONE, standard.findViewById(R.id.configure).getVisibility());
        // the status bar icon shows the temperature in the user's unit: "t52" for +52°, "t_7" for -7°
        String degrees = text(standard, R.id.temperature).replaceAll("\\D", "");
        // The replaceAll keeps only digits, so "+52°" becomes "52" and the icon entry must match
        // "t_?52", which allows either t52 or t_52.
        assertTrue(context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()).matches("t_?" + degrees));

        View big = notification.bigContentView.apply(context, new FrameLayout(context));
        ViewGroup days = big.findViewById(R.id.day_cells);
        // More than two day cells are required, since the third child is tapped below.
        assertTrue(days.getChildCount() > 2);
        big.findViewById(R.id.configure).performClick();
        assertEquals(NotificationSettingsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // Tapping a later day's cell takes the moment off live time, which is what the wait
        // checks.
        days.getChildAt(2).findViewById(R.id.forecast_cell).performClick();
        Loop.until(() -> !NotificationHelper.geti().getMomentModel().moment.isLive());

        // the notification's change is a change of the download policy too
        int[] policyChanges = new int[1];
        Host.getInstance().getDownloadPolicy().changed.add(e -> policyChanges[0]++);
        NotificationPrefs.setEnabled(false);
        Options.getLoaded().apply();
        // Exactly one change is expected from disabling plus apply, so a second event on the same
        // apply would fail here.
        assertEquals(1, policyChanges[0]);
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(OngoingNotificationService.class.getName(), stopped.getComponent().getClassName());
        // Destroying the service runs its onDestroy; only after that is the notification expected
        // to be gone.
        service.destroy();
        assertNull(shownNotification());
        app.stop();
    }

    private static JobScheduler scheduler() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    /** The pending periodic weather jobs, as "locationId/requestId/clientItem". */
    private static Set<String> weatherJobs() {
        // A TreeSet sorts the keys, so a failed comparison prints them in a steady order.
        Set<String> jobs = new TreeSet<>();
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            // Jobs of other services, such as location info downloads, are left out of the set.
            if (!job.getService().getClassName().equals(WeatherJobService.class.getName())) continue;
            assertTrue(job.isPeriodic());
            // Each key joins three extras with slashes, such as "#home/current/notification"; a
            // missing extra shows as the text "null".
            jobs.add(job.getExtras().getString("locationId") + "/" + job.getExtras().getString("requestId") + "/" + job.getExtras().getString("clientItem"));
        }
        return jobs;
    }

    /**
     * Returns the first pending job of the given service whose extra under key equals value, or
     * null; calling equals on value keeps a job without that extra from throwing.
     */
    private static JobInfo pendingJob(Class<?> service, String key, String value) {
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName()) && value.equals(job.getExtras().getString(key))) return job;
        }
        return null;
    }

    /** The system runs the job: the service starts it and ends it, with no retry asked. */
    private static void runJob(Class<? extends JobService> cls, JobInfo job) {
        JobService service = Robolectric.buildService(cls).create().get();
        // Only the job id and extras are filled in; every other argument is null, zero or false.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        // onStartJob must return true, meaning the service carries the work on after returning,
        // and the loop then waits for it to call jobFinished.
        assertTrue(service.onStartJob(params));
        Loop.until(() -> shadowOf(service).getIsJobFinished());
        assertTrue(!shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void backgroundJobsFollowTheNotificationAndWidgetsAndDownload() throws Exception {
        App app = App.start();
        Application context = RuntimeEnvironment.getApplication();
        // The notification jobs exist only once the notification is shown, so the first set
        // comparison waits for it.
        Loop.until(() -> Host.getInstance().isOngoingNotificationShown());
        assertEquals(Set.of("#home/current/notification", "#home/forecast/notification"), weatherJobs());

        // a forecast widget is placed and set to Rome
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        DayInfo widgets = Host.getInstance().getModel().getWidgetItems();
        // Display settings for a new widget id appear asynchronously, so they are awaited before
        // being changed.
        Loop.until(() -> widgets.getDisplaySettings(widgetId) != null);
        widgets.getDisplaySettings(widgetId).locationId = "gn:3067696";
        // apply makes the jobs follow the widget's location: two jobs keyed by the widget's
        // location are added beside the notification's.
        widgets.apply();
        assertEquals(Set.of("#home/current/notification", "#home/forecast/notification", "gn:3067696/current/widget", "gn:3067696/forecast/widget"), weatherJobs());

        NotificationPrefs.setEnabled(false);
        Options.getLoaded().apply();
        // Turning the notification off removes only its two jobs; the widget's two stay.
        assertEquals(Set.of("gn:3067696/current/widget", "gn:3067696/forecast/widget"), weatherJobs());
        app.stop();

        // two hours on, the system runs the widget's current weather job
        TimeUtils.setOverrideDate(new Date(System.currentTimeMillis() + 2 * 3600000L));
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        WeatherRequest request = lm.createWeatherRequest("gn:3067696", "current");
        assertTrue(WeatherManager.geti().getCache().needUpdate("gn:3067696", "current", request.getProviderId()));
        int weatherRequests = app.server.getRequestCount("/weather");
        // With the notification's jobs removed, the widget's job is the only pending one whose
        // requestId is "current".
        runJob(WeatherJobService.class, pendingJob(WeatherJobService.class, "requestId", "current"));
        assertEquals(weatherRequests + 1, app.server.getRequestCount("/weather"));
        // One request on the weather path, and the cache no longer needing an update, show that
        // the job downloaded and stored the weather.
        assertTrue(!WeatherManager.geti().getCache().needUpdate("gn:3067696", "current", request.getProviderId()));

        // a location info job downloads the location's info afresh
        int locationRequests = app.server.getRequestCount("/location");
        // Asks the job manager to schedule a location info download for this id with a reason
        // string; the pending job is then found by its resolvedId extra.
        Host.getInstance().getJobManager().downloadLocationInfo("gn:3067696", "newDigestReceivedWithWeather");
        runJob(DownloadLocationInfoJobService.class, pendingJob(DownloadLocationInfoJobService.class, "resolvedId", "gn:3067696"));
        assertEquals(locationRequests + 1, app.server.getRequestCount("/location"));
        // The override date is cleared, so later code reads the real clock again.
        TimeUtils.setOverrideDate(null);
    }

    /** The system's scheduler, which fails to list its pending jobs while failing is set. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class FailingScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Read on each listing call; the test sets it only around a single apply.
         */
        static boolean failing;

        @Implementation
        @Override
        public List<JobInfo> getAllPendingJobs() {
            // While set, the listing throws instead of returning, so any scheduling step that
            // lists pending jobs first meets a failure.
            if (failing) throw new IllegalArgumentException("pending jobs unknown");
            return super.getAllPendingJobs();
        }
    }

    @Test
    @Config(shadows = FailingScheduler.class)
    public void jobsScheduledWhileTheSchedulerCannotListItsJobsEachKeepTheirOwn() throws Exception {
        App app = App.start();
        Loop.until(() -> Host.getInstance().isOngoingNotificationShown());
        int widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        DayInfo widgets = Host.getInstance().getModel().getWidgetItems();
        Loop.until(() -> widgets.getDisplaySettings(widgetId) != null);
        widgets.getDisplaySettings(widgetId).locationId = "gn:3067696";
        // The failure spans only the apply that adds the widget's jobs; it is switched off again
        // before weatherJobs lists them.
        FailingScheduler.failing = true;
        widgets.apply();
        FailingScheduler.failing = false;
        // All four jobs must still be pending, so scheduling the widget's two did not depend on
        // the failed listing and did not remove the notification's.
        assertEquals(Set.of("#home/current/notification", "#home/forecast/notification", "gn:3067696/current/widget", "gn:3067696/forecast/widget"), weatherJobs());
        app.stop();
    }

    @Test
    public void geoLocationHomeFollowsMovesOfMoreThan500m() throws Exception {
        // The position is set before the start, so the first launch resolves a geolocation home
        // from these coordinates.
        App.fix(50.09, 14.42);
        App app = App.start();
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        assertTrue(lm.isGeoLocationEnabled());
        assertEquals("gn:3067696", lm.getGeoLocationInfo().getLocationId());
        assertEquals("gn:3067696", lm.resolveHomeId());
        // the first start's downloads (weather, and the info again where the start discarded its
        // digest) are done
        boolean[] settled = new boolean[1];
        // The callback runs once the host reports its work finished; the flag is then awaited
        // together with the forecast and a non-empty digest.
        Host.getInstance().runWhenWorkFinished(() -> settled[0] = true);
        Loop.until(() -> settled[0] && app.controller.getModel().getLocation().weather.forecast.have()
                && !LocationInfoCollection.geti().get("gn:3067696").getServerInfo().getDigest().isEmpty());
        // Later steps compare location requests against this count taken after the first start
        // settled.
        int locationRequests = app.server.getRequestCount("/location");

        // 300 m on (and 20 minutes later): the stored place stays
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // 0.0027° of latitude is about 0.0027 × 111 km ≈ 300 m, under the 500 m in the test's
        // name, so no location request and the same home are expected.
        App.fix(50.0927, 14.42);
        Loop.until(() -> true);
        assertEquals(locationRequests, app.server.getRequestCount("/location"));
        assertEquals("gn:3067696", lm.resolveHomeId());

        // to London: the new place's info is downloaded and the home follows
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        App.fix(51.51, -0.13);
        // 51.51, -0.13 is far beyond 500 m, so the home id changes and exactly one more location
        // request is made.
        Loop.until(() -> "gn:2643743".equals(lm.resolveHomeId()));
        assertEquals(locationRequests + 1, app.server.getRequestCount("/location"));
        // The stored geolocation now holds the new latitude, within 1e-6.
        assertEquals(51.51, lm.getGeoLocationInfo().getLatitude(), 1e-6);

        // with the app in the background, a move downloads the new place's info too
        app.stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        App.fix(35.61, 139.58);
        Loop.until(() -> "gn:1850147".equals(lm.getGeoLocationInfo().getLocationId()));
    }

    @Test
    public void inTheBackgroundAJobDownloadsTheInfoOfAMoveWhereTheBuildSaysSo() throws Exception {
        // The flag is global, so the finally block sets it back even when an assertion fails.
        FeatureFlags.backgroundLocationDownload = true;
        try {
            App.fix(50.09, 14.42);
            App app = App.start();
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            assertEquals("gn:3067696", lm.getGeoLocationInfo().getLocationId());
            app.stop();
            int requests = app.server.getRequestCount("/location");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
            App.fix(51.51, -0.13);
            // The move is handled by a job with id 1 rather than a direct download, so no location
            // request is made until the job runs.
            Loop.until(() -> scheduler().getPendingJob(1) != null);
            JobInfo job = scheduler().getPendingJob(1);
            assertEquals(DownloadGeoLocationInfoJobService.class.getName(), job.getService().getClassName());
            assertEquals(requests, app.server.getRequestCount("/location"));
            runJob(DownloadGeoLocationInfoJobService.class, job);
            // Running the job updates both the geolocation info and the resolved home to the new
            // id.
            assertEquals("gn:2643743", lm.getGeoLocationInfo().getLocationId());
            assertEquals("gn:2643743", lm.resolveHomeId());
        } finally {
            FeatureFlags.backgroundLocationDownload = false;
        }
    }

    @Test
    public void remoteConfigValuesArriveWithItsFetchAndItsLockStopsDownloads() throws Exception {
        File config = File.createTempFile("remote-config", ".properties");
        // The config is a properties file, and the system property points the remote config at it
        // before the app starts.
        Files.writeString(config.toPath(), "discount_percent = 30\n");
        System.setProperty("firebase.remoteConfig.file", config.getPath());
        App app = App.start();
        RemoteConfigController rc = Host.getInstance().getImageCache();
        Loop.until(() -> rc.getLong("discount_percent") == 30);
        assertTrue(rc.isDiscountActive());
        assertTrue(!InternetAccessLock.isLocked());

        // The jobs must exist first, so the empty listing later shows that they were removed, not
        // that none were made.
        Loop.until(() -> !weatherJobs().isEmpty());

        // the hourly fetch brings the lock, and turns the jobs off where aggressive background download is allowed
        Files.writeString(config.toPath(), "internet_access_lock = true\naggressive_background_download_forbidden_since_android_api = 99\n"
                + "disable_job_controller_if_aggressive_background_download_allowed = true\n");
        // 61 minutes is past the hourly fetch named in the comment above, so the rewritten file is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        Loop.until(InternetAccessLock::isLocked);
        // The new file no longer holds discount_percent, so its value reads 0 after the fetch.
        assertEquals(0, rc.getLong("discount_percent"));
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
        int requests = app.server.getRequestCount("/weather");
        // reload(true) forces a request; under the lock the task ends with the error id
        // "internetAccessLocked" and the weather path gets no new request.
        WeatherTask task = app.controller.getModel().getLocation().weather.current.reload(true);
        Loop.until(task::isFinished);
        assertEquals("internetAccessLocked", task.getError().getId());
        assertEquals(requests, app.server.getRequestCount("/weather"));
        System.clearProperty("firebase.remoteConfig.file");
    }

    @Test
    public void serverTimeCorrectsTheClockAndANewDigestReloadsTheLocationInfo() throws Exception {
        App app = App.start();
        Location location = app.controller.getModel().getLocation();
        // The server's clock is set 2 hours ahead; after a forced reload the app's offset is 2 ×
        // 60 = 120 minutes.
        app.server.setClockOffset(Duration.ofHours(2));
        Loop.until(location.weather.current.reload(true)::isFinished);
        assertEquals(120, TimeUtils.getOffsetMinutes());
        app.server.setClockOffset(Duration.ZERO);
        // A zero offset on the next reload brings the app's offset back to 0, so the correction
        // follows each response.
        Loop.until(location.weather.current.reload(true)::isFinished);
        assertEquals(0, TimeUtils.getOffsetMinutes());

        // Prague's saved info is older than the server's
        app.stop();
        // Edits the saved options on disk while the app is stopped: every entry under
        // locations.location whose server id ends with 3067696 gets the digest "old".
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        JSONObject options = new JSONObject(Files.readString(file.toPath()));
        JSONArray locations = options.getJSONObject("locations").getJSONArray("location");
        boolean found = false;
        for (int i = 0; i < locations.length(); i++) {
            JSONObject server = locations.getJSONObject(i).getJSONObject("server");
            if (!server.getString("id").endsWith("3067696")) continue;
            found = true;
            server.put("e_digest", "old");
        }
        // found guards against the edit silently matching nothing if the saved layout changes.
        assertTrue(found);
        Files.writeString(file.toPath(), options.toString());
        App second = app.restart();
        assertEquals("old", LocationInfoCollection.geti().get("gn:3067696").getServerInfo().getDigest());
        int requests = app.server.getRequestCount("/location");
        second.controller.selectLocation("gn:3067696", true);
        // The reloaded digest must be 32 lowercase hex digits followed by "_1:00"; one location
        // request and a pending info job are expected besides.
        Loop.until(() -> LocationInfoCollection.geti().get("gn:3067696").getServerInfo().getDigest().matches("[0-9a-f]{32}_1:00"));
        assertEquals(requests + 1, app.server.getRequestCount("/location"));
        assertNotNull(pendingJob(DownloadLocationInfoJobService.class, "resolvedId", "gn:3067696"));
        second.stop();
    }

    @Test
    public void languageChangeReloadsTheLocaleAndRotationTellsTheListeners() throws Exception {
        App app = App.start();
        Host host = Host.getInstance();
        List<Boolean> portrait = new ArrayList<>();
        // The listener is given a Boolean that is true for portrait, so the list records each
        // reported orientation in turn.
        host.addOrientationListener(portrait::add);
        int[] reloads = new int[1];
        RsLocale.onChange.add(e -> reloads[0]++);

        // the system tells the application of a new configuration: German, landscape
        Configuration config = new Configuration(host.getResources().getConfiguration());
        config.setLocale(Locale.GERMANY);
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.onConfigurationChanged(config);
        // One landscape change gives one false, and the locale change gives exactly one RsLocale
        // reload.
        assertEquals(List.of(false), portrait);
        assertEquals(1, reloads[0]);
        // German is not among the app's languages: its texts stay English
        assertEquals("en", Locale.getDefault().getLanguage());
        // The written German.js holds only the English locale line, matching the default language
        // staying "en".
        assertEquals("var locale = \"en\";\n", Files.readString(new File(host.getFilesDir(), "lang/German.js").toPath()));

        // back to portrait, and only the country changes: no reload
        config = new Configuration(config);
        // GERMANY is de_DE and GERMAN is de: the language stays "de", so the reload count must
        // stay 1 while the orientation listener gets true.
        config.setLocale(Locale.GERMAN);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        host.onConfigurationChanged(config);
        assertEquals(List.of(false, true), portrait);
        assertEquals(1, reloads[0]);
        app.stop();
    }
}
