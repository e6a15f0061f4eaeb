/*
 * Loads built-in landscapes into a YoStage and checks that their parts follow the stage's models:
 * house lights and building windows follow the hour, and the egg follows the egg hunt model. The
 * test registers every DefaultLandscapes item, downloads location info for one location id through
 * LocationManager, and only then builds the Location, MomentModel, YoStageModel and stage on
 * RsSystem's main thread. Loading a second landscape must remove the first landscape's egg from
 * its line. setHour moves the location's local time to a chosen hour, which is how the test
 * switches lights on and off.
 */
package yo.lib.stage;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystem;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.pixi.PixiRenderer;
import rs.lib.time.TimeUtils;
import servers.weather.WeatherServer;
import yo.lib.defaults.DefaultLandscapes;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.stage.model.YoStageModel;
import yo.test.Loop;
import yo.test.StandIn;

@RunWith(RobolectricTestRunner.class)
public class YoStageTest {
    private WeatherServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static void setHour(MomentModel model, int hour) {
        // Takes the current time in the location's time zone and changes only its hour, so the
        // date stays as it is.
        Date time = TimeUtils.getNowShifted(model.moment.getTimeZone());
        time.setHours(hour);
        // apply() follows setLocalTime so the new hour is in force before the visibility checks
        // that follow.
        model.moment.setLocalTime(time);
        model.moment.apply();
    }

    private static LandscapeLoadTask load(YoStage stage, String id) {
        final LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, id);
        task.start();
        // The task finishing is not enough: the assertions read the content tree, so the landscape
        // must also be initialised.
        Loop.until(() -> task.isFinished() && task.landscape.isInitialised());
        return task;
    }

    @Test
    public void builtInLandscapesLoadAndTheirPartsFollowTheModel() throws Exception {
        server = StandIn.start();
        // BitmapManager needs the application context before any landscape bitmap is loaded.
        BitmapManager.init(RuntimeEnvironment.getApplication());
        for (DefaultLandscapes.Item item : DefaultLandscapes.ALL) {
            LandscapeInfoCollection.geti().put(DefaultLandscapes.createInfo("landscape", item));
        }
        LocationManager lm = new LocationManager();
        // The location info for this id is downloaded first, before the Location is given the same
        // id.
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new ServerLocationInfoRequest("gn:3067696"), lm);
        download.start();
        Loop.until(download::isFinished);
        Location location = new Location(lm, RsSystem.getInstance().mainThread);
        location.setId("gn:3067696");
        MomentModel momentModel = new MomentModel(location);
        YoStageModel model = new YoStageModel(momentModel);
        YoStage stage = new YoStage(new PixiRenderer(RsSystem.getInstance().mainThread), model);

        LandscapeLoadTask task = load(stage, "any.namespace.village");
        assertSame(task.landscape, stage.getLandscape());
        DisplayObjectContainer house = (DisplayObjectContainer) task.landscape.getContent().getChildByName("house");
        DisplayObject lights = house.getChildByName("lights");
        // The house lights are hidden at noon and shown at 23, with a color transform set.
        setHour(momentModel, 12);
        assertFalse(lights.isVisible());
        setHour(momentModel, 23);
        assertTrue(lights.isVisible());
        assertNotNull(lights.getColorTransform());

        DisplayObjectContainer line2 = (DisplayObjectContainer) task.landscape.getContent().getChildByName("secondLine");
        EggActor egg = (EggActor) line2.children.get(0);
        assertEquals(679.85f * 0.5f, egg.getX(), 0.01);
        assertEquals(0.5f * 0.65f, egg.getScaleX(), 0.001);
        // Egg 6 of the hunt belongs to the loaded landscape; it shows once the hunt is enabled and
        // hides once it is found.
        assertEquals(task.landscape.info.getId(), model.eggHuntModel.getEgg(6).landscapeId);
        model.eggHuntModel.setEnabled(true);
        assertTrue(egg.isVisible());
        model.eggHuntModel.setFound(model.eggHuntModel.getEgg(6));
        assertFalse(egg.isVisible());

        task = load(stage, "town");
        assertFalse("the old landscape's egg is taken away", line2.children.contains(egg));
        DisplayObjectContainer body = (DisplayObjectContainer) ((DisplayObjectContainer) task.landscape.getContent().getChildByName("city")).getChildByName("body");
        BuildingLights buildingLights = (BuildingLights) body.getChildByName("Ozerki");
        // At hour 23, left by the earlier setHour, more than 100 of the 467 windows are lit; at
        // noon none are.
        assertEquals(467, buildingLights.windowSheet.getWindowCount());
        assertTrue(litWindows(buildingLights) > 100);
        setHour(momentModel, 12);
        assertEquals(0, litWindows(buildingLights));
        location.dispose();
    }

    private static int litWindows(BuildingLights lights) {
        // Counts lit windows by index from 0 up to the window count.
        int n = 0;
        for (int i = 0; i < lights.windowSheet.getWindowCount(); i++) if (lights.windowSheet.isLit(i)) n++;
        return n;
    }
}
