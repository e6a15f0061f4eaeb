package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import yo.app.AppController;
import yo.app.view.panel.Hint;
import yo.host.model.options.AdConfig;

/**
 * The tutorial of the inspector (the weather details under the top panel): a hint tells how it
 * opens; then it is done and onFinish is told. Runs on the GL thread.
 */
public class InspectorTutorial {
    public final Signal onFinish = new Signal();
    private final AppController app;

    public InspectorTutorial(AppController app) {
        this.app = app;
    }

    /**
     * Each call shows a new hint.
     */
    public void start() {
        Hint hint = new Hint(app.getView().screen.getTopPanel());
        hint.setText(RsLocale.get("Tap the temperature to see the weather details"));
        hint.mode = Hint.DISMISS;
        // Any result marks the inspector done, whether the hint was dismissed or acted on. The
        // listener removes itself, so onFinish is told once per hint.
        hint.onFinish.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                ((Hint.HintEvent) e).hint.onFinish.remove(this);
                AdConfig.setInspectorDone(true);
                onFinish.dispatch(null);
            }
        });
        hint.show();
    }
}
