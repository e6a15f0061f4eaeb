/*
 * handleIntent closes any dialog still open before it builds a new one, so only the latest alarm
 * shows. close is shared by pause, stop and dispose, and it does nothing when no dialog is open.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import java.util.Date;

import rs.lib.locale.RsLocale;

/**
 * An alarm that opens the app rings in a dialog; Dismiss removes its alarm instance (the intent's
 * data). The dialog goes when the screen is left.
 */
public class AlarmController {
    private MainFragment fragment;
    private AlertDialog dialog;

    public AlarmController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void handleIntent(Intent intent) {
        close();
        final Uri instanceUri = intent.getData();
        // The message is the current time in the device's time format, read when the intent
        // arrives.
        String time = DateFormat.getTimeFormat(fragment.getActivity()).format(new Date());
        dialog = new AlertDialog.Builder(fragment.getActivity())
                .setTitle(RsLocale.get("Alarm"))
                .setMessage(time)
                .setPositiveButton(RsLocale.get("Dismiss"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // When the intent has no data, Dismiss only closes the dialog; otherwise
                        // the instance row is deleted through the content resolver.
                        if (instanceUri != null) fragment.getActivity().getContentResolver().delete(instanceUri, null, null);
                    }
                })
                .create();
        dialog.show();
    }

    private void close() {
        if (dialog == null) return;
        dialog.dismiss();
        dialog = null;
    }

    public void onPause() {
        close();
    }

    public void onStop() {
        close();
    }

    public void dispose() {
        close();
        // The dialog is closed first, while its fragment is still set.
        fragment = null;
    }
}
