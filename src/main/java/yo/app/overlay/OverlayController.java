package yo.app.overlay;

import yo.app.AppController;

/**
 * The overlay of the app controller.
 */
public class OverlayController {
    private final AppController app;

    /**
     * Only holds the app controller.
     */
    public OverlayController(AppController app) {
        this.app = app;
    }
}
