package yo.app.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import yo.app.AppController;
import yo.app.activity.MainFragment;

/**
 * The state of the app's view: the moment shown (resetToLive()) and whether the view is locked
 * (while a task such as the ball game holds the screen). The app controller's view controller
 * turns the idle timer's tick into the app's idle signal; the fragment's, once started, brings
 * the view back to live time when the app goes idle.
 */
public class ViewController {
	private final AppController app;
	private boolean started;

	private final EventListener idleListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			resetToLive();
		}
	};

	public ViewController(AppController app) {
		this.app = app;
	}

	public ViewController(MainFragment fragment) {
		this(fragment.getAppController());
	}

	public void start() {
		started = true;
		// The listener is removed in dispose() only when start() ran.
		app.idleSignal.add(idleListener);
	}

	public void dispose() {
		// Only a started controller has a listener to remove; a second dispose() does nothing.
		if (started) app.idleSignal.remove(idleListener);
		started = false;
	}

	/**
	 * Shows the present time again.
	 */
	public void resetToLive() {
		Moment moment = app.getModel().getMomentModel().moment;
		moment.setLive();
		moment.apply();
	}

	public boolean isLocked() {
		// Locked exactly while the app controller has a current task.
		return app.getController().getCurrentTask() != null;
	}

	public void onIdleTick() {
		app.onIdle();
	}
}
