/*
 * Shows the dialogs that steer users to the full edition and opens store pages.
 * showUninstallPrompt appears only when the free edition is detected, and its single button starts
 * the system uninstall screen for that package. showPaidFeatureDialog fills a layout with a title,
 * caption and buy button, picks a promo image by the user's language and loads it through
 * PicassoImageLoader. Store links go through openUrl, which retries with the full edition's web
 * store page when no activity accepts the first URL.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.locale.RsLocale;
import rs.lib.util.ArrayUtil;

import yo.app.R;
import yo.host.model.HostModel;
import yo.host.model.options.AdConfig;

public class UpgradeDialogs {
	public static void showUninstallPrompt(final Activity context) {
		if (!AdConfig.isFreeEditionInstalled())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String target = RsLocale.get("Uninstall \"YoWindow Free\"");
		String text = RsLocale.get("You have both Full and Free editions of YoWindow installed."); 
		text += "\n" + RsLocale.get("Please, uninstall YoWindow Free, to avoid the confusion.");
        // Not cancelable, so the back key does not close it; the button is the only way out.
        builder
			.setMessage(text)
			.setCancelable(false)
			.setTitle(target)
			.setPositiveButton(RsLocale.get("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts ("package", "yo.app.free", null));
			        context.startActivity (uninstallIntent);
			        // The calling activity is finished right after the uninstall screen starts, so
			        // returning from that screen does not come back to it.
			        context.finish();
				}
			});
		AlertDialog alert = builder.create();
        alert.show();
	}
	
	public static void showPaidFeatureDialog(final Activity activity, String title, String caption, String storeBaseUrl, int imagePlaceholderId, String availableCaptionLanguages) {


        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.paid_feature_dialog_layout, null);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        TextView summaryView = ((TextView) view.findViewById(R.id.summary));

        summaryView.setText(caption);

        TextView fullVersionOnly = (TextView) view.findViewById(R.id.full_version_notice);
        fullVersionOnly.setText(RsLocale.get("Available in Full Version"));

        // The dialog is created before the listeners are attached so that their closures can
        // capture it and dismiss it.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setView(view).setCancelable(true);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        Button addButton = (Button) view.findViewById(R.id.add_button);
        addButton.setText(RsLocale.get("Get Full Version"));

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openFullVersionStore(activity);
                dialog.dismiss();
            }
        });

        ImageView image = (ImageView) view.findViewById(R.id.image);

        // Tapping the promo image behaves exactly like the buy button.
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openFullVersionStore(activity);
                dialog.dismiss();

            }
        });

        String locale = RsLocale.getLanguage(RsLocale.getLocale());

        // Ukrainian users get the Russian image
        if ("uk".equals(locale)) {
            locale = "ru";
        }

        // Entries are split on commas with no trimming, so codes must be listed without spaces:
        // "en, ru" gives " ru", which never equals "ru".
        String[] availableCaptionLanguagesList = availableCaptionLanguages.split(",");

        String imageUrlSuffix = null;

        // With the list "en,ru", a Ukrainian locale becomes "ru" and loads storeBaseUrl +
        // "/ru.jpg". A German locale falls back to "/en.jpg". If neither the locale nor "en" is
        // listed, no load starts at all.
        if (ArrayUtil.contains(availableCaptionLanguagesList, locale)) {

            imageUrlSuffix = locale;

        }

        if (imageUrlSuffix == null && ArrayUtil.contains(availableCaptionLanguagesList, "en")) {

            imageUrlSuffix = "en";
        }

        if (imageUrlSuffix != null) {

            PicassoImageLoader.loadImage(activity, storeBaseUrl + "/" + imageUrlSuffix + ".jpg", imagePlaceholderId, image);
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

	public static void openFullVersionStore(Context context) {
        // Always points at the full edition's package, while openHostStorePage uses the URL
        // supplied by HostModel.
        String baseUrl = "https://play.google.com/store/apps/details?id=yo.app";
        openUrl(context, baseUrl);
	}

    public static void openHostStorePage(Context context) {
        String baseUrl = HostModel.getAppStoreUrl();
        openUrl(context, baseUrl);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from any Context, including one that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // fall back to the Play Store web page
            Intent backup = new Intent(Intent.ACTION_VIEW);
            backup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            backup.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
            // The fallback start is not guarded, so an ActivityNotFoundException here reaches the
            // caller.
            context.startActivity(backup);
        }
    }
}
