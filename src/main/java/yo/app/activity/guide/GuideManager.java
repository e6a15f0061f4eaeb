/*
 * Picks and runs at most one guide at startup and holds it in currentGuide. startFirstGuide tests
 * conditions in a fixed priority order and starts the first guide that applies: location search,
 * location pick, inspector, egg hunt, landscape notification, tutorial, external storage warning,
 * then rating, photo landscape and discount offers, and finally scene resume. Some guides chain on
 * finish through listeners on their signal: search leads to pick, pick to the inspector, and the
 * inspector to the tutorial. Guides started through startGuide just clear currentGuide when done.
 * The nested guides each perform one action in launch and then stop.
 */
package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import androidx.annotation.MainThread;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

import rs.lib.DeviceFlags;
import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.MainFragment;
import yo.app.controller.LandscapeController;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.AdConfig;
import yo.host.model.options.RatingPrefs;
import yo.host.model.options.TutorialPrefs;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.DayModel;
import yo.lib.stage.model.YoStageModel;

public class GuideManager {

    private final MainFragment mainFragment;
    private boolean cancelled = false;
    /**
     * The one guide this manager currently owns, or null; the listeners below dispose it and
     * replace it, and guides started without a listener stay here after they stop.
     */
    private Guide currentGuide;
    /**
     * Makes startFirstGuide a one-time call.
     */
    private boolean started;
    /**
     * Keeps InspectorGuide from being created twice, whether it is reached directly or through the
     * location pick chain.
     */
    private boolean inspectorStarted;

    public GuideManager(MainFragment mainFragment) {
            this.mainFragment = mainFragment;
    }

    /**
     * Runs when LocationSearchGuide stops.
     */
    private rs.lib.event.EventListener initialLocationListener = new rs.lib.event.EventListener() {

        @Override
        public void onEvent(rs.lib.event.Event event) {
            Logger.info("onInitialLocationSearchGuideFinish(), cancelled=" + currentGuide.isCancelled());
            // Read before dispose and the null assignment so the value survives them; a cancelled
            // search ends the chain here.
            boolean cancelled = currentGuide.isCancelled();
            currentGuide.dispose();
            currentGuide = null;
            if (cancelled) return;

            if (!DeviceFlags.quietMode && !AdConfig.isLocationPickDone()) {
                LocationPickGuide tour = new LocationPickGuide(GuideManager.this);
                // Launches at once instead of waiting for the TimedGuide timer.
                tour.immediate = true;
                currentGuide = tour;
                // Not started through startGuide, so the pick guide's finish goes to
                // locationPickListener, which can chain on to the inspector.
                currentGuide.signal.add(locationPickListener);
                currentGuide.start();
            }

        }
    };

    @MainThread
    public void startFirstGuide() {
        // A second call throws.
        if (started) {
            throw new IllegalStateException("startFirstGuide() called for the second time");
        }
        // Set before the paused check, so a call made while the controller is paused uses up the
        // only call and starts no guide.
        started = true;

        LandscapeController controller = mainFragment.getAppController().getController();
        if (controller.isPaused()) return;

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        // Without a fixed home location the search comes first, even in quiet mode.
        if (locationManager.getFixedHomeId() == null) {
            currentGuide = new LocationSearchGuide(this);
            currentGuide.signal.add(initialLocationListener);
            currentGuide.start();
            return;
        }
        // Quiet mode suppresses every guide below.
        if (DeviceFlags.quietMode) {
            return;
        }

        if (!AdConfig.isLocationPickDone()) {
            currentGuide = new LocationPickGuide(this);
            currentGuide.signal.add(locationPickListener);
            currentGuide.start();
            return;
        }
        // Both the inspector flag and the tutorial prefs must still be not done.
        if (!AdConfig.isInspectorDone() && !TutorialPrefs.isDone()) {
            if (this.inspectorStarted) {
                Logger.error("Inspector Turorial was already started");
                return;
            }
            this.inspectorStarted = true;
            currentGuide = new InspectorGuide(this);
            currentGuide.signal.add(inspectorListener);
            currentGuide.start();
            return;
        }

        YoStageModel stageModel = mainFragment.getAppController().getView().screen.yoStage.getModel();
        // Egg hunt needs Easter, fun mode and an unseen welcome. No listener is added, so
        // currentGuide is not cleared when it stops.
        boolean showEggHunt = stageModel.momentModel.day.isNotableDate(DayModel.NOTABLE_DATE_EASTER) && stageModel.haveFun() && !stageModel.eggHuntModel.welcomeSeen;
        if (showEggHunt) {
            currentGuide = new EggHuntGuide(this);
            currentGuide.start();
            return;
        }

        // A non-empty list of landscapes for the fixed home location starts LocationNotifyGuide.
        boolean showLocationNotifyPrompt = (locationManager.findLandscapesToNotifyAbout(locationManager.getFixedHomeId()).length != 0);
        if (showLocationNotifyPrompt) {
            LocationNotifyGuide guide = new LocationNotifyGuide(this);
            startGuide(guide);
            return;
        }

        if (!AdConfig.isTutorialDone() && !AdConfig.isTutorialSkipped()) {
            // From here on guides go through startGuide, so each clears currentGuide when it
            // stops.
            startGuide(new TutorialGuide(this));
            return;
        }

        boolean installedOnSdCard = mainFragment.isInstalledOnSdCard();
        // The install location is sent to analytics on every call that reaches this point, whether
        // or not the warning is shown.
        Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("externalStorage").setAction(Boolean.toString(installedOnSdCard)).build());

