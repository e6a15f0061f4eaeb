package yo.app.activity.guide;

import yo.host.Host;

/**
 * No home is known: the home search opens, and the guide ends when the app is back from it;
 * cancelled when no home was chosen there.
 */
public class LocationSearchGuide extends Guide {
    private boolean searchOpened;

    public LocationSearchGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void onStart() {
        searchOpened = true;
        getMainFragment().openHomeSearch("", true);
    }

    @Override
    protected void onResumed() {
        // Resumes before the search was opened are ignored.
        if (!searchOpened) return;
        // If still no home was chosen, the guide is cancelled rather than stopped.
        if (Host.getInstance().getModel().getLocationManager().getFixedHomeId() == null) {
            cancel();
        } else {
            stop();
        }
    }
}
