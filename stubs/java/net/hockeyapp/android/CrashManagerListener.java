/*
 * Plain stand-in for HockeyApp's crash report listener: the app says whether crashes would be sent
 * without asking; the stand-in CrashManager sends none.
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {

	public boolean shouldAutoUploadCrashes() {
		return false;
	}
}
