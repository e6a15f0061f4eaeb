package yo.test;

import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystem;
import rs.lib.task.TaskEvent;
import standin.WeatherServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/** Starts the stand-in weather server on a free port and points the app's server setting at it. */
public final class StandIn {
    private static final int[] saves = new int[2];
    private static boolean counting;

    private StandIn() {}

    public static WeatherServer start() throws Exception {
        RsSystem.init(RuntimeEnvironment.getApplication());
        WeatherDatabaseHolder.init(RuntimeEnvironment.getApplication());
        if (!counting) {
            counting = true;
            WeatherManager.geti().getCache().onSaveTaskLaunch.add(e -> {
                saves[0]++;
                ((TaskEvent) e).getTask().onFinishSignal.add(f -> saves[1]++);
            });
        }
        WeatherServer server = new WeatherServer(0, "stubs/servers/standin");
        YoServer.init(server.getUrl());
        return server;
    }

    /** Runs the main looper until the weather cache has saved what it holds. */
    public static void settle() {
        Loop.until(() -> saves[0] == saves[1]);
    }
}
