package yo.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point;
import rs.lib.font.TextField;
import rs.lib.time.TimeUtils;
import servers.radar.ForecaTileServer;
import servers.radar.NwsTileServer;
import servers.weather.WeatherServer;
import yo.app.AppController;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.radar.tile.RadarConfig;

/**
 * Starts the app as a launcher does: the stand-in weather server in process on a free port, the
 * debug server-URL option pointed at it, the stand-in radar services likewise (the NWS setting
 * and the remote config file's Foreca base URL pointed at them), location permission granted
 * (as a user answering the prompt), the manifest's launcher activity built through the package
 * manager, and the main looper run until the app controller is ready. restart() is a start in a new process: the saved
 * files stay, the process-wide state of the last start goes.
 */
public final class App {
    /** Static fields that a process fills as it runs; a new process has none. */
    private static final String[] SINGLETONS = {
            "yo.host.model.options.Options.instance", "rs.lib.bitmap.BitmapManager.instance",
            "yo.lib.model.server.YoServer.ourInstance", "yo.lib.model.location.LocationInfoCollection.ourInstance",
            "yo.lib.model.weather.WeatherManager.ourInstance", "yo.lib.model.weather.cache.WeatherDatabaseHolder.ourInstance",
            "yo.lib.stage.landscape.LandscapeManager.instance", "yo.lib.stage.landscape.LandscapeInfoCollection.instance",
            "yo.host.notification.NotificationHelper.instance", "rs.lib.units.UnitManager.ourInstance",
            "rs.lib.state.StateStore.instance", "rs.lib.download2.DownloadsMonitor.instance",
            "rs.lib.thread.ThreadManager.instance", "com.google.firebase.remoteconfig.FirebaseRemoteConfig.instance",
            "com.squareup.picasso.Picasso.singleton"};
    /**
     * Whether this process (the test class's sandbox) has launched once; every later launch first
     * clears the state the earlier one left.
     */
    private static boolean started;
    /**
     * Made once and reused, so each start rewrites the same file rather than leaving a new temp
     * file per start.
     */
    private static File remoteConfig;
    /** The edition a new process (a restart) runs in, as a build of it would set; null: this build's. */
    public static HostModel.Edition edition;

    public final WeatherServer server;
    public final NwsTileServer nws;
    public final ForecaTileServer foreca;
    public ActivityController<? extends MainActivity> activityController;
    public MainActivity activity;
    public MainFragment fragment;
    public AppController controller;

    private App(WeatherServer server, NwsTileServer nws, ForecaTileServer foreca) {
        this.server = server;
        this.nws = nws;
        this.foreca = foreca;
    }

    /** A first start: no saved options but the server URL. */
    public static App start() throws Exception {
        return start("{}");
    }

    /** A first start with these saved options (a JSON object) and the server URL. */
    public static App start(String options) throws Exception {
        return start(options, null);
    }

    /** A first start as above, from another app's VIEW of this data (null: from the launcher). */
    public static App start(String options, Uri view) throws Exception {
        // Port 0 lets each server take a free port of its own.
        App app = new App(new WeatherServer(0), new NwsTileServer(0), new ForecaTileServer(0));
        RadarConfig.geti().setNwsBaseUrl(app.nws.url());
        // the remote config names the Foreca stand-in, unless a test names a config file of its own
        if (remoteConfig == null) remoteConfig = File.createTempFile("remote-config", ".properties");
        String named = System.getProperty("firebase.remoteConfig.file");
        // Rewritten when no file is named or the named one is this class's own from an earlier
        // start, so the Foreca URL follows this start's port; a file a test named itself stays as
        // it is.
        if (named == null || named.equals(remoteConfig.getPath())) {
            Files.writeString(remoteConfig.toPath(), "foreca_radar_base_url = " + app.foreca.url() + "\n");
            System.setProperty("firebase.remoteConfig.file", remoteConfig.getPath());
        }
        // The options must parse as a JSON object or this throws; a "debug" object they already
        // hold is kept, only its serverUrl set.
        JSONObject json = new JSONObject(options);
        JSONObject debug = json.optJSONObject("debug");
        if (debug == null) json.put("debug", debug = new JSONObject());
        debug.put("serverUrl", app.server.getUrl());
        // Written before launch, replacing whatever options an earlier start saved, so the app
        // reads them when it starts.
        try (Writer w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json"))) {
            w.write(json.toString());
        }
        // Granted before launch so the activity never waits on a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.launch(view);
        return app;
    }

    /** Ends this start's activity (unless stopped already) once its work is saved, then starts anew as a new process. */
    public App restart() throws Exception {
        // A stop already done (as in a test's own stop) is not repeated on a destroyed activity.
        if (!activity.isDestroyed()) stop();
        // The same servers serve on, so the saved options still name this server's URL.
        App app = new App(server, nws, foreca);
        app.launch(null);
        return app;
    }

