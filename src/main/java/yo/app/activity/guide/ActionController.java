/*
 * next picks the first step not yet done, judged by the AdConfig flags. Each screen reports back
 * through onScreenFinish, which calls next again, so the steps chain until GuideManager takes
 * over. showScreen cancels the screen it replaces, and a cancelled screen never reports back,
 * because cancel marks it finished.
 */
package yo.app.activity.guide;

import yo.app.activity.MainFragment;
import yo.host.model.options.AdConfig;

/**
 * The onboarding of MainFragment: at its start, the welcome (StartScreen) until it was seen, then
 * the discovery of the landscape gallery (GalleryDiscoveryScreen) until it was done; after them
 * the guides of GuideManager.
 */
public class ActionController {
    private final MainFragment fragment;
    private ActionScreen currentScreen;
    private GuideManager guideManager;
    private boolean started;

    public ActionController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public MainFragment getFragment() {
        return fragment;
    }

    public void start() {
        started = true;
        next();
    }

    private void next() {
        // The flags are read anew on each call, so a screen that finishes without its flag being
        // set is followed by a new screen of the same kind.
        if (!AdConfig.isWelcomeDone()) {
            showScreen(new StartScreen(this));
            return;
        }
        if (!AdConfig.isOnboardingDone()) {
            showScreen(new GalleryDiscoveryScreen(this));
            return;
        }
        guideManager = new GuideManager(fragment);
        guideManager.startFirstGuide();
    }

    public ActionScreen getCurrentScreen() {
        return currentScreen;
    }

    public void showScreen(ActionScreen screen) {
        if (currentScreen != null) currentScreen.cancel();
        currentScreen = screen;
        screen.start();
    }

    void onScreenFinish(ActionScreen screen) {
        // A finish from a screen that has already been replaced is ignored.
        if (screen != currentScreen) return;
        currentScreen = null;
        // After dispose, started is false and the chain stops. A non-null guideManager means the
        // guides are already running, so no second manager is made.
        if (started && guideManager == null) next();
    }

    public void dispose() {
        // Cleared first, so that a screen finishing during teardown does not start the next step.
        started = false;
        if (currentScreen != null) currentScreen.cancel();
        currentScreen = null;
        if (guideManager != null) guideManager.cancel();
        guideManager = null;
    }
}
