package yo.host.display;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.lib.stage.LandscapeChangeEvent;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

/**
 * Holds the landscape stage: init() makes it (the subclass knows the renderer and the model),
 * start() sets its landscapes playing, the present one and each one that follows.
 */
public abstract class StageHolder {
	private YoStage myStage;
	private boolean myIsStarted;

	private final EventListener onLandscapeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Landscape landscape = ((LandscapeChangeEvent) e).newLandscape;
			// A new landscape plays only once start() has run. When the stage is emptied, the null
			// landscape is skipped.
			if (landscape != null) landscape.setPlay(myIsStarted);
		}
	};

	/**
	 * The stage of this holder, made once.
	 */
	protected abstract YoStage createStage();

	public void init() {
		myStage = createStage();
		// The listener is added at init, so landscapes loaded before start() are set not playing.
		myStage.onLandscapeChange.add(onLandscapeChange);
	}

	public YoStage getStage() {
		return myStage;
	}

	public void start() {
		// init() must have run first, or myStage is null.
		myIsStarted = true;
		Landscape landscape = myStage.getLandscape();
		if (landscape != null) landscape.setPlay(true);
	}

	public void dispose() {
		myIsStarted = false;
		// The listener is removed before the stage is disposed. After this, getStage() is null
		// until init() runs again.
		myStage.onLandscapeChange.remove(onLandscapeChange);
		myStage.dispose();
		myStage = null;
	}
}
