/*
 * Offers to add the user's own photo as a landscape after TimedGuide's delay. launch logs
 * analytics, clears the scheduled reminder and shows a dialog. Add or the picture leads to a
 * top-panel hint, and the hint's action opens the landscape organizer and ends the guide.
 * Cancelling the dialog or dismissing the hint goes to onSkipped, which schedules the next offer
 * with a doubling interval when Remind Me Later was checked, then stops. remindMe is filled from
 * the checkbox by the dialog listeners, and state records the step reached.
 */
package yo.app.activity.guide;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.MainThread;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.MainFragment;
import yo.app.view.panel.Hint;
import yo.app.view.panel.TopPanel;
import yo.host.Host;
import yo.host.model.options.AdConfig;
import yo.host.model.options.RatingPrefs;

public class PhotoLandscapeGuide extends TimedGuide {

    /**
     * Copied from the checkbox when the dialog closes; read by onSkipped and complete.
     */
    private boolean remindMe = false;
    /**
     * 0 at rest or after complete, 1 once the hint is posted, 2 once the organizer has opened.
     */
    private int state = 0;

    public PhotoLandscapeGuide(GuideManager guideManager) {
        super(guideManager);
    }

    private rs.lib.event.EventListener hintFinishListener = new rs.lib.event.EventListener() {

        @Override
        public void onEvent(rs.lib.event.Event event) {
            Hint.HintEvent hintEvent = (Hint.HintEvent)event;
            hintEvent.hint.onFinish.remove(this);
            // Only a hint closed with the DISMISS result counts as skipped; any other result ends
            // here with no further action.
            final boolean dismissed = hintEvent.result == Hint.DISMISS;

            // The hint lives on the GL thread and onSkipped ends in stop, so the call is posted to
            // the main thread; it is dropped if the guide was disposed in the meantime, as happens
            // after the hint's action.
            RsSystem.getInstance().mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (disposed) return;
                    if (dismissed)
                        onSkipped();
                }
            });


        }
    };

    @Override
    @MainThread
    protected void launch() {
        RsSystem.getInstance().firebaseAnalytics.logEvent("photo_landscape_guide_launch", new Bundle());
        Tracker tracker = Host.getInstance().getAnalyticsTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("guide_launch").build());

        // -1 means no reminder is scheduled
        RatingPrefs.setNextDay(RatingPrefs.PHOTO_LANDSCAPE, -1L);
        showWelcomeDialog();
    }

    private void showWelcomeDialog() {
        Tracker tracker = Host.getInstance().getAnalyticsTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("welcome").build());
        tracker.send(new HitBuilders.EventBuilder().setCategory("offers").setAction("createPhotoLandscape").build());

        LayoutInflater inflater = LayoutInflater.from(getMainActivity());
        View layout = inflater.inflate(R.layout.create_photo_landscape_dialog_layout, null);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
        // The checkbox is forced visible and starts checked, so by default a skip schedules a
        // reminder.
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(true);
        checkBox.setText(RsLocale.get("Remind Me Later"));

        String title = RsLocale.get("Add your photo to YoWindow");

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getAppController().getContext());
        builder.setView(layout)
                .setTitle(title)
                .setCancelable(true);
        final AlertDialog dialog = builder.create();

        Button addButton = (Button) layout.findViewById(R.id.add_button);
        addButton.setText(RsLocale.get("Add"));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked();
                // Unlike the image tap, this does not read the checkbox first; the dismiss
                // listener fills in remindMe afterwards.
                dialog.dismiss();
            }
        });

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageDrawable(ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.paris_welcome_640, null));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindMe = checkBox.isChecked();
                onAddClicked();
                dialog.dismiss();
            }
        });
        // Tapping outside cancels the dialog, which counts as a skip.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // remindMe must be set here, because onSkipped reads it and the dismiss listener
                // runs only afterwards.
                remindMe = checkBox.isChecked();
                onSkipped();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Covers the Add button path, which does not read the checkbox itself.
                remindMe = checkBox.isChecked();
            }
        });

        dialog.show();
    }

    private void onAddClicked() {
        showHint();
    }

    public void showHint() {
        state = 1;
        final AppController app = this.getAppController();
        RsSystem.getInstance().firebaseAnalytics.logEvent("photo_landscape_button_discovery", new Bundle());

        final MainFragment fragment = this.manager.getMainFragment();
        // The hint is built on the GL thread; if the fragment stops first, nothing is shown and
        // state stays at 1.
        app.glController.post(new Runnable() {

            @Override
            public void run() {
                if (isFragmentStopped()) return;
                TopPanel panel = app.getView().screen.getTopPanel();
                Hint hint = new Hint(panel);
                hint.setText(RsLocale.get("Tap \"Landscape\" button to open landscapes drawer"));
                hint.mode = Hint.DISMISS;
                // The hint's action posts the organizer opening to the main thread and ends the
                // guide through finishOnGlThread; the organizer opens only if the fragment is
                // still running when the post arrives.
                hint.onAction = new Runnable() {

                    @Override
                    public void run() {
                        RsSystem.getInstance().mainThread.post(new Runnable() {

                            @Override
                            public void run() {
                                if (isFragmentStopped()) return;
                                Bundle extras = new Bundle();
                                extras.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
                                fragment.openLandscapeOrganizer(extras);
                                state = 2;
                            }
                        });
                        finishOnGlThread();
                    }
                };
                hint.onFinish.add(hintFinishListener);
                hint.show();
            }
        });
    }

    private void onSkipped() {
        Logger.info("skipped, remindMe=" + this.remindMe);
        // When the photo landscape is already done, this returns before any rescheduling and
        // before stop.
        if (AdConfig.isPhotoLandscapeDone()) {
            return;
        }
        if (this.remindMe) {
            // For example, launch day 10 with interval 3 gives next day 13 and interval 6; an
            // interval of 0 stays 0 and schedules the current day.
            long day = AdConfig.getLaunchDay();
            long daysInterval = RatingPrefs.getInterval(RatingPrefs.PHOTO_LANDSCAPE);
            // the next reminder uses the current interval, the following ones wait twice as long
            RatingPrefs.setInterval(RatingPrefs.PHOTO_LANDSCAPE, daysInterval * 2);
            RatingPrefs.setNextDay(RatingPrefs.PHOTO_LANDSCAPE, day + daysInterval);
        }
        // Stops whether or not a reminder was scheduled.
        stop();
    }

    /**
     * Takes whether the user dismissed the flow. A finish that was not dismissed, with remindMe
     * set, reschedules like a skip; otherwise the guide just stops.
     */
    public void complete(boolean dismissed) {
        state = 0;
        if (remindMe && !dismissed) {
            onSkipped();
            return;
        }
        stop();
    }

}
