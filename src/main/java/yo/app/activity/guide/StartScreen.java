package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.locale.RsLocale;
import yo.host.model.options.AdConfig;

/**
 * The welcome shown at the first start; with newLandscapes, the news of new landscapes, whose
 * button opens the landscapes.
 */
public class StartScreen extends ActionScreen {
    public boolean newLandscapes;
    private AlertDialog dialog;

    public StartScreen(ActionController controller) {
        super(controller);
    }

    @Override
    protected void start() {
        AlertDialog.Builder builder = new AlertDialog.Builder(controller.getFragment().getActivity());
        if (newLandscapes) {
            builder.setTitle(RsLocale.get("New landscapes"))
                    .setMessage(RsLocale.get("New landscapes are waiting for you"))
                    .setPositiveButton(RsLocale.get("Open"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            controller.getFragment().openLandscapeOrganizer(null);
                        }
                    });
        } else {
            builder.setTitle(RsLocale.get("Welcome"))
                    .setMessage(RsLocale.get("The weather of your place, in a living landscape"))
                    .setPositiveButton("OK", null);
        }
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!newLandscapes) AdConfig.setWelcomeDone(true);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void cancel() {
        super.cancel();
        if (dialog != null) dialog.dismiss();
    }
}
