package rs.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.thread.ThreadController;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;

/**
 * The library context: the app's Context, the main-thread controller, connectivity and the
 * analytics tracker.
 */
public class RsSystem {
	private static RsSystem instance;

	/**
	 * Both the controller and the handler use the main looper, whatever thread creates the
	 * instance.
	 */
	public final ThreadController mainThread = new ThreadController(Looper.getMainLooper());
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private Tracker tracker;

	public static RsSystem getInstance() {
		// Made on the first call, with no lock.
		if (instance == null) instance = new RsSystem();
		return instance;
	}

	public static void init(Context context) {
		// Keeps the application context, so an Activity passed in is not held.
		getInstance().context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	public boolean isConnected() {
		// Needs init() first. No active network reads as not connected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void setTrackingId(String trackingId) {
		tracker = new Tracker(trackingId);
	}

	public Tracker getTracker() {
		// Without setTrackingId() a tracker with a null id is made and kept; a later
		// setTrackingId() replaces it.
		if (tracker == null) tracker = new Tracker(null);
		return tracker;
	}

	/**
	 * Moves the HUD's lower lines down (a debug switch).
	 */
	public static boolean hudOffsetEnabled;
	/**
	 * The ad banner is turned off for this run, or blocked (for example by a purchase being
	 * checked).
	 */
	public static boolean bannerDisabled;
	public static boolean bannerBlocked;

	/**
	 * Weather is neither loaded nor shown (a debug switch).
	 */
	public static boolean isWeatherDisabled;

	/**
	 * The time format of the system's settings (12 or 24 hours).
	 */
	public TimeFormat getTimeFormat() {
		// Reads the context, so init() must have run.
		return TimeUtils.getTimeFormat(context);
	}

	public FirebaseAnalytics firebaseAnalytics;
}
