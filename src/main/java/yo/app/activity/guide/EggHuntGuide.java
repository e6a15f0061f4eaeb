/*
 * Shows the Easter egg hunt welcome dialog once TimedGuide launches the guide, then ends the
 * guide. The stage's egg hunt model is marked as welcomed and saved before the dialog appears.
 * Every way of closing the dialog (the OK button, tapping the image, the back key) ends in the
 * dismiss listener, which runs the caller's finish callback.
 */
package yo.app.activity.guide;

import android.content.DialogInterface;
import androidx.annotation.MainThread;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.R;
import yo.host.Host;
import yo.host.model.options.EggHuntPrefs;
import yo.lib.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends TimedGuide {

    public EggHuntGuide(GuideManager guideManager) {
        super(guideManager);
    }

    @Override
    @MainThread
    protected void launch() {
        // The guide stops only when the dialog is dismissed, so it counts as running for as long
        // as the dialog is on screen.
        showWelcome(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    public void showWelcome(final Runnable onFinish) {
        Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("eggHunt").setAction("welcome").build());

        AppController app = manager.getMainFragment().getAppController();
        EggHuntModel model = app.getView().screen.yoStage.getModel().eggHuntModel;
        // Marking and saving before showing means the welcome counts as seen even if the dialog is
        // never closed, so startFirstGuide will not choose this guide again.
        model.welcomeSeen = true;
        EggHuntPrefs.save(model);

        String title = RsLocale.get("Easter egg hunt");
        // The count is passed as a string argument, so {0} in the localized text becomes 10.
        String message = RsLocale.format("Try to find {0} eggs we have hidden in YoWindow", new String[]{"10"});

        AlertDialog.Builder builder;
        LayoutInflater inflater = LayoutInflater.from(manager.getMainFragment().getMainActivity());
        View layout = inflater.inflate(R.layout.new_feature_dialog_layout, null);
        builder = new AlertDialog.Builder(app.getContext());
        builder.setView(layout)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        final AlertDialog dialog = builder.create();
        ImageView image = (ImageView)layout.findViewById(R.id.image);
        image.setImageDrawable(ResourcesCompat.getDrawable(manager.getMainFragment().getResources(), R.drawable.easter_egg_preview_640, null));
        // Tapping the picture closes the dialog like the OK button and reaches the same dismiss
        // listener.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Outside touches are ignored, but because the dialog stays cancelable the back key still
        // closes it and still reaches the dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // onFinish may be null, in which case closing the dialog does nothing more.
                if (onFinish != null) onFinish.run();
            }
        });

        dialog.show();
    }

}
