/*
 * Counts started and resumed activities from the application's activity lifecycle callbacks and
 * derives one of three states from those counts: background when none are started, visible when
 * some are started but none resumed, and foreground when any is resumed. The start, stop, resume
 * and pause callbacks each change a counter and then call updateState, which recomputes the state
 * and fires stateChanged only when it differs. The other callbacks do nothing. Unbalanced
 * callbacks are absorbed where possible, so the counters stay non-negative and computeState does
 * not throw.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import rs.lib.Logger;
import rs.lib.event.Signal;

/**
 * Tracks typical application lifecycle.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	//states

	static public int STATE_FOREGROUND = 1;
	static public int STATE_VISIBLE = 2;
	static public int STATE_BACKGROUND = 3;

	//public

	/**
	 * Dispatched on state changed
	 */
	public Signal stateChanged = new Signal();

	/**
	 * One of foreground, visible or background values
	 */
	public int state = STATE_BACKGROUND;

	//private
	private static String TAG = "ActivityLifecycle";
	/**
	 * Activities resumed and not yet paused; any value above zero means foreground.
	 */
	private int resumedCount;
	/**
	 * Activities started and not yet stopped; this separates visible from background when nothing
	 * is resumed.
	 */
	private int startedCount;

	public ActivityLifecycleTracker() {

	}


	@Override
	public void onActivityResumed(Activity activity) {
		log("resumed, Activity=" + activity);
		resumedCount++;
		updateState();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		log("paused, Activity=" + activity);
		// A pause with no matching resume is reported and not counted, so resumedCount cannot drop
		// below zero and make updateState throw.
		if (resumedCount == 0) {
			Logger.severe("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
		}
		else {
			resumedCount--;
		}
		updateState();
	}

	@Override
	public void onActivityStarted(Activity activity) {

		startedCount++;
		updateState();

		log("started, Activity=" + activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		log("stopped, Activity=" + activity);

		// If the last started activity stops while resumes are still counted, the resume count is
		// cleared so computeState sees 0/0 and returns background instead of throwing on started=0
		// with resumed>0.
		if (startedCount == 0 && resumedCount > 0) {
			Logger.report("stopped(), started=0, resumed>0", "started=0 and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
			resumedCount = 0;
		}
		updateState();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	private void updateState() {
		// Negative counters mean more stop or pause calls were counted than start or resume calls;
		// this fails hard rather than computing a state from them.
		if (resumedCount < 0) throw new RuntimeException("resumed < 0");
		if (startedCount < 0) throw new RuntimeException("started < 0");

		int newState = computeState();
		// Listeners are notified only on a real change; for example, a second activity resuming
		// while already in the foreground dispatches nothing.
		if (state == newState) return;

		state = newState;
		log("change, this.state=" + stateName(newState));
		// The signal carries no payload, so listeners read the public state field for the new
		// value.
		stateChanged.dispatch(null);
	}

	private int computeState() {
		// With started=2 and resumed=1 this gives foreground, with started=1 and resumed=0 it
		// gives visible, and 0/0 gives background.
		if (startedCount == 0 && resumedCount == 0) return STATE_BACKGROUND;
		if (resumedCount > 0) {
			if (startedCount == 0) {
				throw new IllegalStateException("started=0 and resumed=" + resumedCount);
			}
			return STATE_FOREGROUND;
		}
		// resumed=0
		if (!(startedCount > 0)) {
			throw new IllegalStateException("started=" + (startedCount) + ", resumed=" + (resumedCount));
		}
		return STATE_VISIBLE;
	}

	/**
	 * Throws for any int other than the three state constants.
	 */
	public String stateName(int state) {
		if (state == STATE_FOREGROUND) return "foreground";
		if (state == STATE_VISIBLE) return "visible";
		if (state == STATE_BACKGROUND) return "background";
		throw new IllegalStateException("Unexpected state=" + state);
	}

	private void log(String s) {
		Log.d(TAG, s);
	}

}
