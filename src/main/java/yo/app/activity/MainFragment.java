/*
 * MainFragment runs the main app screen. In onCreateView it builds the helper controllers and a
 * MobileAppController, attaches that controller to the root layout, and then waits for the
 * controller's ready signal. That signal calls startApp, which sets appReady. Until then, intents,
 * activity results, launch parameters and storage permission results are parked in pending fields,
 * and startApp replays them. Lifecycle callbacks are forwarded to appController; once the app is
 * ready they also drive sound volume, system UI flags, idle timers and pending input. Screens
 * opened through beginExternalActivity raise resumeDepth, so their pause is not treated as the app
 * going to the background, and their results come back through handleActivityResult keyed by the
 * request codes. onDestroy sets destroyed first, so most runnables posted to the GL or main thread
 * become no-ops, and then it removes its listeners and disposes the controllers.
 */
package yo.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.deskclock.AlarmInitReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rs.lib.RsSystem;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.app.AppController;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.guide.ActionController;
import yo.app.activity.guide.ActionScreen;
import yo.app.activity.guide.GalleryDiscoveryScreen;
import yo.app.activity.guide.StartScreen;
import yo.app.model.AppModel;
import yo.app.view.AppView;
import yo.app.view.StageView;
import yo.app.view.ViewController;
import yo.app.view.panel.Panel;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.model.AppConfig;
import yo.host.model.HostModel;
import yo.host.model.options.AdConfig;
import yo.host.model.options.NotificationPrefs;
import yo.host.model.options.Options;
import yo.host.model.options.SoundOptions;
import yo.host.ui.RateDialog;
import yo.host.ui.UpgradeDialogs;
import yo.host.ui.widget.WidgetCreator;
import yo.host.ui.share.LandscapeShareController;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.radar.RadarActivity;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class MainFragment extends AppFragment {
	/**
	 * Permission request codes are delivered to onRequestPermissionsResult, not onActivityResult.
	 * PERMISSION_WRITE_EXTERNAL_STORAGE shares the value 2 with LOCATION_SEARCH_RESULT, but the
	 * two never meet because they travel through different callbacks.
	 */
	private static final int PERMISSION_ACCESS_FINE_LOCATION = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;

	/**
	 * Activity request codes. handleActivityResult dispatches on them, and each open method passes
	 * its own code to startActivityForResult.
	 */
	private static final int LOCATION_SEARCH_RESULT = 2;
	private static final int LANDSCAPE_ORGANIZER_RESULT = 3;
	private static final int SETTINGS_RESULT = 4;
	/**
	 * Used by both the Play services resolution intent and the error dialog. handleActivityResult
	 * has no case for it, so its result is only logged.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 6;
	private static final int CHANGE_LIVE_WALLPAPER_RESULT = 7;
	private static final int SKY_ERASER_RESULT = 8;
	private static final int LOCATION_PROPERTIES_RESULT = 9;
	private static final int RADAR_RESULT = 10;
	private static final int NAVIGATION_RESULT = 11;
	private static final int WEATHER_SETTINGS_RESULT = 12;
	private static final int SPEECH_RECOGNITION_RESULT = 13;
	private static final int LOCATION_ORGANIZER_SEARCH_RESULT = 14;

	/**
	 * When true, UI is not initialized.
	 */
	private boolean skipLifecycle;

	/**
	 * Static switch for verbose lifecycle logging. It is shared by every instance of the fragment.
	 */
	public static boolean debugMode;

	/**
	 * True once the Google Play services error dialog was shown.
	 * Static because fragment may be recreated without activity restart.
	 */
	private static boolean errorDialogShown;

	/**
	 * Holds the creation bundle until startApp, because the location organizer that restores from
	 * it is only built there.
	 */
	private Bundle savedState;

	/**
	 * Handler on the thread that created the fragment. showOverlayDelayed uses it to run after a
	 * short delay.
	 */
	private Handler handler = new Handler();

	private RelativeLayout rootLayout;
	private boolean hasWindowFocus = false;
	/**
	 * True between onStart and onStop. startApp reads it to run onStartTasks when the start
	 * already happened before the app became ready.
	 */
	private boolean started = false;

	/**
	 * Set exactly once, in startApp. It gates every call that needs the location organizer, the
	 * view controller, the timer start or the geo monitor handler.
	 */
	private boolean appReady = false;

	/**
	 * Becomes true in finishStartup after the location change and search button listeners are
	 * attached. onDestroy removes those listeners only when it is set.
	 */
	private boolean locationLoaded = false;
	private NavigationController navigationController;
	private OptionsController optionsController;
	private RateDialog rateDialog;
	protected MobileAppController appController;
	private ActivityController activityController;
	private AlarmController alarmController;
	private SessionController sessionController;
	private LandscapeController landscapeController;
	private WidgetCreator widgetCreator;
	private ViewController viewController;
	/**
	 * True from onPostResume until onPause. handleSettingsResult defers opening a follow-up screen
	 * while it is false.
	 */
	private boolean resumed = false;
	private ActionController actionController;
	private LandscapeShareController shareController;
	private HomeMenuController homeMenuController;

	/**
	 * True when there is no saved state. Only then is the launching intent handled in
	 * onCreateView, so recreating the fragment does not replay it.
	 */
	private boolean firstLaunch;
	/**
	 * -1 means no request. Otherwise it holds a settings result code to act on in onPostResume,
	 * once the fragment is resumed.
	 */
	private int pendingResultCode = -1;
	/**
	 * -2 means nothing stored. Any other value is the raw grant result of a storage permission
	 * request that finished before appReady; startApp delivers it to the callback.
	 */
	private int storagePermissionResult = -2;
	/**
	 * Non-null while a location permission request is outstanding. requestLocationPermission
	 * answers a second concurrent request with false instead of queuing it.
	 */
	private PermissionCallback permissionCallback;
	private PermissionCallback storagePermissionCallback;
	private rs.lib.util.Timer timeoutTimer;
    private LocationSearchController locationOrganizer;

	/**
	 * A single slot. A second result that arrives before the app is ready replaces the first, and
	 * an error is logged.
	 */
	private ActivityResultHolder pendingActivityResult;
	private LocationInfo locationInfo;
	private LocationPresenter locationPresenter;
	/**
	 * Launch parameters from the most recent onNewIntent. Only the latest is kept, and it is
	 * applied by processPendingInput once the app is ready and not paused.
	 */
	private LaunchParams pendingInput;
	/**
	 * Restored from saved state. onStartTasks reopens the location organizer when it is set and
	 * then clears it, so the reopen happens once.
	 */
	private boolean searchOpened;
	/**
	 * -1 means no Play services error is pending. Otherwise it holds the error code to show when
	 * the fragment next reaches onPostResume.
	 */
	private int playServicesError = -1;
	/**
	 * Number of external screens opened through beginExternalActivity whose pause has not yet
	 * arrived.
	 */
	private int resumeDepth = 0;
	private int createCount = 0;
	/**
	 * Wall clock time of the last stage touch, read through getStartTimeMillis. It stays 0 until
	 * the first touch.
	 */
	private long startTime = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (skipLifecycle) return;
		
		savedState = savedInstanceState;

		firstLaunch = savedInstanceState == null;
		// Seeded from the activity so that updateVolume and the processPendingInput check in
		// startApp see the real pause state even before onPause or onResume runs on this instance.
		paused = getMainActivity().isPaused();

		// The organizer's open flag is only read back on recreation; a fresh launch starts with
		// the organizer closed.
		if (!firstLaunch) {
			searchOpened = savedInstanceState.getBoolean("key_search_opened", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debugMode) rs.lib.Logger.log("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());
		
		Intent intent = getActivity().getIntent();
		long msec = System.currentTimeMillis();
		// Inflation happens before the skip check, so an instance that skips its lifecycle still
		// hands the activity a view.
		rootView = inflater.inflate(R.layout.mobile_root_fragment, container, false);
		if (skipLifecycle) {
			return rootView;
		}
		
		rs.lib.DeviceInfo.ready = false;
        // Removing the window background drawable means the window does not paint it underneath
        // the fragment's content.
        getActivity().getWindow().setBackgroundDrawable(null);

		// A host init failure shows a dialog that finishes the activity. Returning null leaves no
		// controllers created, so later lifecycle methods must not run on this instance. The
		// failed host set no instance, so it is read as the application.
		Host host = (Host) getActivity().getApplication();
		if (host.initError != null) {
			showStartupError(host.initError);
			skipLifecycle = true;
			return null;
		}
		
		createCount++;
		// The counter lives on this instance, so a second pass through onCreateView on the same
		// fragment is logged as an error but otherwise proceeds normally.
		if (createCount > 1) {
			rs.lib.Logger.error("MainFragment.onCreate() called more than 1 time, count=" + createCount);
		}
		
		if (AppConfig.store == HostModel.Store.BETA && !"beta".equals("development")) {
			checkForUpdates();
		}

		// These controllers receive this fragment and are created before appController. Most are
		// disposed one by one in onDestroy, in a fixed order.
		actionController = new ActionController(this);
		shareController = new LandscapeShareController(this);
		homeMenuController = new HomeMenuController(this);
		navigationController = new NavigationController(this);
		optionsController = new OptionsController(this);
		rateDialog = new RateDialog(this);
		activityController = new ActivityController(this);
		alarmController = new AlarmController(this);
		sessionController = new SessionController(this);
		landscapeController = new LandscapeController(this);

		rootLayout = (RelativeLayout) rootView.findViewById(R.id.main_content);

		if (firstLaunch) {
			// May open the sky eraser for an image intent, notify an alarm, or park the intent in
			// pendingIntent until startApp.
			handleIntent(intent);
		}

        // Launch parameters are read on every creation, including recreation, unlike handleIntent
        // above.
        LaunchParams launchInput = new LaunchParams();
		launchInput.readIntent(intent);
		
		appController = new MobileAppController(this);
		appController.launchParams = launchInput;
		// Wiring for startup: the location-set signal hides the splash, stage-ready attaches the
		// geo monitor handler, ready calls startApp, and wait-finished gets a no-op listener. All
		// four are added before create and attach, and onDestroy removes them.
		appController.locationSetSignal.add(hideSplashListener);
		appController.stageReadySignal.add(geoMonitorListener);
		appController.readySignal.add(startAppListener);
		appController.waitFinishedSignal.add(emptyListener);

		appController.create();
		appController.attach(rootLayout);

		((MainActivity) appController.getFragment().getActivity()).lifecycleSignal.add(applicationPauseListener);

		// Makes the hardware volume keys adjust the music stream while this screen is showing.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Single-shot 5 second timer. It re-applies system UI after the last stage touch;
		// stageTouchListener restarts it on each touch.
		timeoutTimer = new rs.lib.util.Timer(5000, 1);
		// A single-shot 5 second timer that re-applies the system UI after the last stage touch.
		// stageTouchListener restarts it on each touch.
		timeoutTimer.onTick.add(uiTimeoutListener);

		locationPresenter = new LocationPresenter(appController, this);
        // A location id passed in the launch intent is selected in the presenter right away,
        // before startApp runs.
        if (launchInput.locationId != null) {
            locationPresenter.selectLocation(launchInput.locationId);
        }

		rs.lib.Logger.log("MainFragment.onCreateView(), ms=" + (System.currentTimeMillis() - msec));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The presenter exists only when the lifecycle was not skipped.
		if (!skipLifecycle) locationPresenter.dispose();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		if (skipLifecycle) {
			super.onDestroy();
			return;
		}
		
		// Set before any teardown so that runnables already posted, which check destroyed, stop
		// touching the controllers that are about to be nulled.
		destroyed = true;
		if (debugMode) rs.lib.Logger.log("MainFragment.onDestroy()");

		appController.locationSetSignal.remove(hideSplashListener);
		appController.stageReadySignal.remove(geoMonitorListener);
		appController.waitFinishedSignal.remove(emptyListener);
		appController.readySignal.remove(startAppListener);

		rootLayout = null;

		// Records when the user left the main screen.
		AdConfig.setLastExitTime(new Date());

		if (shareController != null) {
			shareController.dispose();
		}
		homeMenuController.dispose();
		homeMenuController = null;

		if (actionController != null) {
			actionController.dispose();
			actionController = null;
		}
		if (widgetCreator != null) {
			widgetCreator.dispose();
			widgetCreator = null;
		}
		timeoutTimer.onTick.remove(uiTimeoutListener);
		timeoutTimer = null;

		navigationController.dispose();
		navigationController = null;

		optionsController.dispose();
		optionsController = null;

		rateDialog.reset();
		rateDialog = null;

		activityController.dispose();
		activityController = null;

		alarmController.dispose();
		alarmController = null;

		sessionController.dispose();
		sessionController = null;

		// viewController exists only if startApp ran, hence the null check.
		if (viewController != null) {
			viewController.dispose();
			viewController = null;
		}

		AppView appView = appController.getView();
		if (appView != null) {
			StageView stageView = appView.stageView;
			if (stageView != null) {
				// The rootLayout field was already nulled above, so the layout is looked up again
				// from rootView to detach the stage view.
				RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.main_content);
				stageView.onTouchSignal.remove(stageTouchListener);
				rootLayout.removeView(stageView);
			}
		}

		// The geo monitor handler, location organizer and options listener are only set up by
		// startApp, so they are torn down only when it ran.
		if (appReady) {
            GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
			monitor.setConnectionFailureHandler(null);

			locationOrganizer.destroy();

			Options.getLoaded().onChange.remove(reloadListener);
		}

		// The cached locationInfo is refreshed one last time before the change listener is
		// removed, so getLocationInfo still returns the latest info after destroy.
		if (locationLoaded) {
			Location location = appController.getModel().getLocation();
			locationInfo = location.getInfo();
			location.onChange.remove(locationChangeListener);

			appView.screen.getTopPanel().getSearchButton().onClick.remove(searchLaunchListener);
		}

		((MainActivity) appController.getFragment().getActivity()).lifecycleSignal.remove(applicationPauseListener);

		// appController is disposed last because the steps above still read its model, view and
		// fragment.
		appController.dispose();
		appController = null;
		
		rootView = null;

		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (skipLifecycle) return;
		long msec = System.currentTimeMillis();
		if (debugMode) rs.lib.Logger.log("MainFragment.onNewIntent(), action=" + ((intent != null) ? intent.getAction() : null));
		// Replacing the activity intent makes later getIntent calls return this new intent.
		if (getActivity() != null) getActivity().setIntent(intent);
        LaunchParams launchInput = new LaunchParams();
		launchInput.readIntent(intent);
		// Overwrites any earlier unapplied input. It is applied on the next onResume, or by
		// startApp if the app is not ready yet.
		pendingInput = launchInput;
		
		handleIntent(intent);
		rs.lib.Logger.log("MainFragment.onCreateView(), ms=" + (System.currentTimeMillis() - msec));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (skipLifecycle) return;
		// The organizer exists only after startApp. Its own state is saved only while it is open,
		// and onCreate reads the flag back.
		if (locationOrganizer != null) {
			boolean opened = locationOrganizer.isVisible();
			outState.putBoolean("key_search_opened", opened);
			if (opened) {
                locationOrganizer.saveState(outState);
			}
		}
	}

	@Override
	public void onStart() {
		if (skipLifecycle) {
			super.onStart();
			return;
		}
		long msec = System.currentTimeMillis();
		super.onStart();
		started = true;
		if (debugMode) rs.lib.Logger.log("MainFragment.onStart()");
		appController.onStart();
		
		// Before the app is ready, startApp runs onStartTasks itself once it sees started set.
		if (appReady) onStartTasks();
		rs.lib.Logger.log("MainFragment.onStart(), ms=" + (System.currentTimeMillis() - msec));
	}

	@Override
	public void onStop() {
		if (skipLifecycle) {
			super.onStop();
			return;
		}
		if (debugMode) rs.lib.Logger.log("MainFragment.onStop()");
		started = false;
		if (appReady) stopActivityTasks();
		appController.onStop();
		// The alarm controller stops even when the app never became ready, unlike the activity
		// tasks above, which are gated on appReady.
		alarmController.onStop();

		super.onStop();
	}

	@Override
	public void onPause() {
		if (skipLifecycle) {
			super.onPause();
			return;
		}
		if (debugMode) rs.lib.Logger.log("MainFragment.onPause()");
		super.onPause();

		// paused drives updateVolume, which mutes sound while paused. It must be set before
		// that call.
		paused = true;
		net.hockeyapp.android.Tracking.stopUsage(getActivity());

		resumed = false;

		// appController hears every pause. The alarm, volume, idle timer and cache steps below
		// need a ready app.
		appController.onPause();
		if (!appReady) return;
		alarmController.onPause();
		updateVolume();
		// resumeDepth counts external screens opened through beginExternalActivity. Each of those
		// pauses consumes one unit instead of being treated as the app going to the background.
		// Example: opening settings gives a depth of 1. The pause that follows lowers it to 0 and
		// skips onApplicationPaused. Only a pause at depth 0 starts the idle and reset timers.
		if (resumeDepth == 0) {
			onApplicationPaused();
		}
		else {
			resumeDepth--;
		}
		
		// Writes any buffered HTTP response cache to storage while the app is paused.
		flushHttpCache();
	}

	@Override
	public void onResume() {
		if (skipLifecycle) {
			super.onResume();
			return;
		}
		if (debugMode) rs.lib.Logger.log("MainFragment.onResume()");
		super.onResume();

		net.hockeyapp.android.Tracking.startUsage(getActivity());
		// Crash report upload is registered on every resume for premium builds.
		if (AppConfig.premium) checkCrashReports();

		paused = false;

		appController.onResume();
		// The volume is restored from options, the system UI is re-applied after the resume, and
		// input from a new intent is applied now.
		if (appReady) {
			updateVolume();
			applySystemUi();
			processPendingInput();
		}
		
		
		if (needsRefresh) {
			needsRefresh = false;
			getOptionsController().refresh();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (debugMode) rs.lib.Logger.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
		this.hasWindowFocus = hasFocus;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		rs.lib.Logger.log("onActivityResult(), requestCode=" + requestCode);
		// A result that arrives before startApp is kept and replayed there with doRender false.
		if (appReady) {
			handleActivityResult(requestCode, resultCode, data, true);
		} else {
			if (pendingActivityResult != null) {
				rs.lib.Logger.error("onActivityResult(), myAppReadyActivityResult is not null, overwritten");
			}
			pendingActivityResult =	new ActivityResultHolder(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPostResume() {
		if (debugMode) rs.lib.Logger.log("MainFragment.onPostResume()");
		resumed = true;
		// Settings asked for a follow-up screen while the fragment was not resumed; that screen is
		// opened now.
		if (pendingResultCode != -1) {
			openRequestedScreen(pendingResultCode);
			pendingResultCode = -1;
		}
		// Shows a Play services error that was recorded while paused. It does nothing when no
		// error is pending or the dialog has already been shown.
		geoMonitorCallback.showPlayServicesError();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (debugMode) rs.lib.Logger.log("MainFragment.onRequestPermissionsResult()");
		if (grantResults.length == 0) {
			// If request is cancelled, the result arrays are empty.
			return;
		}
		
		switch (requestCode) {
			case PERMISSION_ACCESS_FINE_LOCATION: {
				// The callback is read and cleared before it is invoked, so the callback itself
				// may start a new location request.
				PermissionCallback callback = permissionCallback;
				if (callback == null) return;
				
				permissionCallback = null;
				boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				callback.onResult(isGranted);
			}
			break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE: {
				boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// Before the app is ready, the raw result is stored and startApp delivers it.
				// handleStoragePermission clears the callback once it has been delivered.
				if (appReady) {
					handleStoragePermission(isGranted);
				}
				else {
					storagePermissionResult = grantResults[0];
				}
			}
				
			break;
		}
	}

	private void handleIntent(Intent intent) {
		if (debugMode) rs.lib.Logger.log("MainFragment.handleIntent(), intent: " + intent);
		
		String action = intent.getAction();
		Uri data = intent.getData();
		
        // Outside debug builds, if two edition packages are installed together, an uninstall
        // prompt is shown and the intent is neither handled nor parked.
        if (!rs.lib.LibConfig.debug) {
			boolean isUnlimitedEdition = HostModel.edition == HostModel.Edition.UNLIMITED;
			boolean uninstallFree = isUnlimitedEdition && rs.lib.util.AndroidUtil.isPackageInstalled(getActivity(), "yo.app.free");
			if (uninstallFree || (HostModel.edition == HostModel.Edition.FREE && rs.lib.util.AndroidUtil.isPackageInstalled(getActivity(), "yo.app"))) {
				UpgradeDialogs.showUninstallPrompt(getActivity());
				return;
			}
        }	
		
        // An image opened with ACTION_VIEW goes to the sky eraser, judged by its MIME type or its
        // URI, and nothing else is done with the intent.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
        	String mime = intent.getType();
        	Uri uri = intent.getData();
			if (rs.lib.util.MimeUtil.isImageMime(mime) || rs.lib.util.MimeUtil.isImageUri(uri)) {
				openSkyEraser(uri);
				return;
			}
        }
        
        // A shared image arrives in EXTRA_STREAM rather than in the intent data.
        if (Intent.ACTION_SEND.equals(action) && rs.lib.util.MimeUtil.isImageMime(intent.getType())) {
        	Uri uri = (android.net.Uri) intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        	openSkyEraser(uri);
        	return;
        }
		
		// The activity is told about a triggered alarm immediately, whether the app is ready or
		// not. handleAppIntent also passes the same intent to alarmController later.
		if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
			rs.lib.Logger.log("ACTION_ALARM_TRIGGERED");
			getMainActivity().onAlarmTriggered();
		}
		
		if (appReady) {
			handleAppIntent(intent);
		} else {
			// Only the latest intent is kept. startApp consumes it and clears the slot.
			pendingIntent = intent;
		}
	}

	private Intent pendingIntent;
	private rs.lib.event.EventListener hideSplashListener =	new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			hideSplash();
		}
	};

	private rs.lib.event.EventListener geoMonitorListener =	new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			attachGeoMonitor();
		}
	};

	private rs.lib.event.EventListener startAppListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			startApp();
		}
	};

	private rs.lib.event.EventListener emptyListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
		}
	};

	private rs.lib.event.EventListener uiTimeoutListener =	new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			applySystemUi();
		}
	};

	private rs.lib.event.EventListener applicationPauseListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			appController.onLifecycleEvent();
		}
	};
	
	private rs.lib.event.EventListener stageTouchListener =	new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			// The timer is only started in startApp, so touches before that only record the time.
			if (appReady) {
				timeoutTimer.stop();
				timeoutTimer.start();
			}
			startTime = System.currentTimeMillis();
		}
	};

	private rs.lib.event.EventListener reloadListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			refreshSystemState();
		}
	};

	private GooglePlayErrorListener geoMonitorCallback = new GooglePlayErrorListener();
	/**
	 * Runs on the main thread through a posted runnable that checks destroyed. A search counts as
	 * a home search when no fixed home id is set yet; only then is the first-launch analytics
	 * event sent.
	 */
	private rs.lib.event.EventListener searchLaunchListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			RsSystem.getInstance().mainThread.post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) return;
					boolean isHomeSearch = Host.getInstance().getModel().getLocationManager().getFixedHomeId() == null;
					if (isHomeSearch) {
						Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
							.setCategory("firstLaunch")
							.setAction("searchLocationTap")
							.build());
					}
					// Both listeners remove themselves after firing once. Opening the organizer
					// dismisses the overlay, and hiding it brings the overlay back after a delay.
					rs.lib.event.EventListener openListener =	new rs.lib.event.EventListener() {
						@Override
						public void onEvent(rs.lib.event.Event event) {
							locationOrganizer.openSignal.remove(this);
							dismissOverlay();
						}
					};
					rs.lib.event.EventListener hideListener =	new rs.lib.event.EventListener() {
						@Override
						public void onEvent(rs.lib.event.Event event) {
							locationOrganizer.hideSignal.remove(this);
							showOverlayDelayed();
						}
					};
                    locationOrganizer.openSignal.add(openListener);
                    locationOrganizer.hideSignal.add(hideListener);
                    locationOrganizer.open(isHomeSearch);
				}
			});
		}
	};

	private rs.lib.event.EventListener locationChangeListener	= new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			LocationDelta delta = (LocationDelta)((rs.lib.event.DataEvent)e).data;
			// Only a delta that touches all fields or the info replaces the cached locationInfo.
			if (delta.all || delta.info) {
				locationInfo = appController.getModel().getLocation().getInfo();
			}
		}
	};
	private boolean needsRefresh;

	private void hideSplash() {
		rootView.findViewById(R.id.splash_view).setVisibility(View.GONE);
	}

	@MainThread
	private void attachGeoMonitor() {
		updateVolume();
		
		GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor)Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
		// The monitor can be null here. The handler set here is cleared in onDestroy.
		if (monitor != null) monitor.setConnectionFailureHandler(geoMonitorCallback);
	}

	// UI thread
	@MainThread
	public void startApp() {
		if (destroyed) return;
		// A second readySignal would mean double initialisation, so it fails loudly instead.
		if (appReady) throw new IllegalStateException("App already started");
		
		appReady = true;
		
		sessionController.start();
		applyWindowFlags();
		AlarmInitReceiver.a(getActivity());

		// Launch count example: a stored count of 29 gives n = 30, and the analytics event fires
		// once; the launches after that, with n of 31 and above, do not fire it.
		long n = AdConfig.getLaunchCount() + 1;
		AdConfig.setLaunchCount(n);
		if (n == 30) {
			RsSystem.getInstance().firebaseAnalytics.logEvent("launched_30_times", new Bundle());
		}

		// The organizer is created here rather than in onCreateView, which is why savedState is
		// held until now.
		locationOrganizer = new LocationSearchController(this);
        if (savedState != null) {
            locationOrganizer.restoreState(savedState);
        }

		navigationController.start();

		viewController = new ViewController(this);
		viewController.start();

		// Starting the timer and the touch listener here makes a ready app re-apply the system UI
		// 5 seconds after the last touch.
		timeoutTimer.start();
		appController.getView().stageView.onTouchSignal.add(stageTouchListener);
		// Delivers a storage permission result that arrived before the app was ready.
		if (storagePermissionResult != -2) {
			boolean isGranted = storagePermissionResult == PackageManager.PERMISSION_GRANTED;
			
			handleStoragePermission(isGranted);
		}
		if (started) {
			onStartTasks();
		}
		// While paused, pending input waits for onResume to apply it instead.
		if (!paused) {
			processPendingInput();
		}
		refreshSystemState();
		Options.getLoaded().onChange.add(reloadListener);
		
		boolean actionExecuted = false;
		
		// If the parked intent performed an action, the guide screens are not started, so they do
		// not compete with that action.
		if (pendingIntent != null) {
			actionExecuted = handleAppIntent(pendingIntent);
			pendingIntent = null;
		}
		if (!actionExecuted) {
			actionController.start();
		}
		
		// Replays a result held from before readiness, with doRender false.
		if (pendingActivityResult != null) {
			handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
		}
		
		// finishStartup runs later on the GL thread, after the steps above.
		appController.glController.post(new Runnable() {
			@Override
			public void run() {
				finishStartup();
			}
		});
	}

	/**
	 * Handles intents while the app is already running.
	 * @return true if the intent was handled.
	 */
	private boolean handleAppIntent(Intent intent) {
		String action = intent.getAction();
		intent.getData();
		// The session controller sees every intent before the action checks below.
		sessionController.handleIntent(intent);
		
		if ("yo.app.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
			showStartScreen();
			return true;
		}
		if (Intent.ACTION_MAIN.equalsIgnoreCase(action)) {
			String origin = intent.getStringExtra("origin");
			// A main intent counts as handled only when its origin extra marks it as a
			// notification.
			if (rs.lib.util.RsUtil.equal(origin, "firebase-notification")) {
				homeMenuController.handleNotificationIntent(intent);
				return true;
			}
		}
		if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
			alarmController.handleIntent(intent);
			return true;
		}
		return false;
	}

	private void finishStartup() {
		if (destroyed) return;
		
		 // Set first, so onDestroy knows to remove the listeners attached below.
		 locationLoaded = true;

		Location location = appController.getModel().getLocation();
		locationInfo = appController.getModel().getLocation().getInfo();
		location.onChange.add(locationChangeListener);

		appController.getView().screen.getTopPanel().getSearchButton().onClick.add(searchLaunchListener);

		// The runnable opens the panel after the controller's start action when the library config
		// asks for it and the panel is closed.
		appController.getController().afterStartAction = new Runnable() {
			@Override
			public void run() {
				Panel panel = appController.getView().screen.getPanel();
				if (rs.lib.LibConfig.autoOpenPanel && !panel.isOpen()) {
					panel.open();
					return;
				}
            }
		};
	}

	@MainThread
	private void onStartTasks() {
		activityController.onStart();
		
		// Reopens the organizer that was open when state was saved. It runs once, because the flag
		// is cleared.
		if (searchOpened) {
            locationOrganizer.open(false);
            searchOpened = false;
		}
	}

	private void stopActivityTasks() {
		activityController.onStop();
	}

	private void processPendingInput() {
		if (pendingInput != null) applyPendingInput();
	}

	private void applyPendingInput() {
		// Callers check pendingInput first, so a null value here is treated as a programming
		// error.
		if (pendingInput == null) throw new RuntimeException("myAppReadyInput is null");
		
		Date day = pendingInput.day;
		Date time = pendingInput.time;
		String locationId = pendingInput.locationId;
		String uri = pendingInput.landscapeId;
		// The values are copied to locals and the field is cleared before posting, so an intent
		// that arrives meanwhile sets a fresh pendingInput instead of being wiped.
		pendingInput = null;
		
		appController.glController.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				Moment moment = appController.getModel().getMomentModel().moment;
				// A day takes precedence over a time. With neither, the moment goes back to live.
				// apply commits whichever was chosen.
				if (day != null) {
					moment.setLocalDay(day);
				}
				else if (time != null) {
					moment.setLocalTime(time);
				}
				else {
					moment.setLive();
				}
				
				moment.apply();
				
				if (locationId != null) {
					
					// The input's location is already the resolved current one, so nothing more is
					// needed.
					if (rs.lib.util.RsUtil.equal(appController.getModel().getLocation().getResolvedId(), locationId)) return;
					
					// The presenter is updated on the main thread while the GL thread performs the
					// selection itself.
					RsSystem.getInstance().mainThread.post(new Runnable() {
						@Override
						public void run() {
							if (destroyed) return;
							locationPresenter.selectLocation(locationId);
						}
					});
					appController.atomicSelectLocation(locationId, true);
				} else if (uri != null) {
					Uri u = Uri.parse(uri);
					// A content URI has to be imported into a local copy first; any other
					// landscape id is selected directly as a preview.
					if ("content".equals(u.getScheme())) {
						importLandscape(u, true);
						return;
					}

					YoStage stage = appController.getView().screen.yoStage;
					YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, uri);
					task.preview = true;
					appController.getController().getTaskQueue().add(task, true);
				}
			}
		});
	}

	@MainThread
	private void onApplicationPaused() {
		if (debugMode) rs.lib.Logger.log("onApplicationPause()");
		// Reached only for a pause that is not accounted for by an external screen.
		appController.startIdleTimer();
		appController.startResetTimer();
	}

	@MainThread
	private void refreshSystemState() {
		updateVolume();
		applySystemUi();
	}

	private void openSkyEraser(Uri uri) {
		Bundle params = new yo.host.model.options.SkyEraserOptions().getParams();
    	Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
    	intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(uri);
		// Stored sky eraser options are passed along, so the editor resumes with the user's last
		// settings.
		if (params != null) intent.putExtra("extra_params", params);
		intent.putExtra("param_remove_source", false);
		startActivityForResult(intent, SKY_ERASER_RESULT);
	}

	@Override
	public boolean onBackPressed() {
		if (debugMode) rs.lib.Logger.log("MainFragment.onBackPressed()");
		
		// Returning false lets the activity apply its default back handling.
		if (skipLifecycle) return false;

		if (!appReady) return false;

		// The order matters. Menu mode closes the menu on the GL thread and consumes the press.
		// Kiosk mode swallows every press. Otherwise the organizer, the app controller and then
		// the presenter each get a chance in turn.
		if (rs.lib.LibConfig.menuMode) {
			appController.glController.post(new Runnable() {
				@Override
				public void run() {
                    appController.getMenuController().close();
				}
			});
			return true;
		}
		if (rs.lib.LibConfig.kioskMode) {
			return true;
		}

		if (locationOrganizer.closeIfVisible()) return true;
		
		if (appController.getController().onBackPressed()) return true;
		if (locationPresenter.handleBack()) return true;

		return false;
	}

	public void openLocationSearch(String query, boolean isHomeSearch) {
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		String serverUrl = YoServer.geti().locationServerUrl;
		// Without a location server URL the search screen is not opened at all.
		if (serverUrl == null) {
			rs.lib.Logger.warn("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", serverUrl);
		intent.putExtra("extraLanguage", rs.lib.locale.RsLocale.getLanguage(rs.lib.locale.RsLocale.getLocale()));
		// Recent locations are offered only for a home search. The result returns under
		// LOCATION_ORGANIZER_SEARCH_RESULT and is passed to the organizer.
		intent.putExtra("extra_show_recents", isHomeSearch);
		startActivityForResult(intent, LOCATION_ORGANIZER_SEARCH_RESULT);
	}

	public void openLocationProperties(String locationId, boolean isHome) {
		// For the home location the given id is ignored and the home id is used.
		if (isHome) locationId = Location.ID_HOME;
		
		Intent intent = LocationPropertiesActivity.createIntent(getActivity(), locationId);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_is_home", isHome);
		intent.putExtra("isNight", appController.getModel().getLocation().isNightAtGmt(TimeUtils.getNow()));
		// Counts this screen so its pause is not treated as the app going to the background.
		beginExternalActivity();
		startActivityForResult(intent, LOCATION_PROPERTIES_RESULT);
	}

	public void refreshLocationList() {
		optionsController.refresh();
	}

	private void importLandscape(Uri uri, final boolean immediate) {
		final YoStage stage = appController.getView().screen.yoStage;
		
		final LandscapeImportTask importTask = new LandscapeImportTask(uri);
		// On finish, an error or a cancellation stops the chain. Otherwise the imported copy, not
		// the original URI, is selected as a preview, with the same immediate flag.
		importTask.onFinishSignal.add(new rs.lib.event.EventListener() {

			@Override
			public void onEvent(rs.lib.event.Event e) {
				if (importTask.getError() != null) {
					rs.lib.Logger.error("landscape import error");
					return;
				}
				if (importTask.isCancelled()) return;
				
				Uri copyUri = importTask.getResultUri();
				YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, copyUri.toString());
				select.preview = true;
				appController.getController().getTaskQueue().add(select, immediate);
			}
		});
		
		appController.getController().getTaskQueue().add(importTask, immediate);

	}

	private void handleActivityResult(int requestCode, int resultCode,	Intent data, boolean doRender) {
		rs.lib.Logger.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));

		// Without a GL controller no result handler can post its work, so the result is dropped
		// with a log.
		if (appController.glController == null) {
			rs.lib.Logger.error("glThreadController is null, skipped");
			return;
		}

		switch (requestCode) {
			case LOCATION_SEARCH_RESULT:
				handleLocationSearchResult(resultCode, data);
				if (doRender) scheduleRender();
				// After a result is handled, rethrowInitErrors turns a stored host load error or
				// time error into a crash.
				rethrowInitErrors();
				break;
            case LOCATION_ORGANIZER_SEARCH_RESULT:
                handleLocationOrganizerResult(resultCode, data);
                if (doRender) scheduleRender();
                rethrowInitErrors();
                break;
			case LOCATION_PROPERTIES_RESULT:
				handleLocationPropertiesResult(data);
				if (doRender) scheduleRender();
				break;
			// The radar screen returns nothing to apply; only a render is requested.
			case RADAR_RESULT:
				if (doRender) scheduleRender();
				break;
			case CHANGE_LIVE_WALLPAPER_RESULT:
				rs.lib.Logger.log("onLiveWallpaperPickerFinish(), resultCode=" + resultCode);
				break;
			case SETTINGS_RESULT:
				handleSettingsResult(resultCode, data);
				if (doRender) scheduleRender();
				rethrowInitErrors();
				break;
			case SPEECH_RECOGNITION_RESULT:{
				handleSpeechResult(resultCode, data);
				if (doRender) scheduleRender();
				rethrowInitErrors();
				break;
			}
			case LANDSCAPE_ORGANIZER_RESULT:
				handleLandscapeOrganizerResult(resultCode, data);
				if (doRender) scheduleRender();
				rethrowInitErrors();
				break;
			case SKY_ERASER_RESULT:
				// The render is requested before the photo result is handled, unlike most other
				// cases.
				if (doRender) scheduleRender();
				handlePhotoLandscapeResult(resultCode, data);
				break;
			case NAVIGATION_RESULT:
				if (doRender) scheduleRender();
				optionsController.onNavigationResult();
				break;
			case WEATHER_SETTINGS_RESULT:
				handleWeatherSettingsResult(resultCode, data);
				if (doRender) scheduleRender();
				rethrowInitErrors();
				break;
		}
	}

	private void handleSpeechResult(int resultCode,	Intent data) {
		if (resultCode != Activity.RESULT_OK) return;
		
		List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// A missing or empty recognition list leaves the search text unchanged. Otherwise the
		// first, best-ranked result is used.
		if (list == null || list.isEmpty()) return;
		String text = list.get(0);
		locationOrganizer.setSearchText(text);
	}

	private void rethrowInitErrors() {
		// The host load error is wrapped in a RuntimeException, while the time error is rethrown
		// as it is.
		if(Host.getInstance().loadError != null) throw new RuntimeException(Host.getInstance().loadError);
		if(TimeUtils.lastError != null) throw TimeUtils.lastError;
	}

	@TargetApi(23)
	public void requestLocationPermission(PermissionCallback callback) {
		// A concurrent request is answered false at once. An already granted permission is
		// answered true synchronously, without the system prompt.
		if (permissionCallback != null) {
			rs.lib.Logger.warn("atomicRequestLocationPermission() is already running, skipped");
			callback.onResult(false);
			return;
		}
		
		if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
			callback.onResult(true);
			return;
		}
		permissionCallback = callback;
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
	}

	private void handleSettingsResult(int resultCode, Intent data) {
		// The controller refreshes before the follow-up screen is considered, whatever the result
		// code.
		appController.getController().refresh();
		if (!resumed) {
			pendingResultCode = resultCode;
			return;
		}
		openRequestedScreen(resultCode);
	}

	private void openRequestedScreen(int resultCode) {
		// Result codes from the settings screen: 1 opens the store page, 5 sends a detailed
		// report, 7 opens the wallpaper picker, and 6 opens dream settings when something can
		// handle that intent. Any other code opens nothing.
		if (resultCode == 1) {
			UpgradeDialogs.openHostStorePage(getActivity());
		}
		else if (resultCode == 5) {
			sendDetailedReport();
		}
		else if (resultCode == 7) {
			openWallpaperPicker();
		}
		else if (resultCode == 6) {
			Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
			if (rs.lib.util.IntentUtil.isResolvable(getActivity(), intent)) {
				openDreamSettings();
			}				
		}
	}

	private void scheduleRender() {
		requestRender();
	}

	private void flushHttpCache() {
		try {
			// Reflection is used to reach HttpResponseCache. getInstalled returns null when no
			// cache is installed, and any exception, such as a missing class, is ignored.
			Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
			if (cache != null) {
				Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
			}
		} catch (Exception e) {
			//ignore
		}
	}

	private void showStartupError(Exception e) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(e.getMessage() + "\nProbably your Android software was modified");
		dialog.setTitle("YoWindow cannot be launched");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping OK finishes the activity, since this instance skipped its whole setup.
				getActivity().finish();
			}
		});
		dialog.create().show();
	}

	@TargetApi(18)
	private void openDreamSettings() {
		try {
			Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
			rs.lib.util.IntentUtil.isResolvable(getActivity(), intent);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), rs.lib.locale.RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
		}
	}

	private void checkForUpdates() {
		// Registered in onCreateView for beta store builds.
		net.hockeyapp.android.UpdateManager.register(getActivity(), HostModel.getLicenseKey());
	}

	private void checkCrashReports() {
		net.hockeyapp.android.CrashManager.register(getActivity(), HostModel.getLicenseKey(), new net.hockeyapp.android.CrashManagerListener(){
			@Override
			public boolean shouldAutoUploadCrashes() {
				return true;
			}
		});
	}

	public void beginExternalActivity() {
		// Each call must be followed by one pause. onPause consumes one unit instead of starting
		// the idle timers.
		resumeDepth++;
		appController.onNativeUiOpen();
	}

	public void requestRender() {
		if (appController.glController == null) throw new RuntimeException("glThreadController is null");

		// Tells appController that the native screen closed, which is how the scene renders again.
		appController.onNativeUiClosed();
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	@MainThread
	public void openOptions() {
		rs.lib.Logger.log("MainFragment.openOptionsActivity()");

		Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
            .setCategory("app")
            .setAction("openOptionsActivity")
            .build());
		beginExternalActivity();
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SETTINGS_RESULT);
	}

	/**
	 * starts {@link yo.lib.radar.RadarActivity}
	 */
	public void openRadar() {
		beginExternalActivity();
		Location location = appController.getModel().getLocation();
		// NaN marks an unknown coordinate. The geo location's position is tried first, then the
		// cached locationInfo. The pair is passed only when both values are known.
		double lat = Double.NaN;
		double lng = Double.NaN;
		if (location.isGeoLocation()) {
			GeoLocationInfo geoInfo = location.getGeoLocationInfo();
			lat = geoInfo.getLatitude();
			lng = geoInfo.getLongitude();
		}
		if (Double.isNaN(lat) && locationInfo != null) {
			rs.lib.geo.GeoPoint position = locationInfo.getEarthPosition();
			lat = position.getLatitude();
			lng = position.getLongitude();
		}
		Intent intent = new Intent(getActivity(), RadarActivity.class);
		if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
			intent.putExtra("extra_lat", lat);
			intent.putExtra("extra_long", lng);
		}
		
		LocationInfo info = getAppModel().getLocation().getInfo();
		
		//radar
		RemoteConfigController config = Host.getInstance().getImageCache();
		// US locations get the US category, and the api value comes from a remote flag: 1 when it
		// is enabled, 0 when it is not. Countries listed for radar get the EU category, and all
		// others get OTHER with api 1.
		WeatherServiceUtils.LocationCategory category = WeatherServiceUtils.LocationCategory.OTHER;
		int api = 1;
		boolean isUs = info.isUsa();
		if (isUs) {
            category = WeatherServiceUtils.LocationCategory.UNITED_STATES;
			api = config.getBoolean("foreca_radar_us_enabled") ? 1 : 0;
		}
		else if (LocationConstants.isForecaRadarCountry(info.getCountryId())) {
            category = WeatherServiceUtils.LocationCategory.EU;
		}
        intent.putExtra("extra_loc_cat", category.value());
		String baseUrl = config.getString("foreca_radar_base_url");
		// decodeParam returns null on a conversion failure, so these extras may be null.
		String network = decodeParam(config.getString("network_id"));
		String provider = decodeParam(config.getString("content_provider_id"));

        intent.putExtra("extra_api", api);
		intent.putExtra("extra_base_url", baseUrl);
        intent.putExtra("extra_network_id", network);
		intent.putExtra("extra_content_provider_id", provider);
		
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, RADAR_RESULT);
	}

	@TargetApi(16)
	public void openWallpaperPicker() {
		// The component points at the wallpaper service inside this app's own package, so the
		// picker opens with it preselected.
		ComponentName componentName = new ComponentName(getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
		try {
			startActivityForResult(intent, CHANGE_LIVE_WALLPAPER_RESULT);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), rs.lib.locale.RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
		}
	}

	private String decodeParam(String s) {
		// Either exception leaves the result null instead of propagating, and the caller passes
		// that null along.
		String result = null;
		try {
			byte[] bytes = net.a.a_2.a(s);
			xorBytes(bytes);
			String s2 = new String(bytes);
			result = s2;
		} catch (UnsupportedEncodingException e) {
			result = null;
		} catch (IOException e) {
			result = null;
		}
		return result;
	}

	private void xorBytes(byte[] bytes) {
		StringBuffer sb = new StringBuffer();

		String key = "Add your photo to YoWindow";
		int n = bytes.length;
		for (int i = 0; i < n; i++) {
			sb.append((byte)(bytes[i] ^ key.charAt(i % key.length())));
		}
	}

	public void openHomeSearch(String query, boolean isInitialHomeSearch) {
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		String serverUrl = YoServer.geti().locationServerUrl;
		if (serverUrl == null) {
			rs.lib.Logger.warn("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", serverUrl);
		intent.putExtra("extraLanguage", rs.lib.locale.RsLocale.getLanguage(rs.lib.locale.RsLocale.getLocale()));
        // The flag comes back in the result data, and handleLocationSearchResult reads it to tell
        // the first home search apart.
        intent.putExtra("initialHomeSearch", isInitialHomeSearch);
        beginExternalActivity();
		startActivityForResult(intent, LOCATION_SEARCH_RESULT);
	}

    @UiThread
	public void handleLocationOrganizerResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;
		
		// A search result is ignored when the organizer was closed in the meantime.
		if (!locationOrganizer.isVisible()) return;
		
        locationOrganizer.onLocationSearchResult(data);
	}

	@UiThread
	public void handleLocationSearchResult(int resultCode, Intent data) {
		String serverLocationId = null;
		boolean isInitialHomeSearch = false;
		if (data != null) {
			serverLocationId = data.getStringExtra("extraLocationId");
			isInitialHomeSearch = data.getBooleanExtra("initialHomeSearch", false);
		}
		
		// On the first home search, an analytics event records whether a location was chosen, and
		// a chosen location gets the default landscape.
		if (isInitialHomeSearch) {
			Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
	                .setCategory("firstTime")
	                .setAction("manualLocationSearchResult")
	                .setLabel(serverLocationId != null ? "yes" : "no")
	                .build());
			if (serverLocationId != null) {
				LocationInfo info = LocationInfoCollection.geti().get(serverLocationId);

				info.setLandscapeId("com.yowindow.village");
			}
		}
		
		// A chosen server location becomes the fixed home. Geo location is turned off, and apply
		// commits the changes.
		if (serverLocationId != null) {
			LocationManager man = Host.getInstance().getModel().getLocationManager();
			man.selectLocation(Location.ID_HOME, true);
			man.setFixedHomeId(serverLocationId);
			man.setGeoLocationEnabled(false);
			man.apply();
		}
		applySystemUi();
	}

	@MainThread
	public void openLandscapeOrganizer(@Nullable Bundle consumedState) {
		final Intent intent = new Intent();
		Bundle bundle = new Bundle();
		RsSystem.getInstance().firebaseAnalytics.logEvent("open_landscape_organizer", new Bundle());

		bundle.putStringArrayList("ids", Host.getInstance().getModel().getFavoriteLandscapes().getIds());

		Location location = appController.getModel().getLocation();

		String landscapeId = Host.getInstance().getModel().getLandscapeId(location.getId());
		bundle.putString("selectedLandscapeId", landscapeId);
		
		// Editing is offered only when the current landscape is editable.
		if (appController.getView().screen.yoStage.getLandscape().info.isEditable()) {
			bundle.putBoolean("extra_edit_enabled", true);
			bundle.putString("extra_current_landscape", landscapeId);
		}
		
		// The consumed state is merged last, so its keys override the ones set above.
		if (consumedState != null) bundle.putAll(consumedState);
		
		intent.putExtras(bundle);
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		beginExternalActivity();
		startActivityForResult(intent, LANDSCAPE_ORGANIZER_RESULT);
	}

	@MainThread
	public void handleLandscapeOrganizerResult(int resultCode, Intent data) {
		if (data == null) return;

		// Result code 11 asks for the store page, and nothing else in the result is applied.
		if (resultCode == 11) {
			UpgradeDialogs.openHostStorePage(getActivity());
			return;
		}

		final String selectedLandscapeId = data.getStringExtra("selectedLandscapeId");
		final boolean modified = data.getBooleanExtra("extra_landscape_modified", false);
		boolean landscapeUnlocked = data.getBooleanExtra("extra_landscape_unlocked", false);
		final String landscapeUnlockedName = data.getStringExtra("extra_landscape_name");

		ActionScreen guide = actionController.getCurrentScreen();
		if (guide instanceof GalleryDiscoveryScreen) {
			GalleryDiscoveryScreen discovery = (GalleryDiscoveryScreen)guide;
			if (discovery.isActive()) {
				// The extra defaults to true, so a missing extra completes the discovery screen
				// with false.
				discovery.complete(!data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true));
			}
		}
		
		Location location = getAppController().getModel().getLocation();
		LocationManager lm = location.getManager();
		
		// For a geo location the organizer can ask to apply the landscape to the geo info. The
		// city info then gets "#global" and the geo info gets the landscape. Otherwise the city
		// info gets the landscape directly.
		boolean applyToSky = false;
		if (location.isGeoLocation()) {
			applyToSky = data.getBooleanExtra("extra_select_to_geo_location", false);
		}

		String assignedId = selectedLandscapeId;
		// With no selection returned, the location's current landscape id is assigned again.
		if (assignedId == null) assignedId = Host.getInstance().getModel().getLandscapeId(location.getId());
		LocationInfo info = location.resolveCityInfo();
		if (applyToSky) {
			GeoLocationInfo li = location.getGeoLocationInfo();
			info.setLandscapeId("#global");
			li.setLandscape(assignedId);
		}
		else {
			info.setLandscapeId(assignedId);
		}
		info.apply();
		lm.invalidate();
		lm.apply();

		if (selectedLandscapeId != null) {
			AdConfig.onLandscapeSelected();
			
			final boolean downloadable = yo.lib.landscape.LandscapeUtil.isDownloadable(selectedLandscapeId);
			
			// The landscape is switched on the GL thread. It is skipped when that id is already
			// shown and unmodified. Loading is forced when the device config says so or the
			// landscape is not downloadable; for example, a built-in landscape gives force true.
			appController.glController.post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) return;
					
					if (rs.lib.util.RsUtil.equal(appController.getView().screen.yoStage.getLandscape().info.getId(), selectedLandscapeId) && !modified) return;
					
					boolean force = rs.lib.DeviceInfo.forceLoad || !downloadable;
					appController.selectLandscape(selectedLandscapeId, force);
				}
			});
		}
		
		// With nothing selected and nothing unlocked, the controller is simply refreshed.
		if (selectedLandscapeId == null && !landscapeUnlocked) {
			appController.getController().refresh();
		}
		
		if (landscapeUnlocked) {
			Toast.makeText(getActivity(), rs.lib.locale.RsLocale.format("Landscape \"{0}\" unlocked.", new String[]{landscapeUnlockedName}), Toast.LENGTH_LONG).show();
		}
	}

	private void handleLocationPropertiesResult(Intent data) {
		// The controller refreshes even when the screen returned no data.
		appController.getController().refresh();
		
		if (data == null) return;

		LocationManager manager = Host.getInstance().getModel().getLocationManager();

		manager.invalidate();

		manager.apply();

		// The properties result is passed on to the organizer only while it is open.
		if (locationOrganizer.isVisible()) locationOrganizer.onLocationPropertiesResult(data);
	}

	private void handlePhotoLandscapeResult(int resultCode, Intent data) {	
		if (data == null) {
			return;
			
		}
		if (resultCode != Activity.RESULT_OK) return;
		
		AdConfig.onPhotoLandscapeCreated();
		
		Host.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
		
		// Parameters edited in the sky eraser are saved back, so openSkyEraser passes them on next
		// time.
		if (data.hasExtra("extra_params")) {
			Bundle bundle = data.getBundleExtra("extra_params");
			new yo.host.model.options.SkyEraserOptions().setParams(bundle);
		}
		final String dataString = data.getDataString();
        // The landscape at the returned data URI is reloaded as a preview only when the editor
        // reports it was updated.
        if (data.getBooleanExtra("param_landscape_updated", false)) {
			appController.glController.post(new Runnable() {
				@Override
				public void run() {
					YoStage stage = appController.getView().screen.yoStage;
					YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, dataString);
					task.preview = true;
					appController.getController().getTaskQueue().add(task, true);
				}
			});
		}
	}

	public void showLandscapeMenu() {
		// The listener removes itself after the first finish and requests a render.
		shareController.onFinishSignal.add(new rs.lib.event.EventListener() {
			@Override
			public void onEvent(rs.lib.event.Event event) {
				shareController.onFinishSignal.remove(this);
				scheduleRender();
			}
		});
		beginExternalActivity();
		shareController.open();
	}

	public void openWeatherSettings() {
		AppModel model = appController.getModel();
		
		Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
		beginExternalActivity();
		startActivityForResult(intent, WEATHER_SETTINGS_RESULT);
	}

	private void handleWeatherSettingsResult(int resultCode, Intent data) {
		// A null result leaves everything unchanged. Otherwise the locations are re-applied and
		// the weather reloads before the UI refreshes.
		if (data == null) return;
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
		appController.getModel().getLocation().weather.reload(false);

		applySystemUi();
		appController.getController().refresh();
	}

	public void sendDetailedReport() {
		String version = "?";
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			rs.lib.Logger.logException(e);
		}
		
		Location location = getAppController().getModel().getLocation();
		String id = location.getId();
		
		String locationId = location.getResolvedId();
		
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String name = info.formatTitleWithSubtitle();
		// The subject packs the app version with an f or u suffix from the purchase state, the
		// device maker and model, the Android release, the resolved location id and its title.
		String subject = rs.lib.locale.RsLocale.get("Android detailed report") + " " + version + (Host.getInstance().getModel().getPurchases().isFree() ? "f" : "u") + " " + android.os.Build.MANUFACTURER + "," + android.os.Build.MODEL + " A" + android.os.Build.VERSION.RELEASE + " " + locationId + " " + name;
		if (info.isAutoDetected()) subject += " auto";
		if (isInstalledOnSdCard()) subject += " SD";
		if (!NotificationPrefs.isEnabled() || !NotificationPrefs.isVisible()) subject += " !t";
		subject += " n=" + AdConfig.getLaunchCount();


		String landscapeId = Host.getInstance().getModel().getLandscapeId(id);
		// Any landscape other than the village default is named in the subject, falling back to
		// "picture landscape" when its manifest is missing.
		if (landscapeId != null && !rs.lib.util.RsUtil.equal(landscapeId, "com.yowindow.village")) {
			String landscapeName = "picture landscape";
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			if (landscapeInfo != null && landscapeInfo.getManifest() != null) landscapeName = landscapeInfo.getManifest().getName();
			subject += " " + landscapeName;
		}

		LocationManager m = Host.getInstance().getModel().getLocationManager();
		if (m.isGeoLocationEnabled()) {
			GeoLocationInfo li = m.getGeoLocationInfo();
			subject += " " + String.format(Locale.US, "%.4f", li.getLatitude()) + "," + String.format(Locale.US, "%.4f", li.getLongitude());
		}

		subject += " " + YoServer.geti().getServerName();
		
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The DST offset is turned from milliseconds into minutes and negated. For example,
        // 3600000 ms gives -60.
        long calendarDstOffset = -(long)(calendar.get(Calendar.DST_OFFSET) / 60000.0f);
		
		rs.lib.time.TimeFormat format = RsSystem.getInstance().getTimeFormat();
		Date timeDate = TimeUtils.getNow();
		TimeUtils.shiftDate(timeDate, info.getTimeZone());
		String hours = format.formatHour(timeDate);
		// Minute example: when the shifted time minus the time zone offset equals 1000 whole
		// minutes, 1000 % 60 gives "40".
		String minutes = "" + (int) Math.floor((timeDate.getTime() - TimeUtils.getTimeZoneOffset() * 60000L) / 60000L) % 60;

		int screenLayoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		String body = "\n" +
				"store=" + AppConfig.store + "\n" +
				"serverUrl=" + YoServer.geti().getServerUrl() + "\n" +
				"\n" +
				"density=" + rs.lib.DeviceInfo.density + ", screenLayoutSize=" + screenLayoutSize + ", dpi=" + rs.lib.DeviceInfo.dpi + ", dpiId=" + rs.lib.DeviceInfo.dpiIds[rs.lib.DeviceInfo.dpiIndex] + ", screen: " + rs.lib.DeviceInfo.getScreenWidth() + "x" + rs.lib.DeviceInfo.getScreenHeight() + "\n" +
				"\n" +
				"(new Date()).getTimeZoneOffset()=" + TimeUtils.getTimeZoneOffset() + "\n" +
				"calendarDstOffset=" + calendarDstOffset + "\n" +
				"gmtCorrection=" + TimeUtils.getOffsetMinutes() + "\n" +
				"new Date()=" + new Date() + "\n" +
				"toGMTString()=" + new Date().toGMTString() + "\n" +
				"toLocalString()=" + new Date().toLocaleString() + "\n" +
				"time label=" + hours + ":" + minutes + "\n" +
				"\n";

		if (rs.lib.LibConfig.recordLog) {
			String log = rs.lib.Logger.getLogText();
			// Only the newest 100000 characters are kept. For example, a 150000 character log
			// starts at 50000 and gets the "[cut]" prefix.
			int maxLen = 100000;
			if (log.length() > maxLen) {
				int start = Math.max(0, log.length() - maxLen);
				log = "[cut]" + log.substring(start, start + maxLen);
			}
			body += "\nlog...\n" + log;
		}

		body += rs.lib.json.JsonUtil.format(Options.getLoaded().toJson());

		// A mailto: SENDTO intent matches only email apps. Without one, a toast is shown instead
		// of a crash.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"android@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}

	public AppModel getAppModel() {
		return getAppController().getModel();
	}

	public ActionController getActionController() {
		return actionController;
	}

	public AppController getAppController() {
		return appController;
	}

	public OptionsController getOptionsController() {
		return optionsController;
	}

	public RateDialog getRateDialog() {
		return rateDialog;
	}

	public NavigationController getNavigationController() {
		return navigationController;
	}

	public LandscapeController getLandscapeController() {
		return landscapeController;
	}

	public void updateVolume() {
		float value = SoundOptions.getVolume();
		// While paused the sound player is set to 0; otherwise it uses the stored volume.
		float trueValue = paused ? 0 : value;
		appController.getSoundPlayer().setVolume(trueValue);
	}

	@TargetApi(23)
	public void requestStoragePermission(PermissionCallback callback) {
		// A null callback or a request that is still outstanding is rejected with an exception.
		// Below Android M the permission is install-time, so it is granted synchronously.
		if (callback == null) throw new IllegalArgumentException("callback is null");
		
		if (storagePermissionCallback != null) throw new IllegalStateException("myStoragePermissionCallback != null, looks like alread requested");
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callback.onResult(true);
			return;
		}
	
		if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}
		storagePermissionCallback = callback;
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
	}

	private void handleStoragePermission(boolean isGranted) {
		// The callback is cleared after delivery, so a later request is allowed.
		storagePermissionCallback.onResult(isGranted);
		storagePermissionCallback = null;
	}
    
    public void openStorePage() {
		String url = HostModel.getEditionStoreUrl();
		Intent share = new Intent(Intent.ACTION_VIEW);
		share.setData(Uri.parse(url));
		try {
			// When the edition store URL cannot be opened, a second attempt uses the fixed store
			// web page; that second start is not guarded.
			startActivity(share);
		} catch (ActivityNotFoundException e) {
			share = new Intent(Intent.ACTION_VIEW);
			share.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
			startActivity(share);
		}
    }


	public void sendFeedbackReport() {
		String version = "?";
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			rs.lib.Logger.logException(e);
		}

		Location location = getAppController().getModel().getLocation();
		String id = location.getId();

		String locationId = location.getResolvedId();

		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String name = info.formatTitleWithSubtitle();
		String subject = rs.lib.locale.RsLocale.get("YoWindow Report") + " " + version + (Host.getInstance().getModel().getPurchases().isFree() ? "f" : "u") + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + locationId + " " + name;
		if (info.isAutoDetected()) subject += " auto";
		// Unlike the detailed report, this subject also names the current weather provider and the
		// station when they are set.
		if (info.getCurrentProviderId() != null) subject += " current=" + info.getCurrentProviderId();
		if (info.getStationInfo() != null) subject += " station=" + info.getStationInfo().getId();
		subject += " " + YoServer.geti().getServerName();

		if (isInstalledOnSdCard()) subject += " SD";
		if (!NotificationPrefs.isEnabled() || !NotificationPrefs.isVisible()) subject += " !t";
		subject += " n=" + AdConfig.getLaunchCount();

		String landscapeId = Host.getInstance().getModel().getLandscapeId(id);
		if (landscapeId != null && !rs.lib.util.RsUtil.equal(landscapeId, "com.yowindow.village")) {
			String landscapeName = "picture landscape";
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			if (landscapeInfo != null && landscapeInfo.getManifest() != null) landscapeName = landscapeInfo.getManifest().getName();
			subject += " " + landscapeName;
		}

		LocationManager m = Host.getInstance().getModel().getLocationManager();
		if (m.isGeoLocationEnabled()) {
			GeoLocationInfo li = m.getGeoLocationInfo();
			subject += " " + String.format(Locale.US, "%.4f", li.getLatitude()) + "," + String.format(Locale.US, "%.4f", li.getLongitude());
		}

		String body = rs.lib.locale.RsLocale.get("YoWindow Weather") + "\n" + rs.lib.locale.RsLocale.get("What exactly went wrong?") + " " + rs.lib.locale.RsLocale.get("We need a maximum of details.") + "\n";
		String lang = rs.lib.locale.RsLocale.getLanguage(rs.lib.locale.RsLocale.getLocale());
		// Users whose language is neither English nor Russian get a note about the languages
		// support answers in.
		if (!rs.lib.util.RsUtil.equal(lang, "en") && !rs.lib.util.RsUtil.equal(lang, "ru")) body += "We speak English and Russian.\n";

		body += "\n";

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(Intent.createChooser(intent, rs.lib.locale.RsLocale.get("Send mail") + "..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Apply flags to activity window 
	 */
	private void applyWindowFlags() {
		// Window flags may only change on the main thread, so any other thread fails fast here.
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		// This branch is taken when the status bar should stay visible and either the system is
		// KitKat or newer or full screen is off; every other case sets FLAG_FULLSCREEN.
		if (AdConfig.isStatusBarVisible() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || !AdConfig.isFullScreen())) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	public void applySystemUi() {
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		// Menu mode always hides the status bar and skips the option-driven flags below.
		if (rs.lib.LibConfig.menuMode) {
			rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			return;
		}
		
		applySystemUiFlags(AdConfig.isFullScreen());

		// Kiosk mode overrides the flags just applied with plain full screen.
		if (rs.lib.LibConfig.kioskMode) {
			rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			
		}
	}

	private void applySystemUiFlags(boolean fullScreen) {
		// KitKat and newer use view system UI flags; older systems fall back to window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			applyImmersiveFlags(fullScreen);
		else {
			if (fullScreen) {
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
	}

	@TargetApi(19)
	private void applyImmersiveFlags(boolean fullScreen) {
		// Example: with a hidden status bar and full screen off, only the two status bar flags are
		// set. With full screen on, the navigation and immersive flags are added. With a visible
		// bar and full screen off, the value stays 0 and every flag is cleared.
		int newUiOptions = 0;
		if (!AdConfig.isStatusBarVisible()) {
			newUiOptions = newUiOptions
				//status bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}

		if (fullScreen) {
			newUiOptions = newUiOptions
				//status bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				//navigation bar
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				//other
				| View.SYSTEM_UI_FLAG_IMMERSIVE;
		}

		rootLayout.setSystemUiVisibility(newUiOptions);
	}

	public void resumeScene() {
		getAppController().glController.post(new Runnable() {
			@Override
			public void run() {
				// Skipped when the fragment was disposed before the GL thread ran it.
				if (isDisposed()) return;
				getAppController().getController().getScene().resume();
			}
		});
	}

	private void showStartScreen() {
		ActionScreen current = actionController.getCurrentScreen();
		// An existing guide screen is left alone; the new-landscapes start screen is only shown
		// when none is active.
		if (current != null) return;
		
		StartScreen screen = new StartScreen(actionController);
		screen.newLandscapes = true;
		actionController.showScreen(screen);
	}

	public boolean isInstalledOnSdCard() {
		try {
			android.content.pm.ApplicationInfo ai = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).applicationInfo;
			// The install location flag marks an app installed on external storage.
			if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			rs.lib.Logger.logException(e);
		}
		
		return false;
	}

	private void dismissOverlay() {
		getAppController().getController().onLocationSearchOpen();
	}

	private void showOverlayDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed call can arrive after onDestroy has nulled appController.
				if (getAppController() == null) return;
				getAppController().getController().onLocationSearchHide();
			}
		}, 300);
	}

	public void onLocationOrganizerFinish(String locationId, boolean isHome, boolean applyChanges) {
		LocationManager m = Host.getInstance().getModel().getLocationManager();
		// Closing with neither a location nor home only commits pending manager changes, and only
		// when applyChanges is set.
		if (TextUtils.isEmpty(locationId) && !isHome) {
			if (applyChanges) m.apply();
			return;
		}
		
		String homeId = m.getFixedHomeId();
		String selectedLocationId = isHome ? Location.ID_HOME : locationId;
		
		// When the picked id is the fixed home and geo location is off, it is selected as the home
		// id instead. For example, picking the city that is fixed as home selects home.
		if (selectedLocationId.equals(homeId) && !m.isGeoLocationEnabled()) {
			selectedLocationId = Location.ID_HOME;
		}
		// Any id other than home must already have its info loaded.
		if (selectedLocationId != null && !Location.ID_HOME.equals(selectedLocationId) && LocationInfoCollection.geti().get(selectedLocationId) == null)
			throw new RuntimeException("LocationInfo not found, selectedId=" + selectedLocationId);
		
		if (selectedLocationId == null) {
			selectedLocationId = m.getSelectedId();
		}
		
		// During a home search, the picked city gets the default landscape and becomes the fixed
		// home.
		if (locationOrganizer.isHomeSearch()) {
			String resolvedId = Location.resolveCityId(locationId);
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			info.setLandscapeId("com.yowindow.village");
			info.apply();
			m.setFixedHomeId(locationId);
		}

		if (!TextUtils.isEmpty(selectedLocationId)) {
			// Home is selected with the second argument true. With no usable id the most recent
			// location is used, and with none at all an error is logged.
			m.selectLocation(selectedLocationId, Location.ID_HOME.equals(selectedLocationId));
		} else {
			String fallbackId = m.getRecentLocation();
			if (fallbackId != null) m.selectLocation(fallbackId);
			else rs.lib.Logger.error("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
		}
		m.apply();
		applySystemUi();
		appController.getController().refresh();
		// The current location is resolved on the GL thread after the manager applied the
		// selection.
		appController.glController.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				appController.resolveCurrent(true);
			}
		});
	}

	public void startSpeechRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The free-form model suits spoken place names. The result returns under
		// SPEECH_RECOGNITION_RESULT and fills the organizer search text.
		startActivityForResult(intent, SPEECH_RECOGNITION_RESULT);
	}

	public boolean isSpeechAvailable() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		PackageManager pm = getActivity().getPackageManager();
		// Speech is reported as available only when some activity resolves the recognition intent.
		ResolveInfo info = pm.resolveActivity(intent, 0);
		return info != null;
	}

	public LocationPresenter getLocationPresenter() {
		return locationPresenter;
	}

	/**
	 * Handles Play services connection failures from the geo location monitor. A resolvable
	 * failure starts the resolution screen. Otherwise the error code is stored and shown as a
	 * dialog, now or at the next onPostResume.
	 */
	private class GooglePlayErrorListener implements GoogleGeoLocationMonitor.ConnectionFailureHandler {

		@Override
		public void handleConnectionFailure(ConnectionResult result) {
			// Builds for this store skip Play services error handling entirely.
			if (AppConfig.store == HostModel.Store.AMAZON) return;
			
			if (result.hasResolution()) {
				try {
					// Start an Activity that tries to resolve the error
					result.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
				} catch (IntentSender.SendIntentException e) {
					// Log the error
					rs.lib.Logger.logException(e);
				}
			} else {
				// If no resolution is available, display a dialog to the
				// user with the error.
				playServicesError = result.getErrorCode();
				if (paused) return;
				
				showPlayServicesError();
			}
		}
		
		public void showPlayServicesError() {
			if (playServicesError == -1) return;
			
			// The static flag limits the dialog to once per process, across recreated fragments.
			if (errorDialogShown) return;
			
			errorDialogShown = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				showErrorDialog(playServicesError);
			} else {
				rs.lib.Logger.error("error code=" + playServicesError);
			}
		}

		private void showErrorDialog(int errorCode) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);

			// The dialog is wrapped in a fragment only when Play services returned one for this
			// code.
			if (errorDialog != null) {
				SupportErrorDialogFragment errorFragment = SupportErrorDialogFragment.newInstance(errorDialog);

				errorFragment.show(getMainActivity().getSupportFragmentManager(), "tag");
			}
		}

	}

	/**
	 * Keeps one activity result that arrived before the app was ready, until startApp replays it.
	 */
	public class ActivityResultHolder {
		private int requestCode;
		private int resultCode;
		private Intent data;
		
		public ActivityResultHolder(int requestCode, int resultCode, Intent data)
		{
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public int getResultCode() {
			return resultCode;
		}

		public Intent getData() {
			return data;
		}
	}

	public long getStartTimeMillis() {
		return startTime;
	}
}
