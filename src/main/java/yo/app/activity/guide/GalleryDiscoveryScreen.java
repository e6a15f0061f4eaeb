package yo.app.activity.guide;

import android.os.Bundle;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import yo.app.AppController;
import yo.app.view.panel.Hint;
import yo.host.model.options.AdConfig;

/**
 * Shows the way to the landscape gallery: a hint on the top panel whose action opens the
 * landscapes with their gallery and camera buttons pointed out. It is over (and not shown again)
 * when the user comes back from there or dismisses the hint.
 */
public class GalleryDiscoveryScreen extends ActionScreen {
    /**
     * The landscapes were opened from the hint and have not answered yet.
     */
    private boolean active;

    public GalleryDiscoveryScreen(ActionController controller) {
        super(controller);
    }

    @Override
    protected void start() {
        final AppController app = controller.getFragment().getAppController();
        // The hint is built on the GL thread. The screen may finish before this post runs, so it
        // checks again first.
        app.glController.post(new Runnable() {
            @Override
            public void run() {
                if (isFinished()) return;
                Hint hint = new Hint(app.getView().screen.getTopPanel());
                hint.setText(RsLocale.get("Tap \"Landscape\" button to open landscapes drawer"));
                hint.mode = Hint.DISMISS;
                hint.onAction = new Runnable() {
                    @Override
                    public void run() {
                        // The landscapes open on the main thread. The screen may finish between
                        // the tap and this post, hence the second check.
                        RsSystem.getInstance().mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinished()) return;
                                Bundle extras = new Bundle();
                                extras.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
                                // Set before the landscapes open, so isActive() is already true
                                // when they answer.
                                active = true;
                                controller.getFragment().openLandscapeOrganizer(extras);
                            }
                        });
                    }
                };
                hint.onFinish.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        Hint.HintEvent event = (Hint.HintEvent) e;
                        // The listener detaches on the first finish. Only a dismissal completes
                        // here; the action path completes when the landscapes come back.
                        event.hint.onFinish.remove(this);
                        if (event.result != Hint.DISMISS) return;
                        RsSystem.getInstance().mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // The isFinished() check keeps complete() from running twice.
                                if (!isFinished()) complete(true);
                            }
                        });
                    }
                });
                hint.show();
            }
        });
    }

    public boolean isActive() {
        return active;
    }

    /**
     * @param dismissed the user left the discovery without following it
     */
    public void complete(boolean dismissed) {
        active = false;
        rs.lib.Logger.log("GalleryDiscoveryScreen.complete(), dismissed=" + dismissed);
        // Onboarding is marked done on both paths, so the discovery is never offered again.
        AdConfig.setOnboardingDone(true);
        finish();
    }
}
