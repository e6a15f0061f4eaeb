/*
 * onStart moves the next offer day and doubles the interval before the dialog shows, so the
 * schedule advances even when the dialog is dismissed at once. Dismissing ends the guide through
 * stop().
 */
package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.locale.RsLocale;
import yo.host.Host;
import yo.host.model.options.AdConfig;
import yo.host.model.options.RatingPrefs;

/**
 * Offers the full version at the discount the remote config names. The next offer waits the
 * interval, which doubles with each offer.
 */
public class DiscountGuide extends Guide {

    public DiscountGuide(GuideManager manager) {
        super(manager);
    }

    @Override
    protected void onStart() {
        long interval = RatingPrefs.getInterval(RatingPrefs.DISCOUNT);
        // With launch day 10 and interval 3, the next offer falls on day 13 and the stored
        // interval becomes 6, then 12 after the next offer.
        RatingPrefs.setNextDay(RatingPrefs.DISCOUNT, AdConfig.getLaunchDay() + interval);
        RatingPrefs.setInterval(RatingPrefs.DISCOUNT, interval * 2);
        // The percent is a long kept under "discount_percent" in the image cache, turned into text
        // by string concatenation.
        String percent = "" + Host.getInstance().getImageCache().getLong("discount_percent");
        AlertDialog dialog = new AlertDialog.Builder(getMainFragment().getActivity())
                .setTitle(RsLocale.get("Discount"))
                .setMessage(RsLocale.format("Full Version at {0}% off", new String[]{percent}))
                .setPositiveButton(RsLocale.get("Get Full Version"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        getMainFragment().openStorePage();
                    }
                })
                .create();
        // AlertDialog buttons dismiss the dialog, so stop() runs after "Get Full Version" as well
        // as after any other dismissal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                stop();
            }
        });
        dialog.show();
    }
}
