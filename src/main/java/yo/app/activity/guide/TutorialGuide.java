package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import yo.app.AppController;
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
        final AppController app = getAppController();
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                Hint hint = new Hint(app.getView().screen.getTopPanel());
                hint.setText(RsLocale.get("Swipe the time bar to see the weather of another hour"));
                hint.mode = Hint.DISMISS;
                hint.onFinish.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        Hint.HintEvent event = (Hint.HintEvent) e;
                        event.hint.onFinish.remove(this);
                        if (event.result == Hint.DISMISS) {
                            AdConfig.setTutorialSkipped(true);
                        } else {
                            AdConfig.setTutorialDone(true);
                        }
                        finishOnGlThread();
                    }
                });
                hint.show();
            }
        });
    }
}
