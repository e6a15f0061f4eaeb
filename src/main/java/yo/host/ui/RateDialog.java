/*
 * Builds and shows the rating prompt for a MainFragment, in one of two modes chosen by the static
 * useRatingBar flag. One mode shows a single rate button that opens the store page. The other
 * shows a star bar where ratings at or above minPositiveRating open the store page and lower ones
 * start a feedback report. Each vote is sent to the analytics tracker as a "voteOffer" event
 * labelled yes or no. The dialog field is only set inside showDialog, so every listener that
 * dismisses it depends on showDialog having run first.
 */
package yo.host.ui;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.options.AdConfig;
import yo.host.model.options.RatingPrefs;

public class RateDialog implements DialogInterface.OnClickListener {
	/**
	 * Static, so one switch sets the mode for every instance; it is read only while showDialog
	 * builds the view.
	 */
	public static boolean useRatingBar;
	private AlertDialog dialog;
    private View.OnClickListener rateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdConfig.onRated();
            controller.openStorePage();
            sendVoteEvent(true);
            dialog.dismiss();
        }
    };
	private final MainFragment controller;
    /**
     * Compared against the star value, so 3.5 stars counts as a negative vote and 4.0 as a
     * positive one.
     */
    private int minPositiveRating = 4;

	public RateDialog(MainFragment controller) {
		this.controller = controller;
	}

	public void reset() {
	}

	public void showDialog(boolean adsTab) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.five_star_dialog_layout, null);
		Button rateButton = (Button)v.findViewById(R.id.rate_button);
		if (!useRatingBar) {
			rateButton.setText(RsLocale.get("Rate YoWindow"));
			rateButton.setOnClickListener(this.rateButtonClickListener);
		} else rateButton.setVisibility(View.GONE);
		RatingBar rateBar = (RatingBar)v.findViewById(R.id.ratingBar);
		if (useRatingBar) {
		    rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
	
	            @Override
	            public void onRatingChanged(RatingBar ratingBar,
	                    float rating, boolean fromUser) {
	            	// The same comparison picks both the analytics label and the action, so the
	            	// sent event always matches the path taken.
	            	sendVoteEvent(rating >= minPositiveRating);
	            	if (rating >= minPositiveRating) {
		                AdConfig.onRated();
	            		// positive votes open the store page
	            		controller.openStorePage();
	            	}
	            	else {
		            	controller.sendFeedbackReport();
	            	}
	            	// In star mode this repeats what showDialog already recorded on show, which
	            	// keeps the flag set even if the preference was cleared meanwhile.
	            	RatingPrefs.setRateOffered(true);
	                dialog.dismiss();
	            }
		    });
		    rateBar.setVisibility(View.VISIBLE);
		}
		else rateBar.setVisibility(View.GONE);

		String thankYou = RsLocale.get("Thank you!") + " :-)";

		((TextView)v.findViewById(R.id.text_thanks)).setText(thankYou);

		b.setView(v);
		
		dialog = b.create();
		dialog.show();

		// Recorded as soon as the dialog is shown, in either mode and whether or not the user
		// votes.
		RatingPrefs.setRateOffered(true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
	}
	
	private void sendVoteEvent(boolean isYes) {
        Tracker tracker = Host.getInstance().getAnalyticsTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("action").setAction("voteOffer").setLabel(isYes ? "yes" : "no");
        tracker.send(builder.build());
	}
	
	private MainActivity getActivity() {
		return controller.getMainActivity();
	}
}
