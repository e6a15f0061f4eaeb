/*
 * Walks the app's settings screens as a user would, from the main screen or the notification, and
 * checks that choices are saved and that the main screen, weather and ongoing notification follow
 * them. Robolectric records started activities without launching them, so each step reads the
 * recorded intent, builds the next screen from it with Robolectric.buildActivity, and hands
 * results back with receiveResult to mimic a return. openSettings, openFrom and pick chain these
 * steps; findList and assertSwitches inspect the screens. Several tests restart the app or read
 * options.json to check that values were persisted, not just held in memory.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.RatingBar;
import android.os.Build;
import android.webkit.WebView;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.AdConfig;
import yo.host.model.options.DebugPrefs;
import yo.host.model.options.NotificationPrefs;
import yo.host.model.options.RatingPrefs;
import yo.host.model.options.Options;
import yo.host.notification.NotificationHelper;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.LocationWeatherSettingsActivity;
import yo.host.ui.options.AdvancedActivity;
import yo.host.ui.options.DebugSettingsActivity;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.options.WidgetSettingsActivity;
import yo.host.ui.view.PropertyView;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;
import com.google.android.gms.analytics.Tracker;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import rs.lib.RsSystem;
import yo.test.App;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /** The settings root as the main screen opens it, and the intent it was opened with. */
    private static ShadowActivity.IntentForResult openSettings(App app) {
        // openOptions starts the settings for a result; the shadow hands back that recorded start,
        // or null when nothing was started.
        app.fragment.openOptions();
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    @Test
    public void settingsRootOpensEachScreenAndTheMainScreenIsRefreshedOnReturn() throws Exception {
        App app = App.start();
        ShadowActivity.IntentForResult opened = openSettings(app);
        // setup runs create, start and resume, so the preference fragment exists when getFragment
        // is called.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getFragment();
        // keys and screens are paired by index, so both arrays must keep the same length and
        // order; each click must start exactly the matching screen.
        String[] keys = {"weather", "notification", "widgets", "advanced", "about", "debug"};
        Class<?>[] screens = {WeatherSettingsActivity.class, NotificationSettingsActivity.class, WidgetSettingsActivity.class,
                AdvancedActivity.class, AboutActivity.class, DebugSettingsActivity.class};
        for (int i = 0; i < keys.length; i++) {
            root.findPreference(keys[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // an option changed while the settings were open, not told to the main screen
        String title = app.controller.getModel().getLocation().getInfo().formatTitle();
        // The home title is on the main screen's HUD before the change below.
        assertTrue(app.hudTexts().contains(title));
        JSONObject data = Options.getInstance().getData();
        // The header option is written straight into the options data under that object's lock, so
        // no change is announced and only the return path can make the main screen notice it.
        synchronized (data) {
            data.put("display", new JSONObject().put("header", false));
        }
        settings.finish();
        // A cancelled result from the settings is enough for the main screen to refresh and drop
        // the header title.
        shadowOf(app.activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        Loop.until(() -> !app.hudTexts().contains(title));
        app.stop();
    }

    /** Taps a row of the screen and opens the screen it starts, as the system does. */
    private static <T extends Activity> T openFrom(Activity from, int rowId, Class<T> screen) {
        from.findViewById(rowId).performClick();
        // The row must start the screen for a result; a different class fails the assertion before
        // the screen is built.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Picks a provider in a provider list, then hands the list's result back to the screen that opened it. */
    private static void pick(Activity list, int position, Activity back) {
        // The provider list is looked up from the decor view, since the screen exposes it only
        // through its view tree.
        ListView items = findList(list.getWindow().getDecorView());
        // The position doubles as the item id; the row at that position must already be a laid-out
        // child of the list.
        items.performItemClick(items.getChildAt(position), position, position);
        assertTrue(list.isFinishing());
        ShadowActivity shadow = shadowOf(list);
        // The list's own result code and intent are passed back, with an intent naming the list's
        // class as the request.
        shadowOf(back).receiveResult(new Intent(back, list.getClass()), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Searches depth-first and returns the first ListView met, or null when the tree holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = findList(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * For all three switches, foreca true means checked and disabled, and false means unchecked
     * and enabled.
     */
    private static void assertSwitches(Activity screen, boolean foreca) {
        for (int id : new int[]{R.id.show_water_temperature, R.id.show_uv_index, R.id.show_rain_chance}) {
            SwitchCompat s = screen.findViewById(id);
            assertEquals(foreca, s.isChecked());
            assertEquals(!foreca, s.isEnabled());
        }
    }

    @Test
    public void weatherProvidersChosenForAllLocationsAndForTheSelectedOneAreSavedAndTheWeatherReloads() throws Exception {
        App app = App.start();
        Location location = app.controller.getModel().getLocation();
        // Both kinds of weather must be loaded, so later checks of the last response provider
        // reflect a reload.
        Loop.until(() -> location.weather.current.have() && location.weather.forecast.have());
        app.fragment.openWeatherSettings();
        Intent opened = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        WeatherSettingsActivity settings = Robolectric.buildActivity(WeatherSettingsActivity.class, opened).setup().get();
        assertSwitches(settings, false);

        // all locations: the current weather from met.no
        pick(openFrom(settings, R.id.current_provider_property, CurrentWeatherSettingsActivity.class), 2, settings);
        assertEquals("yrno", WeatherManager.geti().getCurrentProviderId());
        assertEquals("met.no", ((PropertyView) settings.findViewById(R.id.current_provider_property)).getSummary().getText().toString());
        Loop.until(() -> "yrno".equals(location.weather.current.getLastResponseProviderId()));

        // a Foreca-only switch, answered Yes: Foreca for all locations, the switches on and locked
        ((SwitchCompat) settings.findViewById(R.id.show_uv_index)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's work is posted to the main looper, so it is run before the providers are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("foreca-nowcasting", WeatherManager.geti().getCurrentProviderId());
        assertEquals("foreca", WeatherManager.geti().getForecastProviderId());
        assertSwitches(settings, true);
        Loop.until(() -> "foreca-nowcasting".equals(location.weather.current.getLastResponseProviderId())
                && "foreca".equals(location.weather.forecast.getDataProviderId()));

        // the selected location: its forecast from met.no; the switches follow
        LocationWeatherSettingsActivity forLocation = openFrom(settings, R.id.location_provider_property, LocationWeatherSettingsActivity.class);
        // Row 1 of the forecast list sets "yrno" as the forecast provider for the selected
        // location only, under its resolved id.
        pick(openFrom(forLocation, R.id.forecast_provider_property, ForecastWeatherLocationSettingsActivity.class), 1, forLocation);
        String id = location.getResolvedId();
        assertEquals("yrno", LocationInfoCollection.geti().get(id).getProviderId("forecast"));
        assertEquals("met.no", ((PropertyView) forLocation.findViewById(R.id.forecast_provider_property)).getSummary().getText().toString());
        forLocation.finish();
        // Returning cancelled to the weather screen must turn the switches back off and enable
        // them again.
        shadowOf(settings).receiveResult(new Intent(settings, LocationWeatherSettingsActivity.class), Activity.RESULT_CANCELED, null);
        assertSwitches(settings, false);
        // back on the main screen, the weather comes from the location's provider
        settings.finish();
        // The weather screen's own result is passed on so the main screen reloads the forecast
        // with the location's provider.
        shadowOf(app.activity).receiveResult(opened, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Loop.until(() -> "yrno".equals(location.weather.forecast.getDataProviderId()));

        // all of it is there after a new start
        app = app.restart();
        assertEquals("foreca-nowcasting", WeatherManager.geti().getCurrentProviderId());
        assertEquals("foreca", WeatherManager.geti().getForecastProviderId());
        LocationInfo info = LocationInfoCollection.geti().get(id);
        assertEquals("yrno", info.getProviderId("forecast"));
        assertEquals(null, info.getProviderId("current"));
        app.stop();
    }

    private static Notification ongoing(App app) {
        // Reads the ongoing notification from the NotificationManager shadow, or null when none is
        // posted.
        return shadowOf(app.activity.getSystemService(NotificationManager.class)).getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    @Test
    public void notificationSettingsAreSavedAndTheOngoingNotificationFollows() throws Exception {
        App app = App.start();
        // The expanded view exists only while the forecast is shown, so it is awaited before its
        // configure button is tapped.
        Loop.until(() -> Host.getInstance().isOngoingNotificationShown() && ongoing(app) != null && ongoing(app).bigContentView != null);
        // the configure button of the expanded notification opens the settings
        View expanded = ongoing(app).bigContentView.apply(app.activity.getApplication(), new FrameLayout(app.activity.getApplication()));
        expanded.findViewById(R.id.configure).performClick();
        Intent intent = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        NotificationSettingsActivity settings = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getFragment();
        SwitchPreferenceCompat show = f.findPreference("show");
        SwitchPreferenceCompat forecast = f.findPreference("show_forecast");
        SwitchPreferenceCompat lockScreen = f.findPreference("show_on_lock_screen");
        SwitchPreferenceCompat newLandscape = f.findPreference("enable_landscape_notification");
        ListPreference theme = f.findPreference("theme");
        // All four switches start on; each click below turns one off and checks both the stored
        // pref and the notification.
        assertTrue(show.isChecked() && forecast.isChecked() && lockScreen.isChecked() && newLandscape.isChecked());

        forecast.performClick();
        assertFalse(NotificationPrefs.isForecastVisible());
        Loop.until(() -> ongoing(app).bigContentView == null);
        lockScreen.performClick();
        assertFalse(NotificationPrefs.isShowOnLockScreen());
        // With the lock screen option off, the notification's visibility becomes
        // VISIBILITY_SECRET.
        Loop.until(() -> ongoing(app).visibility == NotificationCompat.VISIBILITY_SECRET);
        newLandscape.performClick();
        assertFalse(NotificationPrefs.isNewLandscapeEnabled());
        // the theme, as the list's dialog sets it
        if (theme.callChangeListener("night")) theme.setValue("night");
        assertEquals("night", NotificationPrefs.getTheme());
        assertEquals("Night", theme.getSummary().toString());
        Loop.until(() -> {
            View content = ongoing(app).contentView.apply(app.activity.getApplication(), new FrameLayout(app.activity.getApplication()));
            View layout = content.findViewById(R.id.notification_layout);
            // A night theme shows as a ColorDrawable background of 0xff000000, opaque black in
            // Android's ARGB packing.
            return layout.getBackground() instanceof ColorDrawable && ((ColorDrawable) layout.getBackground()).getColor() == 0xff000000;
        });

        show.performClick();
        assertFalse(NotificationPrefs.isEnabled());
        // With the notification off, the forecast and lock screen switches are disabled.
        assertFalse(forecast.isEnabled() || lockScreen.isEnabled());
        Loop.until(() -> !Host.getInstance().isOngoingNotificationShown());
        // The service is stopped by name, as recorded by the application shadow.
        assertEquals("yo.app.service.OngoingNotificationService",
                shadowOf(app.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        settings.finish();
        app.stop();
    }

    @Test
    public void aboutShowsTheBuildAndDeviceAndTogglesDebugModeAdvancedSavesFunAndSendsTheReport() throws Exception {
        App app = App.start();
        ShadowActivity.IntentForResult opened = openSettings(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getFragment();

        root.findPreference("about").performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ShadowWebView web = shadowOf((WebView) about.findViewById(R.id.web_content));
        String html = web.getLastLoadDataWithBaseURL().data;
        // The About page is loaded as HTML data; it must hold the version and the device model and
        // manufacturer, and no "<?=" sequence may be left in it.
        assertTrue(html, html.contains("Version 1.0") && html.contains("\"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\""));
        assertFalse(html.contains("<?="));
        // the page's script calls the bridge
        Object bridge = web.getJavascriptInterface("javaApi");
        // The bridge is reached by reflection; setAccessible lets the call succeed even when the
        // bridge's class is not public.
        java.lang.reflect.Method enableDebug = bridge.getClass().getMethod("enableDebug");
        enableDebug.setAccessible(true);
        // Comparing with the earlier value accepts a toggle in either direction, and the About
        // screen finishes after it.
        boolean debug = DebugPrefs.isDebugMode();
        enableDebug.invoke(bridge);
        Loop.until(() -> DebugPrefs.isDebugMode() != debug);
        assertTrue(about.isFinishing());

        root.findPreference("advanced").performClick();
        ShadowActivity.IntentForResult advancedIntent = shadowOf(settings).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<AdvancedActivity> advancedController =
                Robolectric.buildActivity(AdvancedActivity.class, advancedIntent.intent).setup();
        AdvancedActivity advanced = advancedController.get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) advanced.getFragment();
        boolean fun = AdConfig.isFunEnabled();
        // fun is toggled and send_report finishes the advanced screen; the toggle is checked only
        // after pause.
        f.findPreference("fun").performClick();
        f.findPreference("send_report").performClick();
        assertTrue(advanced.isFinishing());
        advancedController.pause();
        assertEquals(!fun, AdConfig.isFunEnabled());
        // The advanced result makes the settings root finish, and passing its result to the main
        // screen starts a chooser around a SENDTO mail.
        shadowOf(settings).receiveResult(advancedIntent.intent, shadowOf(advanced).getResultCode(), null);
        assertTrue(settings.isFinishing());
        shadowOf(app.activity).receiveResult(opened.intent, shadowOf(settings).getResultCode(), null);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail subject must name the current location's resolved id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.controller.getModel().getLocation().getResolvedId()));
        app.stop();
    }

    @Test
    public void debugSettingsAreSavedWidgetSettingsShowThePreviewAndSaveThePickedColours() throws Exception {
        App app = App.start();
        ShadowActivity.IntentForResult opened = openSettings(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getFragment();

        root.findPreference("debug").performClick();
        org.robolectric.android.controller.ActivityController<DebugSettingsActivity> debug =
                Robolectric.buildActivity(DebugSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) debug.get().getFragment();
        // All five debug switches are clicked once and read after pause, so each must start off
        // for the check to pass.
        for (String key : new String[]{"fps_counter", "debug_panel", "parallax_panel", "debug_visibility", "do_not_lock_landscapes"}) {
            f.findPreference(key).performClick();
        }
        debug.pause();
        assertTrue(DebugPrefs.isFpsCounterVisible() && DebugPrefs.isDebugPanelVisible() && DebugPrefs.ParallaxPrefs.isPanelVisible()
                && DebugPrefs.isDebugVisibilityEnabled() && DebugPrefs.isLandscapesUnlocked());

        root.findPreference("widgets").performClick();
        org.robolectric.android.controller.ActivityController<WidgetSettingsActivity> widgets =
                Robolectric.buildActivity(WidgetSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ViewGroup preview = widgets.get().findViewById(R.id.widget_preview);
        // The preview is filled asynchronously and must end with exactly one child.
        Loop.until(() -> preview.getChildCount() == 1);
        widgets.get().findViewById(R.id.background_color_button).performClick();
        // The colour button shows its picker as a fragment through a posted transaction, so the
        // looper is run before the fragments are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(widgets.get().getSupportFragmentManager().getFragments().get(0) instanceof com.jaredrummler.android.colorpicker.ColorPickerDialog);
        // the picker's answers
        widgets.get().onColorSelected(1, 0xff336699);
        widgets.get().onColorSelected(2, 0xffffcc00);
        widgets.pause().stop();
        app.stop();
        java.io.File file = new java.io.File(app.activity.getFilesDir(), "options.json");
        // options.json is read after the app stops; the colours are stored as signed ints, so
        // 0xff336699 compares as the same int it was set to.
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject("widgets");
        assertEquals(0xff336699, saved.getInt("backgroundColor"));
        assertEquals(0xffffcc00, saved.getInt("textColor"));
    }

    @Test
    public void widgetSettingsLeftBeforeTheHostHasLoadedCloseQuietly() throws Exception {
        App.start().stop();
        // a new process, in which the widget settings are the first screen
        App.newProcess();
        org.robolectric.android.controller.ActivityController<WidgetSettingsActivity> widgets =
                Robolectric.buildActivity(WidgetSettingsActivity.class).create().start();
        assertFalse(Host.getInstance().isLoaded());
        // Stopping and destroying the screen before the load must not throw, and the host must
        // still finish loading afterwards.
        widgets.stop().destroy();
        Loop.until(Host.getInstance()::isLoaded);
    }

    /** The shown dialogs that ask to uninstall the free edition. */
    private static List<android.app.AlertDialog> uninstallPrompts() {
        List<android.app.AlertDialog> prompts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", so a dialog without a message is
            // not counted.
            if (d instanceof android.app.AlertDialog && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).contains("uninstall")) {
                prompts.add((android.app.AlertDialog) d);
            }
        }
        return prompts;
    }

    /** Rates in the star bar of the rate dialog the main screen shows. */
    private static void rate(App app, float stars) {
        // Shows the rate dialog, then sets the rating on its bar, which is taken as the user's
        // choice.
        app.fragment.getRateDialog().showDialog(false);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(stars);
    }

    @Test
    public void rateDialogOpensTheStoreOrTheFeedbackMailAndTheUninstallPromptShowsOnlyWithTheFreeEdition() throws Exception {
        App app = App.start();
        assertTrue(uninstallPrompts().isEmpty());
        List<String> votes = new ArrayList<>();
        // The private tracker field is replaced through reflection by a tracker that keeps only
        // the labels of "voteOffer" hits, in order.
        java.lang.reflect.Field tracker = RsSystem.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(RsSystem.getInstance(), new Tracker(null) {
            @Override
            public void send(Map<String, String> hit) {
                if ("voteOffer".equals(hit.get("action"))) votes.add(hit.get("label"));
            }
        });
        // The static flag makes the dialog use the star bar that rate sets.
        RateDialog.useRatingBar = true;
        long day = yo.host.model.options.AdConfig.getLaunchDay();

        // Two stars open a chooser around a SENDTO mail, leave the app unrated and move the rate
        // day past the launch day read above.
        rate(app, 2);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertFalse(RatingPrefs.isRated());
        assertTrue(RatingPrefs.getRateDay() > day);

        // Five stars open the store page for yo.app, mark the app rated, and the votes are
        // recorded as "no" then "yes".
        rate(app, 5);
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains("yo.app"));
        assertTrue(RatingPrefs.isRated());
        assertEquals(List.of("no", "yes"), votes);

        // the free edition installed beside this one
        PackageInfo free = new PackageInfo();
        free.packageName = "yo.app.free";
        // The package manager shadow now lists the free package, and the restart must show exactly
        // one uninstall prompt.
        shadowOf(app.activity.getPackageManager()).installPackage(free);
        app = app.restart();
        List<android.app.AlertDialog> prompts = uninstallPrompts();
        assertEquals(1, prompts.size());
        // Accepting the prompt starts ACTION_DELETE for "package:yo.app.free" and finishes the
        // main screen.
        prompts.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent delete = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:yo.app.free", delete.getDataString());
        assertTrue(app.activity.isFinishing());
    }
}
