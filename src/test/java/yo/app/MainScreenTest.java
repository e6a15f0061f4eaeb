/*
 * Drives the main screen in Robolectric and checks what the user sees and where each tap leads:
 * the top panel and its search, the time bar that moves the moment over the forecast, the pause
 * that sends the app back to now and home, landscape previews and failed loads, and every options
 * menu item with the screen it opens. App.start gives the activity, its controller and the request
 * counts the tests read. Weather, landscapes and layout arrive asynchronously on the main looper,
 * so most checks poll with Loop.until rather than assert at once. WeatherServer.forecastDelay and
 * TimeUtils' override date are static, so the tests that change them set them back before they
 * stop.
 */
package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import rs.lib.display.DisplayObject;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.ui.Button;
import rs.lib.ui.ProgressBar;
import rs.lib.time.TimeUtils;
import servers.weather.WeatherServer;
import yo.app.activity.MainActivity;
import yo.app.view.panel.LandscapePreviewPanel;
import yo.app.view.panel.TopPanel;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.wallpaper.Wallpaper;
import yo.lib.radar.RadarActivity;
import yo.test.App;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /** Taps the menu button, then the item: the popup menu's own click listener takes it. */
    private static ShadowActivity.IntentForResult tapMenu(App app, int id) {
        // Clears the queue of started activities first, so the value returned at the end can only
        // come from this tap.
        shadowOf(app.activity).clearNextStartedActivities();
        View button = app.activity.findViewById(R.id.menu_button);
        // Checked visible first, because performClick alone would also click a hidden button.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Robolectric keeps the latest PopupMenu that was shown. Calling its listener with the
        // item found by id stands for the user's tap on that item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        // Runs the work the item posted to the main looper, such as starting the next screen,
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }



    @Test
    public void topPanelShowsTheLocationAndItsButtonOpensTheSearch() throws Exception {
        App app = App.start();
        TopPanel top = app.controller.getView().screen.getTopPanel();
        String temperature = WeatherUtil.formatTemperature(app.controller.getModel().getMomentModel().weather, false);
        // The panel's texts must be exactly the home's name and then its temperature. Oxford is
        // the home that App.start lands on.
        Loop.until(() -> App.texts(top).equals(List.of("Oxford", temperature)));
        View search = app.activity.findViewById(R.id.search_container);
        // The search container holds no view until the first tap on the search button fills it.
        assertEquals(0, ((ViewGroup) search).getChildCount());
        app.tap(top.getSearchButton());
        // The child must be a LocationSearchView and also shown; isShown checks the visibility of
        // every parent too.
        Loop.until(() -> search.getVisibility() == View.VISIBLE && ((ViewGroup) search).getChildAt(0) instanceof LocationSearchView
                && ((ViewGroup) search).getChildAt(0).isShown());
        app.stop();
    }

    /** The first object of this name in a display tree, depth first. */
    private static DisplayObject find(DisplayObject o, String name) {
        return App.find(o, d -> name.equals(d.name));
    }

    /** The button with this text. */
    private static DisplayObject button(DisplayObject o, String text) {
        // Compares the title with equals, so the match is exact and case-sensitive.
        return App.find(o, d -> d instanceof Button && text.equals(((Button) d).getTitle().getText()));
    }

    /** The top panel shows the moment's temperature, as the location's forecast or observation gives it. */
    private static void assertTemperatureFollows(App app, Weather source) {
        String temperature = WeatherUtil.formatTemperature(source, false);
        // Uses contains, not equals, because the panel also holds the location's name.
        Loop.until(() -> App.texts(app.controller.getView().screen.getTopPanel()).contains(temperature));
    }

    @Test
    public void timeBarPicksADayAndHourAndLiveComesBackToNow() throws Exception {
        // the device's fix is found at once and the forecast comes late: after the screen's last layout
        WeatherServer.forecastDelay = 2000;
        // The fix is set before App.start so that the app finds it while it starts.
        App.fix(51.75, -1.26);
        App app = App.start();
        MomentModel model = app.controller.getModel().getMomentModel();
        Moment moment = model.moment;
        ForecastWeather forecast = model.location.weather.forecast;
        DisplayObject screen = app.controller.getView().screen;
        // day1 is the next day's button, as the date check after the tap shows.
        Loop.until(() -> find(screen, "day1") != null && find(screen, "day1").isVisible());
        DisplayObject panel = find(screen, "forecastPanel");
        // The delay is static. It is cleared once the late forecast has filled the day buttons, so
        // later loads are not held back.
        WeatherServer.forecastDelay = 0;
        // the time bar goes below the forecast's day buttons
        assertEquals(panel.getY() + panel.getHeight(), find(screen, "timeBar").getY(), 0);
        DisplayObject live = find(screen, "yo-live-button");
        // Live is hidden while the moment follows now.
        assertFalse(live.isVisible());

        app.tap(find(screen, "day1"));
        // Adds one day with setDate. Date rolls an overflowing day over, so the last day of a
        // month becomes the first of the next.
        Date tomorrow = forecast.createTodayDate();
        tomorrow.setDate(tomorrow.getDate() + 1);
        assertFalse(moment.isLive());
        // A daysBetween of 0 means the moment now lies on that calendar day.
        assertEquals(0, TimeUtils.daysBetween(moment.getLocalTime(), tomorrow));

        // the time bar's hour: the sky's sun and the temperature follow the forecast
        DisplayObject bar = find(screen, "timeBar");
        YoStageModel stage = app.controller.getModel().getStageModel();
        double[] elevations = new double[2];
        String[] temperatures = new String[2];
        for (int i = 0; i < 2; i++) {
            int hour = i == 0 ? 2 : 13;
            // Taps at a fraction of the day. For hour 2 it is (2*60+30)/(24*60) = 150/1440 ≈
            // 0.104, and for hour 13 it is 810/1440 = 0.5625. The added half hour aims at the
            // middle of the hour, away from its edges.
            app.tap(bar, (hour * 60 + 30) / (24 * 60f));
            Loop.until(() -> moment.getLocalTime().getHours() == hour);
            assertEquals(0, TimeUtils.daysBetween(moment.getLocalTime(), tomorrow));
            // The shown temperature must be the forecast's entry for the moment's GMT time, not
            // the current observation.
            assertTemperatureFollows(app, forecast.findWeatherForGmt(moment.getGmt()));
            // Read after the wait, so the stage's light already follows the new hour.
            elevations[i] = stage.light.sunElevation;
            temperatures[i] = WeatherUtil.formatTemperature(model.weather, false);
        }
        // A negative elevation puts the sun below the horizon. So at 02:30 the sun must be down
        // and at 13:30 up; the message prints both values if not.
        assertTrue(elevations[0] + " " + elevations[1], elevations[0] < 0 && elevations[1] > 0);
        // The two hours' temperatures must differ, or the check above could not tell which
        // forecast entry was shown.
        assertNotEquals(temperatures[0], temperatures[1]);

        // Live appears once the moment has been moved away from now.
        Loop.until(live::isVisible);
        app.tap(live);
        assertTrue(moment.isLive());
        // Back at live, the temperature comes from the current observation again.
        assertTemperatureFollows(app, model.location.weather.current.weather);
        Loop.until(() -> !live.isVisible());
        app.stop();
    }

    @Test
    public void pausedAppStopsItsStageThenGoesIdleAndBackHome() throws Exception {
        App app = App.start();
        // The host's LocationManager holds the selected id, which the pause is expected to move
        // back to home.
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        Moment moment = app.controller.getModel().getMomentModel().moment;
        DisplayObject screen = app.controller.getView().screen;
        // Selects Tokyo. The wait needs the id resolved, the forecast in, the name on the HUD and
        // the day buttons laid out before the time bar is read.
        app.controller.selectLocation("gn:1850147", false);
        Location location = app.controller.getModel().getLocation();
        Loop.until(() -> "gn:1850147".equals(location.getResolvedId()) && location.weather.forecast.have()
                && app.hudTexts().contains("Tokyo") && find(screen, "day1") != null);
        // the time bar tells Tokyo's time
        Loop.until(() -> App.texts(find(screen, "timeBar")).equals(List.of(String.format("%02d:%02d",
                moment.getLocalTime().getHours(), moment.getLocalTime().getMinutes()))));
        // Leaves live here, so a later return to now can only be the idle tick's work.
        app.tap(find(screen, "day1"));
        assertFalse(moment.isLive());

        // The stage's ticker drives its animation and must pause along with the activity.
        Ticker ticker = app.controller.getView().stageController.stage.ticker;
        // pause().stop() sends the activity to the background.
        app.activityController.pause().stop();
        Loop.until(() -> ticker.isPaused() && app.controller.getController().isPaused());
        // a minute away: the idle tick brings the moment back to now, the reset timer the home
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // At 50 seconds, still under a minute, neither the idle tick nor the reset timer has
        // fired.
        assertFalse(moment.isLive());
        assertEquals("gn:1850147", lm.getSelectedId());
        // 11 more seconds makes 61 in all, past the minute, so both fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The selection goes back to the Location.ID_HOME alias, and the shown location resolves
        // again to Oxford's id.
        Loop.until(() -> moment.isLive() && Location.ID_HOME.equals(lm.getSelectedId())
                && "gn:2640729".equals(app.controller.getModel().getLocation().getResolvedId()));

        // restart().resume() brings the activity back, which must restart both the ticker and the
        // controller.
        app.activityController.restart().resume();
        Loop.until(() -> !ticker.isPaused() && !app.controller.getController().isPaused());
        // while the app is started, the shown weather is asked for again once its max-age is over
        int asked = app.server.getRequestCount("/weather");
        // Moves TimeUtils' clock and the main looper by the same 700 000 ms, which is 700 s.
        // Looper timers and times read from TimeUtils then agree that the weather has aged.
        TimeUtils.setOverrideDate(new Date(TimeUtils.getNow().getTime() + 700_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(700));
        Loop.until(() -> app.server.getRequestCount("/weather") > asked);
        // The override is static and would skew later tests, so it is cleared before stop.
        TimeUtils.setOverrideDate(null);
        app.stop();
    }

    /** The app opened again with a landscape to show, as a link or another app does: paused, new intent, resumed. */
    private static void open(App app, String landscapeId) {
        // Mirrors an activity brought back with a new intent: pause, then the new intent, then
        // resume and postResume.
        app.activityController.pause().newIntent(new Intent(app.activity, MainActivity.class).putExtra("landscapeId", landscapeId))
                .resume().postResume();
    }

    /** The stage previews the landscape that the app was opened with. */
    private static DisplayObject preview(App app, String landscapeId) {
        open(app, landscapeId);
        yo.app.view.panel.StageView screen = app.controller.getView().screen;
        // Compared in normalizeUrl's form, which is the form the stage's landscape ids are in. The
        // content must also have finished loading.
        Loop.until(() -> LandscapeInfo.normalizeUrl(landscapeId).equals(screen.yoStage.getLandscape().info.getId())
                && screen.yoStage.getLandscape().getContentTask().isFinished());
        // Found after the load. The caller keeps using the panel from its first preview, so the
        // screen must keep one preview panel object across previews.
        DisplayObject panel = App.find(screen, d -> d instanceof LandscapePreviewPanel);
        Loop.until(panel::isVisible);
        return panel;
    }

    @Test
    public void previewPanelKeepsOrDropsThePreviewedLandscape() throws Exception {
        App app = App.start();
        YoStage stage = app.controller.getView().screen.yoStage;
        // The home's landscape must have loaded before its id is read as the starting point.
        Loop.until(() -> stage.getLandscape().getContentTask().isFinished());
        String home = stage.getLandscape().info.getId();
        // Landscapes are kept per location, and this id is the key passed to getLandscapeId.
        String locationId = app.controller.getModel().getLocation().getId();

        DisplayObject panel = preview(app, "com.yowindow.seaside");
        // Select keeps the previewed landscape for this location and hides the panel.
        app.tap(button(panel, "Select"));
        Loop.until(() -> !panel.isVisible() && LandscapeInfo.normalizeUrl("com.yowindow.seaside")
                .equals(LandscapeInfo.normalizeUrl(Host.getInstance().getModel().getLandscapeId(locationId))));
        assertEquals(LandscapeInfo.normalizeUrl("com.yowindow.seaside"), stage.getLandscape().info.getId());
        // the landscape already kept: Select ends its preview too
        preview(app, "com.yowindow.seaside");
        app.tap(button(panel, "Select"));
        Loop.until(() -> !panel.isVisible());

        preview(app, "com.yowindow.town");
        // Cancel drops the previewed town and brings back the kept seaside, not the home's first
        // landscape.
        app.tap(button(panel, "Cancel"));
        Loop.until(() -> !panel.isVisible() && LandscapeInfo.normalizeUrl("com.yowindow.seaside").equals(stage.getLandscape().info.getId()));
        assertEquals(LandscapeInfo.normalizeUrl("com.yowindow.seaside"),
                LandscapeInfo.normalizeUrl(Host.getInstance().getModel().getLandscapeId(locationId)));
        assertNotEquals(home, stage.getLandscape().info.getId());
        app.stop();
    }

    /** A photo landscape folder on the device with its manifest only; photo() adds its photo and mask. */
    private static File photoLandscape(String name) throws Exception {
        File dir = Files.createTempDirectory("landscape").toFile();
        // Only the name is written. The failed load's message later begins with it.
        Files.writeString(new File(dir, "manifest.json").toPath(), "{\"name\": \"" + name + "\"}");
        return dir;
    }

    private static void photo(File dir) throws Exception {
        // Both files are blank 40x20 images, and their content is never checked.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", new File(dir, "photo.jpg"));
        // The mask is ARGB and written as PNG, which keeps alpha. The photo is RGB because
        // ImageIO's JPEG writer takes no alpha channel.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "mask.png"));
    }

    private static void setOnline(boolean online) {
        // Sets the active network that ConnectivityManager reports through Robolectric's shadow.
        // Nothing is broadcast, so callers that want the app to notice send CONNECTIVITY_ACTION
        // themselves.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Wi-Fi, subtype 0 and available. The detailed state and the state are both connected or
        // both disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void landscapePanelOffersRetryAfterAFailedLoad() throws Exception {
        App app = App.start();
        YoStage stage = app.controller.getView().screen.yoStage;
        // The first landscape must finish before the listener is added, so only the loads this
        // test starts are recorded.
        Loop.until(() -> stage.getLandscape().getContentTask().isFinished());
        DisplayObject panel = find(app.controller.getView().screen, "landscapePanel");
        setOnline(false);

        // a landscape that comes on the stage shows the progress of its load
        DisplayObject progress = App.find(panel, d -> d instanceof ProgressBar);
        List<Boolean> loading = new ArrayList<>();
        // Adds one entry per landscape change: true when the panel and its progress bar were both
        // visible at that moment.
        stage.onLandscapeChange.add(e -> loading.add(panel.isVisible() && progress.isVisible()));

        // its photo is not there yet: the load fails; once it is, Retry loads it
        File first = photoLandscape("First");
        open(app, "file://" + first);
        Loop.until(() -> panel.isVisible() && button(panel, "Retry").isVisible());
        // Exactly one change was seen, and the progress bar was showing when it came.
        assertEquals(List.of(true), loading);
        assertFalse(progress.isVisible());
        // If the prefix is missing, the message prints every text of the panel.
        assertTrue(App.texts(panel).toString(), App.texts(panel).get(0).startsWith("Landscape \"First\""));
        photo(first);
        app.tap(button(panel, "Retry"));
        // Waits on isSuccess rather than isFinished, because a finished task may also have failed.
        Loop.until(() -> stage.getLandscape().getContentTask().isSuccess() && !panel.isVisible());

        // the network comes back: the failed load is tried again
        File second = photoLandscape("Second");
        open(app, "file://" + second);
        Loop.until(() -> panel.isVisible() && button(panel, "Retry").isVisible());
        photo(second);
        setOnline(true);
        // setOnline only changes the reported state. This broadcast is what makes the app try the
        // failed load again.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Loop.until(() -> stage.getLandscape().getContentTask().isSuccess() && !panel.isVisible());
        assertEquals("file://" + second, stage.getLandscape().info.getId());
        app.stop();
    }

    /**
     * The started screen ends with this result: the main screen comes back to the front and takes
     * the result between its start and its resume, as Android returns to it.
     */
    private static void returnTo(App app, ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        app.activityController.pause().stop().restart();
        // started.intent matches the result to the request that opened the screen.
        shadowOf(app.activity).receiveResult(started.intent, resultCode, data);
        app.activityController.resume().postResume();
        // The controller unpauses only after resume, so this wait makes sure the resume handling
        // has run.
        Loop.until(() -> !app.controller.getController().isPaused());
    }

    @Test
    public void optionsMenuOpensEachScreenAndTakesItsResult() throws Exception {
        App app = App.start();
        // The landscape must have loaded first, because the landscapes item sends the shown
        // landscape's id.
        Loop.until(() -> app.controller.getView().screen.yoStage.getLandscape().getContentTask().isFinished());

        // settings: its "set as wallpaper" answer (7) opens the system picker with the app's wallpaper
        ShadowActivity.IntentForResult settings = tapMenu(app, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Opening settings pauses the controller already, before the activity is paused.
        assertTrue(app.controller.getController().isPaused());
        returnTo(app, settings, 7, null);
        // After the return, the answer 7 starts the live wallpaper picker without asking for a
        // result.
        Intent picker = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName wallpaper = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(Wallpaper.class.getName(), wallpaper.getClassName());
        // getServiceInfo throws NameNotFoundException for an undeclared component, so this proves
        // that the wallpaper service is declared.
        assertNotNull(app.activity.getPackageManager().getServiceInfo(wallpaper, 0));

        ShadowActivity.IntentForResult weather = tapMenu(app, R.id.menu_weather_settings);
        assertEquals(WeatherSettingsActivity.class.getName(), weather.intent.getComponent().getClassName());
        // RESULT_OK with an empty intent must be taken without error.
        returnTo(app, weather, Activity.RESULT_OK, new Intent());

        // landscapes: the landscape chosen there comes on the stage
        ShadowActivity.IntentForResult landscapes = tapMenu(app, R.id.menu_landscapes);
        assertEquals(LandscapeOrganizerActivity.class.getName(), landscapes.intent.getComponent().getClassName());
        String shown = app.controller.getView().screen.yoStage.getLandscape().info.getId();
        // The organizer is told which landscape is shown. Its extra is compared after
        // normalizeUrl.
        assertEquals(shown, LandscapeInfo.normalizeUrl(landscapes.intent.getStringExtra("selectedLandscapeId")));
        String seaside = LandscapeInfo.normalizeUrl("com.yowindow.seaside");
        // The chosen landscape comes back in the same extra.
        returnTo(app, landscapes, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", seaside));
        Loop.until(() -> seaside.equals(app.controller.getView().screen.yoStage.getLandscape().info.getId()));

        // Share starts a chooser that wraps an ACTION_SEND intent, so the returned IntentForResult
        // is not used.
        tapMenu(app, R.id.menu_share);
        Intent share = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        tapMenu(app, R.id.menu_wallpaper);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(app.activity).getNextStartedActivity().getAction());

        tapMenu(app, R.id.menu_store);
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(HostModel.getEditionStoreUrl(), store.getDataString());

        tapMenu(app, R.id.menu_report);
        // Report also starts a chooser. The mail intent inside carries the location's id and name
        // in its subject.
        Intent mail = (Intent) shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("gn:2640729 Oxford"));
        app.stop();
    }

    @Test
    public void radarOpensFromTheMenuWithTheLocationsExtras() throws Exception {
        App app = App.start();
        // The radar's base URL is read from the host's image cache, so the item is tapped only
        // once that string is not empty.
        Loop.until(() -> !Host.getInstance().getImageCache().getString("foreca_radar_base_url").isEmpty());
        // the home, Oxford: the Foreca service, which refuses the hidden (unknown) credentials
        ShadowActivity.IntentForResult started = tapMenu(app, R.id.menu_radar);
        // For the home, the radar is given app.foreca's URL as its base.
        assertEquals(app.foreca.url(), started.intent.getStringExtra("extra_base_url"));
        // setup() takes the radar screen through create, start, resume and postResume with the
        // intent the menu started.
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class, started.intent).setup();
        // Waits for the error view, which appears once the service refuses the request.
        Loop.until(() -> radar.get().findViewById(R.id.radar_error).getVisibility() == View.VISIBLE);
        // The radar is torn down before the main screen takes its canceled result.
        radar.pause().stop().destroy();
        returnTo(app, started, Activity.RESULT_CANCELED, null);

        // Selects New York so that the radar is asked for a US location.
        app.controller.selectLocation("gn:5128581", false);
        Loop.until(() -> "gn:5128581".equals(app.controller.getModel().getLocation().getResolvedId())
                && app.hudTexts().contains("New York"));
        started = tapMenu(app, R.id.menu_radar);
        Intent intent = started.intent;
        assertEquals(RadarActivity.class.getName(), intent.getComponent().getClassName());
        // Coordinates are checked within 1e-4. The default of 0 fails the check if an extra is
        // missing.
        assertEquals(40.71, intent.getDoubleExtra("extra_lat", 0), 1e-4);
        assertEquals(-74.01, intent.getDoubleExtra("extra_long", 0), 1e-4);
        assertEquals("usa", intent.getStringExtra("extra_loc_cat"));
        // The default of -1 tells a missing extra apart from 0.
        assertEquals(0, intent.getIntExtra("extra_api", -1));
        ActivityController<RadarActivity> usRadar = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        // Waits until app.nws has had a request and the radar's progress view is gone.
        Loop.until(() -> !app.nws.requests.isEmpty() && usRadar.get().findViewById(R.id.radar_progress).getVisibility() == View.GONE);
        assertEquals(6, ((SeekBar) usRadar.get().findViewById(R.id.radar_frames)).getMax());
        // The main controller stays paused while the radar covers it.
        assertTrue(app.controller.getController().isPaused());
        usRadar.pause().stop().destroy();
        returnTo(app, started, Activity.RESULT_CANCELED, null);
        app.stop();
    }
}
