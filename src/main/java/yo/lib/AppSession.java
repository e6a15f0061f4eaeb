package yo.lib;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rs.lib.atlas.TextureAtlas;

/**
 * The app's session on one thread (the GL thread of its stage view): the loaded UI atlas
 * (engine) that the HUD's images come from. create() opens the session of a thread, current()
 * is the session of the calling thread, dispose() ends it. The app name and the landscape folders
 * of the shared storage are kept for the whole process.
 */
public class AppSession {
	/**
	 * One session per thread. Guarded by the class lock, which the static synchronized methods
	 * take.
	 */
	private static final Map<Thread, AppSession> sessions = new HashMap<>();
	private static String appName;
	/**
	 * The UI atlas, set once the UI preload has finished.
	 */
	public TextureAtlas engine;
	private final Thread thread;

	private AppSession(Thread thread) {
		this.thread = thread;
	}

	public static synchronized AppSession create(Thread thread) {
		AppSession session = new AppSession(thread);
		// Replaces any earlier session of the same thread; that older session's dispose() then
		// leaves the new one in place.
		sessions.put(thread, session);
		return session;
	}

	/**
	 * The session of the calling thread, or null when it has none.
	 */
	public static synchronized AppSession current() {
		return sessions.get(Thread.currentThread());
	}

	public synchronized void dispose() {
		synchronized (AppSession.class) {
			// Removes the entry only while it is still this session, so disposing a replaced
			// session keeps the thread's newer one.
			if (sessions.get(thread) == this) sessions.remove(thread);
		}
		engine = null;
	}

	public static void setAppName(String name) {
		appName = name;
	}

	/**
	 * The folder of the landscapes that the app of the given folder name keeps on the shared
	 * storage.
	 */
	public static String getStorageLandscapeDir(String appFolder) {
		// For appFolder "X": <external storage>/X/landscape.
		return new File(new File(Environment.getExternalStorageDirectory(), appFolder), "landscape").getAbsolutePath();
	}
}
