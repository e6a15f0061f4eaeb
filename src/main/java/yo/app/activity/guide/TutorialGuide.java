package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import yo.app.view.panel.Hint;
import yo.host.model.options.AdConfig;

/**
 * The tutorial: a hint on the top panel tells how the time of the landscape is changed; done once
 * shown, skipped when dismissed.
 */
public class TutorialGuide extends Guide {

    public TutorialGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void onStart() {
        showHint(RsLocale.get("Swipe the time bar to see the weather of another hour"), new EventListener() {
            @Override
            public void onEvent(Event e) {
                // A dismissal counts as skipped and any other result as done. The two flags are
                // kept apart.
                if (((Hint.HintEvent) e).result == Hint.DISMISS) {
                    AdConfig.setTutorialSkipped(true);
                } else {
                    AdConfig.setTutorialDone(true);
                }
            }
        });
    }
}
