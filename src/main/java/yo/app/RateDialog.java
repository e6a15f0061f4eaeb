package yo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.RsLocale;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.AdConfig;

/**
 * The offer to rate the app in its store, which the host makes for the limited edition from the
 * fifth launch on; it is shown once, by whoever it is handed to.
 */
public class RateDialog {
    private final Host host;
    private boolean shown;

    public RateDialog(Host host) {
        this.host = host;
    }

    public void show(final Activity activity) {
        // The offer shows once per instance; a second show from another holder does nothing.
        if (shown) return;
        // This is set before the dialog is built, so the offer counts as shown even after Later.
        shown = true;
        new AlertDialog.Builder(activity)
                .setTitle(RsLocale.get("Rate the app"))
                .setMessage(RsLocale.get("Do you like the app? Please rate it in the store."))
                .setPositiveButton(RsLocale.get("Rate"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rating is recorded before the store opens, so it counts even if no
                        // app can open the url.
                        AdConfig.onRated();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HostModel.getEditionStoreUrl())));
                        } catch (ActivityNotFoundException e) {
                            rs.lib.Logger.logException(e);
                        }
                    }
                })
                .setNegativeButton(RsLocale.get("Later"), null)
                .show();
    }
}
