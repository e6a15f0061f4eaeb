package yo.app.activity;

import java.util.ArrayList;

import rs.lib.util.RsUtil;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * Remembers the locations the screen went through, so that Back returns to the location shown
 * before.
 */
public class LocationPresenter {
    private final MobileAppController app;
    private final MainFragment fragment;
    private final ArrayList<String> history = new ArrayList<>();
    private String currentId;

    public LocationPresenter(MobileAppController app, MainFragment fragment) {
        this.app = app;
        this.fragment = fragment;
    }

    public void selectLocation(String id) {
        // Only Location.ID_HOME selects the home.
        selectLocation(id, Location.ID_HOME.equals(id));
    }

    /**
     * The screen goes to the location (the home when isHome); the one shown before is remembered.
     */
    public void selectLocation(String id, boolean isHome) {
        String target = isHome ? Location.ID_HOME : id;
        String previous = currentId;
        // On the first selection, the previous location comes from the model, once the host has
        // loaded.
        if (previous == null && Host.getInstance().isLoaded()) {
            previous = Host.getInstance().getModel().getLocationManager().getSelectedId();
        }
        // Reselecting the location already shown adds nothing; A then A leaves the history empty.
        if (previous != null && !RsUtil.equal(previous, target)) history.add(previous);
        currentId = target;
    }

    /**
     * Goes back to the location shown before.
     *
     * @return false when there is none to go back to
     */
    public boolean handleBack() {
        if (history.isEmpty()) return false;
        // The entry taken off becomes current without being pushed again, so repeated Back walks
        // further back.
        final String id = history.remove(history.size() - 1);
        currentId = id;
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        lm.selectLocation(id, Location.ID_HOME.equals(id));
        lm.apply();
        // This runs later through glController, and a fragment disposed in the meantime is
        // skipped.
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isDisposed()) return;
                app.resolveCurrent(true);
            }
        });
        return true;
    }

    public void dispose() {
        history.clear();
    }
}
