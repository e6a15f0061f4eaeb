package yo.app;

import rs.lib.LibConfig;

/**
 * The debug menu over the app view, shown while LibConfig.menuMode is on.
 */
public class MenuController {
    private final AppController app;

    public MenuController(AppController app) {
        this.app = app;
    }

    /**
     * Closes the menu: the app leaves the menu mode.
     */
    public void close() {
        // The menu shows while this flag is on, so clearing it is all that closing takes.
        LibConfig.menuMode = false;
    }
}
