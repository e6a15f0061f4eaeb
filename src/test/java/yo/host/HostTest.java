package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import yo.app.R;
import yo.app.service.OngoingNotificationService;
import yo.host.model.options.NotificationPrefs;
import yo.host.model.options.Options;
import yo.host.notification.NotificationHelper;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.test.App;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostTest {

    private static Notification shownNotification() {
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ongoingNotificationShowsTheHomeWeatherAndGoesWhenTurnedOff() throws Exception {
        App app = App.start();
        Application context = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<OngoingNotificationService> service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1);
        Location home = NotificationHelper.geti().getLocation();
        Weather weather = NotificationHelper.geti().getMomentModel().weather;
        Loop.until(() -> home.weather.forecast.have() && weather.have && shownNotification() != null
                && text(shownNotification().contentView.apply(context, new FrameLayout(context)), R.id.temperature).equals(WeatherUtil.formatTemperature(weather, false, true)));
        Notification notification = shownNotification();
        View standard = notification.contentView.apply(context, new FrameLayout(context));
        assertTrue(text(standard, R.id.top), text(standard, R.id.top).matches("Wind .+  " + home.getInfo().formatTitle()));
        assertEquals(WeatherUtil.formatFeelsLike(weather), text(standard, R.id.bottom));
        assertEquals(View.VISIBLE, standard.findViewById(R.id.weather_icon).getVisibility());
        assertEquals(View.GONE, standard.findViewById(R.id.configure).getVisibility());
        // the status bar icon shows the temperature in the user's unit: "t52" for +52°, "t_7" for -7°
        String degrees = text(standard, R.id.temperature).replaceAll("\\D", "");
        assertTrue(context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()).matches("t_?" + degrees));

        View big = notification.bigContentView.apply(context, new FrameLayout(context));
        ViewGroup days = big.findViewById(R.id.day_cells);
        assertTrue(days.getChildCount() > 2);
        big.findViewById(R.id.configure).performClick();
        assertEquals(NotificationSettingsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        days.getChildAt(2).findViewById(R.id.forecast_cell).performClick();
        Loop.until(() -> !NotificationHelper.geti().getMomentModel().moment.isLive());

        NotificationPrefs.setEnabled(false);
        Options.getLoaded().apply();
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(OngoingNotificationService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertNull(shownNotification());
        app.stop();
    }
}
