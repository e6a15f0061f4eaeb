package yo.host.model.options;

import android.content.pm.PackageManager;

import java.util.Date;

import org.json.JSONArray;

import rs.lib.RsSystem;
import rs.lib.time.TimeUtils;
import yo.host.Host;

/**
 * The app's general state in the options (node "app"): launches, install id, version, fetch time,
 * what the user has done and seen, display switches and the ad-free time.
 */
public class AdConfig {
	/**
	 * Every key of this class is kept under this one node.
	 */
	private static final String NODE = "app";
	/**
	 * The ad-free time a reward gives.
	 */
	private static final long REWARD_MS = 7L * 24 * 60 * 60 * 1000;

	private static boolean getBoolean(String key, boolean defaultValue) {
		return Prefs.getBoolean(NODE, key, defaultValue);
	}

	private static void setBoolean(String key, boolean value) {
		Prefs.put(NODE, key, value);
	}

	private static Date getDate(String key) {
		long ms = Prefs.getLong(NODE, key, 0);
		// A stored 0 means never set, which reads as null.
		return ms == 0 ? null : new Date(ms);
	}

	public static String getLastLaunchDate() {
		return Prefs.getString(NODE, "lastLaunchDate");
	}

	public static long getLaunchCount() {
		return Prefs.getLong(NODE, "launchCount", 0);
	}

	/**
	 * Stores the count of launches; the first launch of a day also counts one more launch day.
	 */
	public static void setLaunchCount(long n) {
		Prefs.put(NODE, "launchCount", n);
		// Only the first call of a day counts a launch day; later calls that day store only the
		// count. On the first launch ever, no stored date matches, so the launch day becomes 1.
		String today = TimeUtils.formatIsoDate(TimeUtils.getNow());
		if (!today.equals(getLastLaunchDate())) {
			// The launch day is read before the new date is stored.
			Prefs.put(NODE, "launchDay", getLaunchDay() + 1);
			Prefs.put(NODE, "lastLaunchDate", today);
		}
	}

	/**
	 * The number of days the app was launched on, today included.
	 */
	public static long getLaunchDay() {
		return Prefs.getLong(NODE, "launchDay", 0);
	}

	public static String getInstallId() {
		return Prefs.getString(NODE, "installId");
	}

	public static void setInstallId(String value) {
		Prefs.put(NODE, "installId", value);
	}

	/**
	 * The version code of the app that was installed first.
	 */
	public static void setVersionCode(int value) {
		Prefs.put(NODE, "versionCode", value);
	}

	public static int getPreviousVersionCode() {
		// The value is stored as a long and read back as an int.
		return (int) Prefs.getLong(NODE, "versionCode", 0);
	}

	public static Date getLastFetchTime() {
		return getDate("lastFetchTime");
	}

	public static void setLastFetchTime(Date date) {
		Prefs.put(NODE, "lastFetchTime", date.getTime());
	}

	public static void setLastExitTime(Date date) {
		Prefs.put(NODE, "lastExitTime", date.getTime());
	}

	/**
	 * The difference of the device's clock to the server's, in minutes.
	 */
	public static void setGmtCorrection(int minutes) {
		Prefs.put(NODE, "gmtCorrection", minutes);
	}

	public static Date getFirstLocationKnownTime() {
		return getDate("firstLocationKnownTime");
	}

	/**
	 * Sensitivity of the shake gesture, 0 (off) to 1.
	 */
	public static float getSensitivity() {
		// When unset, 0.5 is used, which makes HostState's threshold 3 - 2 * 0.5 = 2 g.
		return Prefs.getFloat(NODE, "sensitivity", 0.5f);
	}

	public static boolean isDigestsDiscarded() {
		return getBoolean("digestsDiscarded", false);
	}

	public static void setDigestsDiscarded() {
		setBoolean("digestsDiscarded", true);
	}

	public static boolean isRegionsUpgraded() {
		return getBoolean("regionsUpgraded", false);
	}

	public static void setRegionsUpgraded() {
		setBoolean("regionsUpgraded", true);
	}

	public static boolean isDayHintShown() {
		return getBoolean("dayHintShown", false);
	}

	public static boolean isTimeHintShown() {
		return getBoolean("timeHintShown", false);
	}

	public static boolean isLocationHintShown() {
		return getBoolean("locationHintShown", false);
	}

	public static boolean isWeatherHintShown() {
		return getBoolean("weatherHintShown", false);
	}

