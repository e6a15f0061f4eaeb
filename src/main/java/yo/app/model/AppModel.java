package yo.app.model;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadUtil;
import rs.lib.util.Timer;
import yo.host.Host;
import yo.host.model.options.EggHuntPrefs;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.model.YoStageModel;

/**
 * The model of an app's screen, on the thread that makes it (the GL thread): the location shown,
 * its moment and the stage's model. While it plays, a live moment follows the clock, minute by
 * minute, and the location's weather updates itself.
 */
public class AppModel {
    /**
     * One minute: a live moment is moved on once a minute.
     */
    private static final long LIVE_TICK_MS = 60 * 1000;
    private final String appId;
    private final Location location;
    private final MomentModel momentModel;
    private final YoStageModel stageModel;
    private final Timer liveTimer = new Timer(LIVE_TICK_MS);

    public AppModel(String appId) {
        this.appId = appId;
        // The location is bound to the current thread's controller, so the model must be made on
        // that thread.
        location = new Location(Host.getInstance().getModel().getLocationManager(), ThreadUtil.getCurrentController());
        momentModel = new MomentModel(location);
        stageModel = new YoStageModel(momentModel);
        liveTimer.onTick.add(liveTickListener);
        // The listener is added after the load, so a change made by the load is not saved back.
        EggHuntPrefs.load(stageModel.eggHuntModel);
        stageModel.eggHuntModel.onChange.add(eggHuntListener);
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public YoStageModel getStageModel() {
        return stageModel;
    }

    /**
     * The data the inspector shows: the moment model.
     */
    public MomentModel getDataModel() {
        return momentModel;
    }

    /**
     * The minute timer and both weather auto-updates start and stop together.
     */
    public void setPlay(boolean value) {
        liveTimer.setRunning(value);
        location.weather.current.setAutoUpdate(value);
        location.weather.forecast.setAutoUpdate(value);
    }

    public void dispose() {
        // The timer goes first, so no tick reaches a disposed model. The listener is removed
        // before the stage model is disposed.
        liveTimer.dispose();
        stageModel.eggHuntModel.onChange.remove(eggHuntListener);
        stageModel.dispose();
        momentModel.dispose();
        location.dispose();
    }

    /**
     * An egg found or a restart of the hunt is saved at once.
     */
    private final EventListener eggHuntListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            EggHuntPrefs.save(stageModel.eggHuntModel);
        }
    };

    private final EventListener liveTickListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // A moment that is not live is never moved by the clock.
            if (!momentModel.moment.isLive()) return;
            // The moment is marked as changed, then applied.
            momentModel.requestDelta().moment = true;
            momentModel.apply();
        }
    };
}
