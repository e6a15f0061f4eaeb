/*
 * Checks the guides, offers and seasonal features that depend on the launch day, the clock and the
 * edition: the welcome and landscape hint, the photo and rate offers, holiday badges, the ball
 * game, the egg hunt, and the free edition's interstitial. Time moves through TimeUtils' override
 * date and the default TimeZone. App.restart keeps the stored preferences, so AdConfig's launch
 * day counts up from one start to the next. resetClock sets back the override date, the zone and
 * App.edition after each test, because all three are static.
 */
package yo.app.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.media.SoundPool;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point;
import rs.lib.sound.SoundManager;
import rs.lib.time.TimeUtils;
import yo.app.R;
import yo.app.controller.LandscapeController;
import yo.app.hero.motion.AppTask;
import yo.app.view.ideabulb.ChristmasWidget;
import yo.app.view.ideabulb.EggHuntWidget;
import yo.app.view.ideabulb.WidgetContainer;
import yo.app.view.ideabulb.WorldCupWidget;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.AdConfig;
import yo.host.model.options.RatingPrefs;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.LocationManager;
import yo.test.App;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuideTest {
    /**
     * Milliseconds in a day: 24*60*60*1000 = 86 400 000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Captured when the class loads and put back after each test, because one test moves the
     * default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void resetClock() {
        TimeUtils.setOverrideDate(null);
        TimeZone.setDefault(ZONE);
        App.edition = null;
    }


    /** The first visible object of this name in a display tree. */
    private static DisplayObject find(DisplayObject o, String name) {
        // Unlike App.find, an invisible object hides its whole subtree, so hint() is null whenever
        // the hint is not shown.
        if (!o.isVisible()) return null;
        if (name.equals(o.name)) return o;
        if (!(o instanceof DisplayObjectContainer)) return null;
        for (DisplayObject child : ((DisplayObjectContainer) o).children) {
            DisplayObject found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    /** The badge of this kind in the HUD's badge row, when the row holds it. */
    private static <T> T badge(DisplayObject o, Class<T> cls) {
        // Only objects whose parent is a WidgetContainer count, so the same class placed elsewhere
        // is not taken.
        return cls.cast(App.find(o, d -> cls.isInstance(d) && d.parent instanceof WidgetContainer));
    }

    /** The clock moves to this date; the app's next weather reload brings its day to it. */
    private static void setDate(App app, Date date) {
        TimeUtils.setOverrideDate(date);
        app.controller.reloadWeather();
    }

    private static DisplayObject hint(App app) {
        return find(app.controller.getView().getStage(), "hint");
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing, so a dismissed one reads as none.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void firstLaunchWelcomesThenShowsTheWayToTheLandscapesOnce() throws Exception {
        App app = App.start();
        Loop.until(() -> shownDialog() != null);
        android.app.AlertDialog welcome = (android.app.AlertDialog) shownDialog();
        assertNull(hint(app));
        // The welcome's positive button marks the welcome done, and the hint then appears.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Loop.until(() -> AdConfig.isWelcomeDone() && hint(app) != null);
        app.tap(hint(app));
        // The hint starts a screen for a result, and the request carries the gallery and camera
        // discovery extra set to true.
        Loop.until(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false));
        assertFalse(AdConfig.isOnboardingDone());
        // Onboarding is marked done only when the result comes back, not when the screen opens.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(AdConfig.isOnboardingDone());

        App second = app.restart();
        // A null current screen means no guide is running on this launch.
        Loop.until(() -> second.fragment.getActionController().getCurrentScreen() == null);
        assertNull(hint(second));
        assertNull(shownDialog());

        // the other first guides were done, the home was fixed; on the third launch day, at midday
        // by the device's clock, the photo offer comes
        AdConfig.setLocationPickDone(true);
        AdConfig.setInspectorDone(true);
        AdConfig.setTutorialDone(true);
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        lm.setFixedHomeId("gn:2640729");
        lm.apply();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Picks the zone whose local hour is midday now. With the UTC hour at 9, the offset is 12
        // - 9 = +3, giving "GMT+03:00"; at 20 it is -8, giving "GMT-08:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utc.get(Calendar.HOUR_OF_DAY))));
        // One day ahead of now gives launch day 2, and two days ahead below gives launch day 3.
        TimeUtils.setOverrideDate(new Date(System.currentTimeMillis() + DAY));
        App third = second.restart();
        assertEquals(2, AdConfig.getLaunchDay());
        Loop.until(() -> third.fragment.getActionController().getCurrentScreen() == null);
        assertNull(shownDialog());
        TimeUtils.setOverrideDate(new Date(System.currentTimeMillis() + 2 * DAY));
        App fourth = third.restart();
        assertEquals(3, AdConfig.getLaunchDay());
        Loop.until(() -> shownDialog() != null);
        Dialog offer = shownDialog();
        // The offer is recognized by its Add button.
        assertEquals("Add", ((Button) offer.findViewById(R.id.add_button)).getText().toString());
        CheckBox remind = offer.findViewById(R.id.alert_checkbox);
        // The remind checkbox starts checked, so cancelling the dialog counts as remind later.
        assertTrue(remind.isChecked());
        offer.cancel();
        Loop.until(() -> !offer.isShowing());
        // remind me later: the offer comes back after three more launch days
        assertEquals(6, RatingPrefs.getNextDay(RatingPrefs.PHOTO_LANDSCAPE));
        // The fifth start falls on the same day as the fourth, so the offer must stay away.
        App fifth = fourth.restart();
        Loop.until(() -> fifth.fragment.getActionController().getCurrentScreen() == null);
        assertNull(shownDialog());
        fifth.stop();
    }

    @Test
    public void christmasAndWorldCupBadgesComeAndGoWithTheDate() throws Exception {
        // Date's deprecated constructors count years from 1900 and months from 0, so month 11 is
        // December of the current year.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1900;
        TimeUtils.setOverrideDate(new Date(year, 11, 10, 12, 0));
        App app = App.start();
        DisplayObject hud = app.controller.getView().screen;
        assertNull(badge(hud, ChristmasWidget.class));
        setDate(app, new Date(year, 11, 20, 12, 0));
        Loop.until(() -> badge(hud, ChristmasWidget.class) != null);
        assertEquals("[4]", App.texts(badge(hud, ChristmasWidget.class)).toString());
        setDate(app, new Date(year, 11, 26, 12, 0));
        // By day 26 the Christmas badge is gone again.
        Loop.until(() -> badge(hud, ChristmasWidget.class) == null);
        // the 2018 world cup: June 14 to July 14
        setDate(app, new Date(118, 5, 20, 12, 0));
        Loop.until(() -> badge(hud, WorldCupWidget.class) != null);
        setDate(app, new Date(118, 6, 16, 12, 0));
        Loop.until(() -> badge(hud, WorldCupWidget.class) == null);
        app.stop();
    }

    /** The rate offer's dialog, when one is up. */
    private static Dialog rateOffer() {
        Dialog d = shownDialog();
        // Only a shown dialog with a rate button counts; other dialogs do not.
        return d != null && d.findViewById(R.id.rate_button) != null ? d : null;
    }

    /** Lets a timed guide's five quiet seconds pass. */
    private static void waitForTimedGuide() {
        // Six seconds covers the five quiet seconds with one to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void rateOfferComesOnItsLaunchDayOnlyInTheFreeEdition() throws Exception {
        // A one-element array, so the anonymous callback reads the flag's current value even after
        // the test changes it.
        boolean[] free = {true};
        // a free build: the edition's constant, set as the process starts
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPreCreated(Activity a, Bundle b) {
                // Runs before each activity's onCreate, so every restart sees the edition that
                // free[0] selects at that moment.
                HostModel.edition = free[0] ? HostModel.Edition.FREE : HostModel.Edition.UNLIMITED;
            }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        // launched on three days before, the first guides seen; the home is fixed on this fourth day
        App app = App.start("{\"app\": {\"launchDay\": 3, \"lastLaunchDate\": \"2000-01-01\", \"welcomeDone\": true, \"onboardingDone\": true,"
                + " \"locationPickDone\": true, \"inspectorDone\": true, \"tutorialDone\": true}}");
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        lm.setFixedHomeId("gn:2640729");
        lm.apply();
        App again = app.restart();
        assertEquals(4, AdConfig.getLaunchDay());
        waitForTimedGuide();
        // Day 4 in the free edition shows no rate offer.
        assertNull(rateOffer());
        free[0] = false;
        TimeUtils.setOverrideDate(new Date(System.currentTimeMillis() + DAY));
        App second = again.restart();
        assertEquals(5, AdConfig.getLaunchDay());
        waitForTimedGuide();
        // Day 5, not free, still shows none.
        assertNull(rateOffer());
        free[0] = true;
        TimeUtils.setOverrideDate(new Date(System.currentTimeMillis() + 2 * DAY));
        App third = second.restart();
        assertEquals(6, AdConfig.getLaunchDay());
        // Day 6 in the free edition again brings the offer.
        Loop.until(() -> rateOffer() != null);
        third.stop();
    }
    private static void touch(App app, int action, DisplayObject o, float x, float y) {
        // Converts game-local coordinates to stage coordinates, which is what the stage view's
        // touch handling takes.
        Point p = o.localToGlobal(new Point(x, y));
        long now = SystemClock.uptimeMillis();
        // Sends the event straight to the stage view with both down and event time set to now and
        // meta state 0.
        app.controller.getView().stageView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
    }

    @Test
    public void tappingTheWorldCupBadgeStartsTheBallGame() throws Exception {
        TimeUtils.setOverrideDate(new Date(118, 5, 20, 12, 0));
        App app = App.start();
        DisplayObject hud = app.controller.getView().screen;
        Loop.until(() -> badge(hud, WorldCupWidget.class) != null);
        app.tap(badge(hud, WorldCupWidget.class));
        LandscapeController controller = app.controller.getController();
        // Tapping the badge starts the game as the controller's current task.
        Loop.until(() -> controller.getCurrentTask() != null);
        AppTask game = controller.getCurrentTask();
        List<DisplayObject> balls = new ArrayList<>();
        // Only direct children named ball are counted, and the game must start three.
        for (DisplayObject o : game.children) if ("ball".equals(o.name)) balls.add(o);
        assertEquals(3, balls.size());
        DisplayObject ball = balls.get(0);
        float top = ball.getY();
        // Waits until the ball has fallen more than 20 units, so it is moving down before the
        // kick.
        Loop.until(() -> ball.getY() > top + 20);

        // a finger moved up under the falling ball: it is kicked up, with the kick sound
        float x = ball.getX(), y = game.getHeight() / 2;
        // Touches down at y + 10 and then moves to y: a swipe 10 units upward at the ball's x.
        touch(app, MotionEvent.ACTION_DOWN, game, x, y + 10);
        touch(app, MotionEvent.ACTION_MOVE, game, x, y);
        // SoundManager keeps its SoundPool in a private field. Reflection reaches it so that
        // Robolectric's ShadowSoundPool can report what was played.
        Field pool = SoundManager.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(app.controller.getSoundPlayer()));
        Loop.until(() -> App.texts(game).contains("1"));
        // The kick sound's path lies under the cache folder's sound directory.
        assertTrue(sounds.wasPathPlayed(new File(app.activity.getCacheDir(), "sound/soccer_kick.wav").getPath()));
        float[] highest = {ball.getY()};
        // Keeps the lowest y seen, because the ball can rise and fall between polls. The wait ends
        // once the ball has risen more than 100 above the finger.
        Loop.until(() -> (highest[0] = Math.min(highest[0], ball.getY())) < y - 100);
        touch(app, MotionEvent.ACTION_UP, game, x, y);

        // the balls stay between the side walls, and the game ends when all fell below the ground
        Loop.until(() -> {
            // Checked on every poll rather than only at the end, so a ball outside 0 to width at
            // any sampled moment fails.
            for (DisplayObject b : balls) assertTrue(b.getX() >= 0 && b.getX() <= game.getWidth());
            return controller.getCurrentTask() == null;
        });
        // Ending the game removes it from its parent.
        assertNull(game.parent);
        app.stop();
    }

    /** The egg lying in the landscape on the stage, shown or not. */
    private static EggActor egg(DisplayObject o) {
        // Null when no EggActor is in the tree.
        return (EggActor) App.find(o, d -> d instanceof EggActor);
    }

    @Test
    public void eggHuntCountsFoundEggsKeepsThemOverARestartAndRewardsTheLast() throws Exception {
        // Easter Sunday 2026
        TimeUtils.setOverrideDate(new Date(126, 3, 5, 12, 0));
        App app = App.start();
        DisplayObject stage = app.controller.getView().getStage();
        // Waits for the hunt's badge and for an egg shown in the current landscape.
        Loop.until(() -> badge(stage, EggHuntWidget.class) != null && egg(stage) != null && egg(stage).isVisible());
        assertEquals("[10]", App.texts(badge(stage, EggHuntWidget.class)).toString());
        app.tap(egg(stage));
        Loop.until(() -> !egg(stage).isVisible());
        // One found egg takes the badge from 10 to 9.
        assertEquals("[9]", App.texts(badge(stage, EggHuntWidget.class)).toString());

        App second = app.restart();
        DisplayObject stage2 = second.controller.getView().getStage();
        Loop.until(() -> badge(stage2, EggHuntWidget.class) != null && egg(stage2) != null);
        // After the restart, the found egg stays hidden and the count stays at 9, so found eggs
        // are stored.
        assertFalse(egg(stage2).isVisible());
        assertEquals("[9]", App.texts(badge(stage2, EggHuntWidget.class)).toString());

        // the other nine lie in landscapes this build does not hold: found as their eggs' taps find them
        EggHuntModel model = second.controller.getModel().getStageModel().eggHuntModel;
        // Set directly on HostModel so that the ad-free reward can be seen switching on.
        HostModel.edition = HostModel.Edition.FREE;
        assertFalse(AdConfig.isAdFree());
        // Marks every egg as found, including the one found by the tap before.
        for (int i = 0; i < EggHuntModel.EGG_COUNT; i++) model.setFound(model.getEgg(i));
        // The reward dialog's message names seven days without ads.
        Loop.until(() -> shownDialog() != null && shownDialog().findViewById(android.R.id.message) != null
                && ((android.widget.TextView) shownDialog().findViewById(android.R.id.message)).getText().toString().contains("No advertising for 7 days"));
        assertTrue(AdConfig.isAdFree());
        // Easter Sunday ends with the app open: the hunt's badge goes
        setDate(second, new Date(126, 3, 6, 0, 30));
        Loop.until(() -> badge(stage2, EggHuntWidget.class) == null);
        second.stop();
    }

    @Test
    public void inTheFreeEditionTheInterstitialLoadsNoAdAndTheAppGoesOn() throws Exception {
        App app = App.start();
        // The default edition has no interstitial owner.
        assertNull(Host.getInstance().getInterstitialOwner());
        // Read by the restart that follows; resetClock sets it back to null.
        App.edition = HostModel.Edition.FREE;
        App free = app.restart();
        // the free edition's host asks for an interstitial as it starts; none loads, none shows
        assertNotNull(Host.getInstance().getInterstitialOwner());
        // Thirty seconds give the interstitial time to load or show. Nothing starts, the activity
        // does not finish, and the HUD still shows text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(free.activity).getNextStartedActivity());
        assertFalse(free.activity.isFinishing());
        assertFalse(free.hudTexts().isEmpty());
        free.stop();
    }
}
