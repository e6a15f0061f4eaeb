package yo.app.activity;

/**
 * The landscape controller of MainFragment (the app controller's is
 * yo.app.controller.LandscapeController).
 */
public class LandscapeController {
    /**
     * This is fixed for the controller's whole life.
     */
    private final MainFragment fragment;

    public LandscapeController(MainFragment fragment) {
        this.fragment = fragment;
    }
}