	public static boolean isLocationPickDone() {
		return getBoolean("locationPickDone", false);
	}

	public static boolean isInspectorDone() {
		return getBoolean("inspectorDone", false);
	}

	public static boolean isTutorialDone() {
		return getBoolean("tutorialDone", false);
	}

	public static boolean isTutorialSkipped() {
		return getBoolean("tutorialSkipped", false);
	}

	public static boolean isOnboardingDone() {
		return getBoolean("onboardingDone", false);
	}

	public static boolean isWelcomeDone() {
		return getBoolean("welcomeDone", false);
	}

	public static boolean isRateDisabled() {
		return getBoolean("rateDisabled", false);
	}

	public static boolean isPhotoLandscapeDone() {
		return getBoolean("photoLandscapeDone", false);
	}

	public static void onPhotoLandscapeCreated() {
		setBoolean("photoLandscapeDone", true);
	}

	public static void onLandscapeSelected() {
		// Each call adds one; the first call stores 1.
		Prefs.put(NODE, "landscapeSelectCount", Prefs.getLong(NODE, "landscapeSelectCount", 0) + 1);
	}

	/**
	 * Remembers a landscape of the catalogue that the user has chosen.
	 */
	public static void rememberLandscape(String landscapeId) {
		Object value = Prefs.get(NODE, "rememberedLandscapes");
		// When nothing is stored yet, or the value is not an array, a new array is started.
		JSONArray ids = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			// Each id is kept once, in the order it was first chosen.
			if (landscapeId.equals(ids.optString(i))) return;
		}
		ids.put(landscapeId);
		// The grown list is put back under the same key.
		Prefs.put(NODE, "rememberedLandscapes", ids);
	}

	public static boolean isExternalStorageWarningEnabled() {
		// Defaults: the warning, status bar, widget area and fun are on until turned off; full
		// screen is off.
		return getBoolean("externalStorageWarning", true);
	}

	public static void setExternalStorageWarningEnabled(boolean value) {
		setBoolean("externalStorageWarning", value);
	}

	public static boolean isStatusBarVisible() {
		return getBoolean("statusBarVisible", true);
	}

	public static boolean isFullScreen() {
		return getBoolean("fullScreen", false);
	}

	public static boolean isWidgetAreaEnabled() {
		return getBoolean("widgetArea", true);
	}

	public static boolean isFunEnabled() {
		return getBoolean("fun", true);
	}

	public static void setFunEnabled(boolean value) {
		setBoolean("fun", value);
	}

	public static void onRated() {
		// The rated flag is kept in RatingPrefs, not under this node.
		RatingPrefs.setRated();
	}

	/**
	 * The Free edition is installed beside this one.
	 */
	public static boolean isFreeEditionInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// makes the answer false.
			RsSystem.getInstance().getContext().getPackageManager().getPackageInfo("yo.app.free", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * No ads: the purchases are not limited, or a reward's ad-free time runs.
	 */
	public static boolean isAdFree() {
		// Without limits there are no ads, whatever the reward time says.
		if (!Host.getInstance().getModel().getPurchases().isLimited()) return true;
		// When the user has never been rewarded, adFreeUntil is 0, which is always in the past.
		return System.currentTimeMillis() < Prefs.getLong(NODE, "adFreeUntil", 0);
	}

	/**
	 * Ads are shown.
	 */
	public static boolean isEnabled() {
		return !isAdFree();
	}

	/**
	 * Starts the ad-free time of a reward.
	 */
	public static void giveReward() {
		// The reward lasts 7 days, 604,800,000 ms. A new reward restarts from now: with 2 days
		// left, the ad-free time becomes 7 days, not 9.
		Prefs.put(NODE, "adFreeUntil", System.currentTimeMillis() + REWARD_MS);
	}

	public static void setLocationPickDone(boolean value) {
		setBoolean("locationPickDone", value);
	}

	public static void setInspectorDone(boolean value) {
		setBoolean("inspectorDone", value);
	}

	public static void setTutorialDone(boolean value) {
		setBoolean("tutorialDone", value);
	}

	public static void setTutorialSkipped(boolean value) {
		setBoolean("tutorialSkipped", value);
	}

	public static void setOnboardingDone(boolean value) {
		setBoolean("onboardingDone", value);
	}

	public static void setWelcomeDone(boolean value) {
		setBoolean("welcomeDone", value);
	}
}
