/*
 * Runs an action that needs one runtime permission and asks for that permission through a fragment
 * when needed. requestPermission runs onGranted at once below API 23 or when the permission is
 * already held, and otherwise asks the system. The host must pass the fragment's permission result
 * to onRequestPermissionsResult. A denial there shows a dialog whose Retry starts the check again
 * and whose Cancel does nothing.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.fragment.app.Fragment;

import rs.lib.locale.RsLocale;

/**
 * helps to handle api 23 permission requesting
 */
public class PermissionRequester {
    private final Activity activity;
    private final Fragment fragment;
    public int requestCode;
    public Runnable onGranted;
    private final String rationale;
    private final String permission;

    public PermissionRequester(Fragment fragment, int requestCode, Runnable onGranted, String permission, String rationale) {
        // The activity is read once here and used later for the check and the dialog, so the
        // fragment must already be attached when this is built.
        this.activity = fragment.getActivity();

        this.fragment = fragment;
        this.requestCode = requestCode;
        this.onGranted = onGranted;
        this.permission = permission;
        this.rationale = rationale;
    }

    @SuppressLint("NewApi")
    public void requestPermission() {
        // Below API 23 permissions are granted at install, so the action runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any value but PERMISSION_GRANTED means the permission must be requested.
            if (this.activity.checkSelfPermission(this.permission) != PackageManager.PERMISSION_GRANTED) {
                // Requesting through the fragment delivers the answer to the fragment's callback,
                // which must forward it here along with a matching requestCode.
                this.fragment.requestPermissions(new String[]{this.permission}, this.requestCode);
                return;
            }
        }
        this.onGranted.run();
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Only the first result is read, which matches the single permission requested. An empty
        // array comes with a cancelled request, which asks nothing further.
        if (grantResults.length == 0) return;
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showRationale();
        } else {
            this.onGranted.run();
        }
    }

    private void showRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        String title = RsLocale.get(RsLocale.get("Landscapes"));
        // Retry calls requestPermission again, so each further denial brings the dialog back until
        // the user cancels or grants.
        builder.setMessage(RsLocale.get(this.rationale)).setCancelable(true).setTitle(title).setNegativeButton(RsLocale.get("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setPositiveButton(RsLocale.get("Retry"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                PermissionRequester.this.requestPermission();
            }
        });
        builder.create().show();
    }
}