    /** Ends the activity once the app's work (the options' and the weather's saves) is done. */
    public void stop() {
        // Ending the activity queues the saves; the idle runs them before the host is asked when
        // its work is finished.
        activityController.pause().stop().destroy();
        boolean[] done = new boolean[1];
        shadowOf(Looper.getMainLooper()).idle();
        Host.getInstance().runWhenWorkFinished(() -> done[0] = true);
        Loop.until(() -> done[0]);
        // the answers of reads still running (the weather cache's) come in before the test ends,
        // not in the next test's set-up: the main looper stays idle for 200 ms (at most 5 s)
        for (int i = 0, quiet = 0; quiet < 20 && i < 500; i++, quiet++) {
            LockSupport.parkNanos(10_000_000);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) quiet = -1;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void launch(Uri view) throws Exception {
        // The first launch uses the Host the test runner made; later ones need the state of a new
        // process.
        if (started) newProcess();
        started = true;
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher activity, as the home screen starts it; the class must extend
        // MainActivity or asSubclass throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (view != null) intent.setAction(Intent.ACTION_VIEW).setData(view);
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        activityController = Robolectric.buildActivity(cls.asSubclass(MainActivity.class), intent).setup();
        activity = activityController.get();
        fragment = (MainFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        controller = fragment.getAppController();
        // Fails through Loop's time limit if the screen never appears or preloading never ends.
        Loop.until(() -> controller.getView().screen != null && !controller.isPreloading());
        // Runs what the ready state posted, so a test starts from an idle looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The process-wide state of an earlier start (in this test or an earlier one of the class)
     * goes: pending main-thread work, the host's fields and the singletons; then the host is
     * created again, as Android does in a new process.
     */
    public static void newProcess() throws Exception {
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        // a new process's shared calendar is made in the device's time zone of its start
        TimeUtils.calendar.setTimeZone(TimeZone.getDefault());
        // The same Host object stays; only its fields are reset.
        Host host = Host.getInstance();
        // The old tracker stops hearing lifecycle events before the fields that hold it are
        // replaced.
        host.unregisterActivityLifecycleCallbacks(host.getActivityTracker());
        // A new Host gives each instance field the value a new process starts with.
        Host fresh = new Host();
        // Set before onCreate so the restarted host runs in it; null leaves the last edition in
        // place.
        if (edition != null) HostModel.edition = edition;
        for (Field f : Host.class.getDeclaredFields()) {
            // Static fields are not reset here; the singletons below are cleared by name.
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object value = f.get(fresh);
            // the listeners stay: they are bound to their host and hold no state
            if (value == null || value.getClass().getEnclosingClass() != Host.class) f.set(host, value);
        }
        for (String name : SINGLETONS) {
            // Each name is "class.field"; the last dot splits them.
            int dot = name.lastIndexOf('.');
            Field f = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, null);
        }
        // Created last, once every field and singleton is fresh, so it builds its state anew.
        host.onCreate();
    }

    /** The device's location manager gets a fix here (its GPS provider on). */
    public static void fix(double latitude, double longitude) {
        android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to an enabled GPS provider.
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // Android counts a location without wall time, elapsed-realtime time and accuracy as
        // incomplete.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** A finger down and up on the middle of a display object of the HUD, on the stage view, as a user taps it. */
    public void tap(DisplayObject o) {
        tap(o, 0.5f);
    }

    /** A tap on a display object of the HUD at this fraction of its width, half way down. */
    public void tap(DisplayObject o, float fraction) {
        // The code takes getWidth and getHeight as scaled sizes, so dividing by the scale gives
        // local coordinates: width 100 at scale 2, fraction 0.5, is local x 25, 50 on screen.
        Point p = o.localToGlobal(new Point(o.getWidth() * fraction / o.getScaleX(), o.getHeight() / 2 / o.getScaleY()));
        View view = controller.getView().stageView;
        long now = SystemClock.uptimeMillis();
        // Both events share the down time; the up comes 50 ms later, as in a real tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Runs the work the tap posted before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text fields of the HUD's display tree, in tree order. */
    public List<String> hudTexts() {
        return texts(controller.getView().screen);
    }

    /** The first object in a display tree that passes the test, depth first. */
    public static DisplayObject find(DisplayObject o, Predicate<DisplayObject> test) {
        // The root is tested first; hidden objects are searched too.
        if (test.test(o)) return o;
        if (!(o instanceof DisplayObjectContainer)) return null;
        for (DisplayObject child : ((DisplayObjectContainer) o).children) {
            DisplayObject found = find(child, test);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the visible text fields of a display tree, in tree order. */
    public static List<String> texts(DisplayObject o) {
        List<String> texts = new ArrayList<>();
        // A hidden object hides its whole subtree.
        if (!o.isVisible()) return texts;
        String text = o instanceof TextField ? ((TextField) o).getText() : null;
        // Null and empty texts are left out.
        if (text != null && !text.isEmpty()) texts.add(text);
        if (o instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) o).children) texts.addAll(texts(child));
        }
        return texts;
    }
}
