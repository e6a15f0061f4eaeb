package yo.app.activity.guide;

/**
 * One screen of the onboarding that ActionController shows; it tells the controller when it is
 * over.
 */
public abstract class ActionScreen {
    protected final ActionController controller;
    private boolean finished;

    public ActionScreen(ActionController controller) {
        this.controller = controller;
    }

    protected abstract void start();

    /**
     * Ends the screen without showing more of it.
     */
    protected void cancel() {
        // The screen is marked finished without telling the controller, so a later finish() does
        // nothing.
        finished = true;
    }

    protected void finish() {
        // The controller is told at most once.
        if (finished) return;
        finished = true;
        controller.onScreenFinish(this);
    }

    public boolean isFinished() {
        return finished;
    }
}
