package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import yo.host.model.options.Options;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.AdvancedActivity;
import yo.host.ui.options.DebugSettingsActivity;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.options.WidgetSettingsActivity;
import yo.test.App;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /** The settings root as the main screen opens it, and the intent it was opened with. */
    private static ShadowActivity.IntentForResult openSettings(App app) {
        app.fragment.openOptions();
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    @Test
    public void settingsRootOpensEachScreenAndTheMainScreenIsRefreshedOnReturn() throws Exception {
        App app = App.start();
        ShadowActivity.IntentForResult opened = openSettings(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getFragment();
        String[] keys = {"weather", "notification", "widgets", "advanced", "about", "debug"};
        Class<?>[] screens = {WeatherSettingsActivity.class, NotificationSettingsActivity.class, WidgetSettingsActivity.class,
                AdvancedActivity.class, AboutActivity.class, DebugSettingsActivity.class};
        for (int i = 0; i < keys.length; i++) {
            root.findPreference(keys[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // an option changed while the settings were open, not told to the main screen
        String title = app.controller.getModel().getLocation().getInfo().formatTitle();
        assertTrue(app.hudTexts().contains(title));
        JSONObject data = Options.getInstance().getData();
        synchronized (data) {
            data.put("display", new JSONObject().put("header", false));
        }
        settings.finish();
        shadowOf(app.activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        Loop.until(() -> !app.hudTexts().contains(title));
        app.stop();
    }
}
