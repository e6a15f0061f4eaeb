/*
 * Each test starts the app through App.start, places widgets with Robolectric's widget shadow and
 * waits with Loop.until until the rendered views show the expected texts. It then taps or
 * reconfigures a widget and checks both the redrawn views and the host's state. The helpers read
 * what Robolectric drew for a widget id: the visible texts of a subtree, or one cell of a row.
 * Waits are used rather than single idles because weather, locations and saves arrive from other
 * threads. Each test ends with App.stop, so saves finish before the next test starts.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.deskclock.provider.ClockContract;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.test.App;
import yo.test.Loop;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;

/**
 * The widgets as a launcher places, sizes and taps them (Robolectric's AppWidgetManager draws
 * what the app sends it), after the app has been started once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetTest {
    /**
     * Serves as the tag of this location's radio button in the configuration activity, as the
     * resolved id the model reports, and as the locationId text in saved options.
     */
    private static final String TOKYO = "gn:1850147";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    /**
     * The shadow creates widgets and returns, for a widget id, the view drawn from what the
     * provider last sent.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /** The texts of the visible text views under a view, in tree order. */
    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // A subtree that is null, GONE or INVISIBLE yields nothing, even if its children hold
        // text. A hidden alarm_container therefore reads as an empty list.
        if (v == null || v.getVisibility() != View.VISIBLE) return texts;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    /**
     * If the widget's current layout lacks viewId, findViewById gives null, which reads as an
     * empty list rather than throwing.
     */
    private List<String> texts(int widgetId, int viewId) {
        return texts(widgets.getViewFor(widgetId).findViewById(viewId));
    }

    /**
     * Index 2 is the third cell of the row, the day the tests tap. The row id must name a
     * ViewGroup, or the cast throws.
     */
    private View cell(int widgetId, int rowId, int index) {
        return ((ViewGroup) widgets.getViewFor(widgetId).findViewById(rowId)).getChildAt(index);
    }

    /**
     * The IOException is wrapped so the read can sit inside a Loop.until lambda, whose
     * BooleanSupplier cannot throw checked exceptions.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The launcher resizes the widget (in dp). */
    private void resize(int widgetId, int width, int height) {
        // Min and max are set to the same value, so the provider sees one exact size whichever
        // bound it reads.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        manager.updateAppWidgetOptions(widgetId, size);
    }

    /** The launcher places the widget, then tells its size. */
    private int place(Class<? extends AppWidgetProvider> provider, int width, int height) {
        // The layout given is only the view the widget has before the provider sends its own.
        int id = widgets.createWidget(provider, R.layout.forecast_widget_layout);
        // The size comes after placement, so size-dependent rows show only after a later wait.
        resize(id, width, height);
        return id;
    }

    /** The launcher opens the configuration activity the provider's widget info names. */
    private Activity openConfiguration(Class<? extends AppWidgetProvider> provider, int widgetId) throws Exception {
        ComponentName component = new ComponentName(context, provider);
        // The receiver's meta-data names the XML resource of the widget info.
        int info = context.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = context.getResources().getXml(info);
        while (parser.getEventType() != XmlPullParser.START_TAG) parser.next();
        // The first start tag is the widget-info element; its android:configure attribute holds
        // the activity's class name.
        String configure = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start, resume and visible, as a launcher's
        // start would.
        Activity activity = Robolectric.buildActivity(Class.forName(configure).asSubclass(Activity.class), intent).setup().get();
        // The location list fills asynchronously. Callers need Tokyo among the offered locations,
        // or this wait ends in a failure.
        Loop.until(() -> activity.findViewById(R.id.location_group).findViewWithTag(TOKYO) != null);
        return activity;
    }

    /** The user chooses the location in the configuration activity and taps OK. */
    private void configure(Class<? extends AppWidgetProvider> provider, int widgetId, String locationId) throws Exception {
        Activity activity = openConfiguration(provider, widgetId);
        ((RadioButton) activity.findViewById(R.id.location_group).findViewWithTag(locationId)).setChecked(true);
        // OK applies the checked location. The widget redraws later, so callers wait for its
        // texts.
        activity.findViewById(R.id.ok_button).performClick();
    }

    /** The user has looked at Tokyo in the app, so its weather is known. */
    private static void showTokyo(App app) {
        app.controller.selectLocation(TOKYO, true);
        Location location = app.controller.getModel().getLocation();
        // The wait keeps reading the location object fetched once above, and passes only when its
        // id resolves to Tokyo and its forecast is loaded.
        Loop.until(() -> TOKYO.equals(location.getResolvedId()) && location.weather.forecast.have());
    }

    /**
     * The home widget shows the home location, Oxford, and a tapped day is kept per widget id.
     */
    @Test
    public void forecastWidgetShowsTheDaysOfItsLocationAndTheTappedDay() throws Exception {
        App app = App.start();
        showTokyo(app);
        int home = place(ForecastWidgetProvider.class, 320, 180);
        // The ● marker sits in the hour row while today is shown, and it goes once another day is
        // chosen.
        Loop.until(() -> texts(home, R.id.forecast_row1).contains("Oxford") && texts(home, R.id.timeBar_row).contains("\u25cf"));
        List<String> days = texts(home, R.id.forecast_row1);
        assertEquals("Today", days.get(0));
        // A fifth entry such as "+12°", "-3°" or "7°" matches the temperature pattern.
        assertTrue(days.toString(), days.size() >= 7 && days.get(4).matches("[+-]?\\d+°"));

        cell(home, R.id.forecast_row1, 2).findViewById(R.id.day_container).performClick();
        Loop.until(() -> !texts(home, R.id.timeBar_row).contains("\u25cf"));
        // The host state keeps the selected day per widget id, here index 2.
        assertEquals(2, Host.getInstance().getState().getSelectedDay(home));
        List<String> hours = texts(home, R.id.timeBar_row);
        // The hour row of the chosen day needs more than 8 texts, the second of them a
        // temperature.
        assertTrue(hours.toString(), hours.size() > 8 && hours.get(1).matches("[+-]?\\d+°"));

        int tokyo = place(ForecastWidgetProvider.class, 320, 180);
        configure(ForecastWidgetProvider.class, tokyo, TOKYO);
        Loop.until(() -> texts(tokyo, R.id.forecast_row1).contains("Tokyo") && texts(tokyo, R.id.timeBar_row).contains("\u25cf"));
        assertTrue(texts(tokyo, R.id.forecast_row1).get(4).matches("[+-]?\\d+°"));
        // Configuring the second widget for Tokyo leaves the first widget on Oxford.
        assertTrue(texts(home, R.id.forecast_row1).contains("Oxford"));
        app.stop();
    }

    @Test
    public void clockWidgetShowsTimeAlarmAndWeatherAndOpensTheAlarms() throws Exception {
        App app = App.start();
        int id = place(ClockWidgetProvider.class, 320, 120);
        // The temperature appears only once the weather is known.
        Loop.until(() -> !texts(id, R.id.temperature).isEmpty());
        View view = widgets.getViewFor(id);
        assertFalse(texts(view.findViewById(R.id.clock)).isEmpty());
        assertFalse(texts(view.findViewById(R.id.date)).isEmpty());
        // With no alarm instance, the alarm row is GONE.
        assertEquals(View.GONE, view.findViewById(R.id.alarm_container).getVisibility());
        // The clock's temperature has no degree sign, e.g. "+5".
        assertTrue(texts(id, R.id.temperature).get(0).matches("[+-]?\\d+"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.weather_icon).getVisibility());
        // the home location goes without its name
        assertTrue(texts(id, R.id.location_name).isEmpty());

        ContentValues alarm = new ContentValues();
        // The year 2100 keeps the instance in the future, so removing past instances leaves it in
        // place.
        alarm.put(ClockContract.InstancesColumns.YEAR, 2100);
        alarm.put(ClockContract.InstancesColumns.MONTH, 0);
        alarm.put(ClockContract.InstancesColumns.DAY, 4);
        alarm.put(ClockContract.InstancesColumns.HOUR, 7);
        alarm.put(ClockContract.InstancesColumns.MINUTES, 30);
        context.getContentResolver().insert(ClockContract.InstancesColumns.CONTENT_URI, alarm);
        // The widget picks up the provider change on its own; no refresh is requested.
        Loop.until(() -> !texts(id, R.id.alarm_container).isEmpty());
        // The widget shows the weekday and time of the coming alarm.
        assertTrue(texts(id, R.id.alarm_container).get(0).matches("Mon 7:30.*"));

        widgets.getViewFor(id).findViewById(R.id.time).performClick();
        // Robolectric records the activity started by the clicked pending intent.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // a day tapped in a forecast widget of the same location is the clock's moment too
        int forecast = place(ForecastWidgetProvider.class, 320, 180);
        Loop.until(() -> texts(forecast, R.id.timeBar_row).contains("\u25cf"));
        // The remaining queued work is drained, so the blanking below is not overwritten by a late
        // redraw.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) widgets.getViewFor(id).findViewById(R.id.temperature)).setText("");
        cell(forecast, R.id.forecast_row1, 2).findViewById(R.id.day_container).performClick();
        Loop.until(() -> !texts(id, R.id.temperature).isEmpty());
        // The clock follows the day chosen in the forecast widget, so its moment stops being live.
        assertFalse(Host.getInstance().getWidgetManager().getController(id).getWidgetModel().getMomentModel().moment.isLive());

        // the widget is removed while an alarm change is on its way to it
        alarm.put(ClockContract.InstancesColumns.HOUR, 8);
        // The insert queues an alarm change for the clock widget.
        context.getContentResolver().insert(ClockContract.InstancesColumns.CONTENT_URI, alarm);
        // The DELETED broadcast reaches a new provider instance, as the system delivers it to a
        // fresh receiver.
        new ClockWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The pending alarm change runs now, and it must not bring back a controller for the
        // removed id.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.getInstance().getWidgetManager().getController(id));
        app.stop();
    }

    /** The full-size clock text (about 280 dp) and its 16 dp margin fit in 320 dp, on a dense screen too. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxxhdpi")
    public void bigClockWidgetShowsTheClockAtFullSizeWhenItFits() throws Exception {
        App app = App.start();
        int id = place(ClockWidgetProvider.class, 320, 160);
        Loop.until(() -> !texts(id, R.id.temperature).isEmpty());
        float density = context.getResources().getDisplayMetrics().density;
        // The pixel size divided by the density gives dp; at xxxhdpi the density is 4.0, so 320 px
        // reads as 80.
        assertEquals(80, ((TextView) widgets.getViewFor(id).findViewById(R.id.clock)).getTextSize() / density, 0.01);
        app.stop();
    }

    @Test
    public void smallClockWidgetShowsTheForecastWhenTallEnough() throws Exception {
        App app = App.start();
        // The same provider is placed at 60 dp and 300 dp tall, so only the height differs.
        int low = place(ClockSmallWidgetProvider.class, 250, 60);
        int tall = place(ClockSmallWidgetProvider.class, 250, 300);
        Loop.until(() -> !texts(low, R.id.temperature).isEmpty() && texts(tall, R.id.timeBar_row).contains("\u25cf"));
        assertTrue(texts(low, R.id.clock_container).contains("Oxford"));
        // The wind text starts with a digit and ends with a space and a non-empty bracketed part.
        assertTrue(texts(low, R.id.wind).toString(), texts(low, R.id.wind).get(0).matches("\\d.* \\(.+\\)"));
        // At 60 dp tall the forecast is left out.
        assertTrue(texts(low, R.id.forecast_container).isEmpty());
        assertTrue(texts(tall, R.id.clock_container).contains("Oxford"));
        assertTrue(texts(tall, R.id.forecast_row1).contains("Today"));

        cell(tall, R.id.forecast_row1, 2).findViewById(R.id.day_container).performClick();
        Loop.until(() -> !texts(tall, R.id.timeBar_row).contains("\u25cf"));
        assertEquals(2, Host.getInstance().getState().getSelectedDay(tall));
        app.stop();
    }

    @Test
    public void configurationKeepsTheLocationAndLookAndRedraws() throws Exception {
        App app = App.start();
        showTokyo(app);
        int id = place(ClockWidgetProvider.class, 320, 120);
        Loop.until(() -> !texts(id, R.id.temperature).isEmpty());
        // The buttons show by default.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.buttons_container).getVisibility());

        widgets.getViewFor(id).findViewById(R.id.btn_configuration).performClick();
        Intent button = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The default of -1 makes a missing widget id fail the check.
        assertEquals(id, button.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Activity activity = openConfiguration(ClockWidgetProvider.class, id);
        // The configuration button opens the same activity that the widget info names.
        assertEquals(button.getComponent(), activity.getComponentName());
        ((RadioButton) activity.findViewById(R.id.location_group).findViewWithTag(TOKYO)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.alpha_bar)).setProgress(80);
        ((CompoundButton) activity.findViewById(R.id.buttons_box)).setChecked(false);
        activity.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        Loop.until(() -> texts(id, R.id.location_name).contains("Tokyo"));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.buttons_container).getVisibility());
        // The opacity maps to image alpha: 80% of 255 is 204.
        assertEquals(204, ((android.widget.ImageView) widgets.getViewFor(id).findViewById(R.id.widget_background)).getImageAlpha());
        File options = new File(context.getFilesDir(), "options.json");
        // Options are saved asynchronously, so the file is polled until it holds the chosen
        // location.
        Loop.until(() -> read(options).contains("\"locationId\":\"" + TOKYO + "\""));
        // the look changed again, then Back: the next refresh draws the kept look
        Activity cancelled = openConfiguration(ClockWidgetProvider.class, id);
        ((SeekBar) cancelled.findViewById(R.id.alpha_bar)).setProgress(10);
        // Back discards the new opacity of 10.
        cancelled.onBackPressed();
        // A forced refresh shows whether the cancelled opacity leaked into the widget settings.
        Host.getInstance().getWidgetManager().update();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(204, ((android.widget.ImageView) widgets.getViewFor(id).findViewById(R.id.widget_background)).getImageAlpha());

        // The restart reloads saved state as a new process would, and stop lets its saves finish
        // before the checks.
        app.restart().stop();
        DayInfo saved = Host.getInstance().getModel().getWidgetItems();
        assertEquals(TOKYO, saved.getDisplaySettings(id).locationId);
        assertFalse(saved.getDisplaySettings(id).isButtonsVisible());
        // 0.8 is the progress of 80 kept as a fraction.
        assertEquals(0.8f, saved.getBackgroundAlpha(), 0.001f);
    }

    @Test
    public void resizingLaysTheWidgetOutAgain() throws Exception {
        App app = App.start();
        // At 100 dp tall the hour row is left out.
        int id = place(ForecastWidgetProvider.class, 250, 100);
        Loop.until(() -> texts(id, R.id.forecast_row1).contains("Today"));
        int narrowCells = ((ViewGroup) widgets.getViewFor(id).findViewById(R.id.forecast_row1)).getChildCount();
        assertTrue(texts(id, R.id.timeBar_row).isEmpty());

        // The size change alone makes the provider lay the widget out again.
        resize(id, 400, 180);
        Loop.until(() -> !texts(id, R.id.timeBar_row).isEmpty());
        int wideCells = ((ViewGroup) widgets.getViewFor(id).findViewById(R.id.forecast_row1)).getChildCount();
        assertNotEquals(narrowCells, wideCells);
        // The wider size fits more day cells.
        assertTrue(narrowCells + " " + wideCells, wideCells > narrowCells);
        app.stop();
    }
}