        // The warning shows only while the setting is on and the app is on an SD card; the
        // dialog's checkbox can turn the setting off.
        if (AdConfig.isExternalStorageWarningEnabled() && installedOnSdCard) {
            startGuide(new ExternalStorageGuide(this));
            return;
        }

        // RATING AND DISCOUNT
        if (AdConfig.isOnboardingDone() && AdConfig.isWelcomeDone() || AdConfig.getLaunchDay() < 2L) {
            // The enclosing test groups as (onboarding done and welcome done) or launch day below
            // 2, so on launch day 0 or 1 this block is entered whatever the onboarding state, and
            // every path inside returns. Rating needs a free build without website links, not yet
            // rated and not disabled, with the launch day at or past the stored rate day.
            if (!HostModel.useWebsiteLinks && !RatingPrefs.isRated() && !AdConfig.isRateDisabled() && HostModel.isFree() && AdConfig.getLaunchDay() >= RatingPrefs.getRateDay()) {
                startGuide(new RateGuide(mainFragment, this));
                return;
            }

            SunRiseSetTime time = mainFragment.getAppModel().getMomentModel().day.getSunRiseSetTime();
            // getHours gives the local hour as a whole number from 0 to 23.
            double hours = (new Date()).getHours();
            // With getRise() at 6.5 and getSet() at 20.0, hours 8 through 18 pass; hour 7 fails
            // because 7 > 7.5 is false, and hour 19 fails because 19 < 19.0 is false.
            boolean allowExperimental = hours > time.getRise() + 1.0D && hours < time.getSet() - 1.0D;

            if ( !AdConfig.isPhotoLandscapeDone() ) {
                long notificationDate = RatingPrefs.getNextDay(RatingPrefs.PHOTO_LANDSCAPE);
                // PhotoLandscapeGuide writes -1 when it launches, so after one launch it returns
                // only once onSkipped has scheduled a later day.
                if ( notificationDate != -1L && AdConfig.getLaunchDay() >= notificationDate && allowExperimental) {
                    startGuide(new PhotoLandscapeGuide(this));
                    return;
                }
            }

            // The discount offer needs a positive discount_percent in the image cache and a free
            // build.
            boolean needShow = Host.getInstance().getImageCache().getLong("discount_percent") > 0L && HostModel.isFree();
            if ( needShow ) {
                Date today = new Date();
                Date discountShown = RatingPrefs.getDiscountShownDate();
                boolean longAgo =
                        discountShown == null || discountShown.getTime() + 30L*24*60*60*1000 < today.getTime();
                if ( longAgo ) {
                    // Opening a new window resets the schedule to day 0 with interval 4, so with a
                    // non-negative launch day the check below passes and the discount shows on
                    // this same call.
                    RatingPrefs.setDiscountShownDate(today);
                    RatingPrefs.setNextDay(RatingPrefs.DISCOUNT, 0L);
                    RatingPrefs.setInterval(RatingPrefs.DISCOUNT, 4);
                }

                long notificationDate = RatingPrefs.getNextDay(RatingPrefs.DISCOUNT);
                // Between windows the offer shows only when the stored next day is set and has
                // been reached.
                if ( notificationDate != -1L && AdConfig.getLaunchDay() >= notificationDate) {
                    startGuide(new DiscountGuide(this));
                    return;
                }
            }
            // When no offer matched, the call ends with no guide started.
            return;
        }

