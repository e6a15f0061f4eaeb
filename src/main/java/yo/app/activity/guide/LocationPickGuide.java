package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import yo.app.AppController;
import yo.app.view.panel.Hint;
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
        AdConfig.setLocationPickDone(true);
        final AppController app = getAppController();
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                Hint hint = new Hint(app.getView().screen.getTopPanel());
                hint.setText(RsLocale.get("Tap here to pick another location"));
                hint.mode = Hint.DISMISS;
                hint.onFinish.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        ((Hint.HintEvent) e).hint.onFinish.remove(this);
                        finishOnGlThread();
                    }
                });
                hint.show();
            }
        });
    }
}
