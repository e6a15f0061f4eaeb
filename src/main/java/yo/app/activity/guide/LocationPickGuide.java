package yo.app.activity.guide;

import rs.lib.locale.RsLocale;
import yo.host.model.options.AdConfig;

/**
 * Points out where another location is picked: a hint on the top panel, shown once.
 */
public class LocationPickGuide extends TimedGuide {

    public LocationPickGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void launch() {
        // Marked done before the hint shows, so a hint cut short is not shown again.
        AdConfig.setLocationPickDone(true);
        showHint(RsLocale.get("Tap here to pick another location"), null);
    }
}