        // Reached when the launch day is 2 or more and onboarding or welcome is still pending.
        startGuide(new ResumeSceneGuide(mainFragment, this));
    }

    public void cancel() {
        // dispose cancels the guide first if it is running, which dispatches its signal while
        // currentGuide is still set.
        this.cancelled = true;
        if (this.currentGuide != null) {
            this.currentGuide.dispose();
            this.currentGuide = null;
        }
    }

    public MainFragment getMainFragment() {
        return this.mainFragment;
    }

    private rs.lib.event.EventListener inspectorListener = new rs.lib.event.EventListener() {

        @Override
        public void onEvent(rs.lib.event.Event event) {
            // Nothing to clean up when no guide is held.
            if (currentGuide == null) {
                Logger.warn("Inspector tutorial was interrupted");
                return;
            }
            currentGuide.dispose();
            currentGuide = null;
            // The tutorial follows only if it is neither done nor skipped.
            if (AdConfig.isTutorialDone() || AdConfig.isTutorialSkipped()) return;
            // Started without a listener, so currentGuide keeps pointing at the tutorial after it
            // stops.
            currentGuide = new TutorialGuide(GuideManager.this);
            currentGuide.start();

        }

    };

    private void showExternalStorageWarning() {
        AlertDialog.Builder builder;
        // The checkbox starts checked, so pressing OK without touching it keeps the warning on;
        // closing the dialog any other way leaves the setting as it was.
        View layout = View.inflate(mainFragment.getActivity(), R.layout.alert_check_box, null);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
        checkBox.setChecked(true);
        checkBox.setText(RsLocale.get("Show again"));

        builder = new AlertDialog.Builder(mainFragment.getActivity());
        String title = RsLocale.get("YoWindow installed on an external storage.");
        builder.setMessage(RsLocale.get(
                "WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
                .setView(layout).setCancelable(true).setTitle(title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdConfig.setExternalStorageWarningEnabled(checkBox.isChecked());
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void startGuide(Guide guide) {
        // Replacing a guide cancels it first, which stops and disposes it and fires its signal.
        if (this.currentGuide != null) {
            Logger.warn("startGuide(), myCurrentGuide is not null, value=" + this.currentGuide + ", cancelled");
            this.currentGuide.cancel();
        }

        // Assigned only after the cancel, because the old guide's clearCurrentListener may set
        // currentGuide to null during that cancel.
        this.currentGuide = guide;
        this.currentGuide.signal.add(this.clearCurrentListener);
        this.currentGuide.start();
    }

    private rs.lib.event.EventListener locationPickListener = new rs.lib.event.EventListener() {

        @Override
        public void onEvent(rs.lib.event.Event event) {
            // Follows the same pattern as the search chain: the cancel flag is read before
            // dispose, and a cancelled pick guide starts nothing further.
            boolean cancelled = currentGuide.isCancelled();
            currentGuide.dispose();
            currentGuide = null;
            if (cancelled) return;
            // The inspector is skipped when either the inspector or the tutorial is already done.
            if (AdConfig.isInspectorDone() || TutorialPrefs.isDone()) return;
            if (inspectorStarted) {
                Logger.error("Inspector Turorial was already started");
                return;
            }
            inspectorStarted = true;
            currentGuide = new InspectorGuide(GuideManager.this);
            currentGuide.signal.add(inspectorListener);
            currentGuide.start();

        }

    };

    public void showUpdateDialog(String title) {
        String message = RsLocale.get("You need to update YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(mainFragment.getActivity());
        builder.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title)
                .setPositiveButton(RsLocale.get("Update"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog has no negative button; closing it without Update does
                        // nothing.
                        mainFragment.openStorePage();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Attached by startGuide; clears the reference when the guide stops, whether it finished or
     * was cancelled.
     */
    private rs.lib.event.EventListener clearCurrentListener = new rs.lib.event.EventListener() {

        @Override
        public void onEvent(rs.lib.event.Event event) {
            currentGuide = null;
        }
    };

    public void showOpenDialog(String title, String message, final String landscapeId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mainFragment.getActivity());
        builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
        .setPositiveButton(RsLocale.get("Open"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // landscapeId is captured when the dialog is built, so a tap opens the landscape
                // passed in at that time.
                mainFragment.getAppController().openLandscape(landscapeId, false, false);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public Guide getCurrentGuide() {
        return this.currentGuide;
    }


    private static class ResumeSceneGuide extends TimedGuide {

        private final MainFragment fragment;
        /**
         * Used only to log an error when a second instance is created before the first is
         * disposed; onDispose clears it.
         */
        private static ResumeSceneGuide instance;

        public ResumeSceneGuide(MainFragment fragment, GuideManager guideManager) {
            super(guideManager);
            if (instance != null) {
                Logger.error("ourInstance is not null");
            }
            instance = this;

            this.fragment = fragment;
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            instance = null;
        }


        @Override
        protected void launch() {
            // Resumes the scene once the timer fires and stops at once; the guide has no visible
            // step of its own.
            fragment.resumeScene();
            stop();
        }

    }

    private static class RateGuide extends TimedGuide {

        private final MainFragment fragment;
        private static RateGuide instance;

        public RateGuide(MainFragment fragment, GuideManager guideManager) {
            super(guideManager);
            if (instance != null) {
                Logger.error("ourInstance is not null");
            }
            instance = this;
            this.fragment = fragment;
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            instance = null;
        }

        @Override
        protected void launch() {
            // Shows the rate dialog and stops right away, without waiting for the dialog to close.
            fragment.getRateDialog().showDialog(false);
            stop();
        }

    }

    public static class InspectorGuide extends TimedGuide {

        private static InspectorGuide instance;

        /**
         * Fires when the controller's inspector tutorial finishes.
         */
        private rs.lib.event.EventListener listener = new rs.lib.event.EventListener() {

            @Override
            public void onEvent(rs.lib.event.Event event) {
                // When the fragment is stopped, this returns before the listener removes itself
                // from onFinish.
                if (isFragmentStopped()) return;
                LandscapeController controller = getAppController().getController();
                controller.getInspectorTutorial().onFinish.remove(this);
                // stop runs on the main thread; if the guide was cancelled or the fragment stopped
                // by then, the posted runnable does nothing.
                RsSystem.getInstance().mainThread.post(new Runnable() {

                    @Override
                    public void run() {
                        if (cancelled) return;
                        if (isFragmentStopped()) return;
                        stop();
                    }
                });
            }
        };

        public InspectorGuide(GuideManager guideManager) {
            super(guideManager);
            if (instance != null) {
                Logger.error("ourInstance is not null");
            }
            instance = this;
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            instance = null;
        }


        @Override
        protected void launch() {
            final AppController app = this.getAppController();
            app.glController.post(new Runnable() {

                @Override
                public void run() {
                    if (isFragmentStopped()) return;
                    LandscapeController controller = getAppController().getController();
                    InspectorTutorial inspectorTutorial = controller.getInspectorTutorial();
                    // The listener is added before start, so it is in place for any finish that
                    // start itself triggers.
                    inspectorTutorial.onFinish.add(listener);
                    inspectorTutorial.start();

                }
            });
        }

    }

    /**
     * Non-static so launch can call the manager's showExternalStorageWarning.
     */
    private class ExternalStorageGuide extends TimedGuide {

        public ExternalStorageGuide(GuideManager guideManager) {
            super(guideManager);
        }

        @Override
        protected void launch() {
            showExternalStorageWarning();
            // The guide stops as soon as the dialog is shown; the checkbox result is saved by the
            // dialog's own button.
            stop();
        }

    }

}
