package yo.app.activity.guide;

import rs.lib.locale.RsLocale;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Tells of a new landscape made for the home location and offers to open it; the home's new
 * landscapes are then marked as told.
 */
public class LocationNotifyGuide extends Guide {

    public LocationNotifyGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void onStart() {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        String homeId = lm.getFixedHomeId();
        String[] landscapeIds = lm.findLandscapesToNotifyAbout(homeId);
        // All of the home's new landscapes are marked before the dialog shows, so they are told of
        // once even if the dialog is ignored. Only the first one is named.
        lm.markAllLandscapesNotified(homeId);
        if (landscapeIds.length != 0) {
            String landscapeId = landscapeIds[0];
            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
            // A missing info or manifest gives an empty name rather than a failure.
            String name = info != null && info.getManifest() != null ? info.getManifest().getName() : "";
            manager.showOpenDialog(RsLocale.get("New landscape"),
                    RsLocale.format("Landscape \"{0}\" is made for your location", new String[]{name}), landscapeId);
        }
        // The guide stops at once and does not wait for the dialog's answer.
        stop();
    }
}
