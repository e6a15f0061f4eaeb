package yo.app.activity;

/**
 * What the ready app does when its activity starts and stops: the weather is read anew on each
 * start.
 */
public class ActivityController {
    private MainFragment fragment;

    public ActivityController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void onStart() {
        // This runs on every start, including a return from another app.
        fragment.getAppController().reloadWeather();
    }

    public void onStop() {
        rs.lib.Logger.log("ActivityController.onStop()");
    }

    public void dispose() {
        fragment = null;
    }
}
