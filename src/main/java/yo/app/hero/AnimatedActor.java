/*
 * Base class for a clipped UI control whose animation is driven by strict alternating calls to
 * startAnimation and stopAnimation. A second start or a stop with no run in progress throws.
 * Subclasses supply onStart and onStop, and each completed stop dispatches events with a null
 * payload.
 */
package yo.app.hero;

import rs.lib.ui.Control;
import rs.lib.event.Signal;

import yo.app.AppController;

public abstract class AnimatedActor extends Control {
	protected AppController app;
	protected boolean finished;

	private boolean running;
	
	public Signal events = new Signal();

	public AnimatedActor(AppController app) {
		super();

		this.app = app;
		
		setClipToBounds(true);
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		
		app = null;
	}

	public void startAnimation() {
		if(running) {
			throw new Error("Already running");
		}
		
		// The hook runs before running is set, so an exception in onStart leaves the actor
		// stopped.
		onStart();
		running = true;
	}

	public void stopAnimation() {
		if(!running) {
			throw new Error("Not running");
		}
		onStop();
		running = false;
		
		// Dispatch happens after running is cleared, so a listener may call startAnimation again.
		events.dispatch(null);
		
	}

	protected abstract void onStart();

	protected abstract void onStop();

	public boolean isFinished() {
		return finished;
	}

	public void runNow(Runnable r) {
		runDirect(r);
	}
	
	protected void runDirect(Runnable r) {
		r.run();
	}
}
