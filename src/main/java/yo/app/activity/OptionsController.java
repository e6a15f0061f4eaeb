package yo.app.activity;

/**
 * Brings the screen in line with the options after they may have changed (settings, location
 * list, a navigation screen).
 */
public class OptionsController {
    private MainFragment fragment;

    public OptionsController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void refresh() {
        // Nothing is refreshed while the app is preloading.
        if (fragment.getAppController().isPreloading()) return;
        fragment.applySystemUi();
        fragment.getAppController().getController().refresh();
    }

    public void onNavigationResult() {
        refresh();
    }

    public void dispose() {
        fragment = null;
    }
}
