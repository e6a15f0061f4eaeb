/*
 * Loads a remote image into an ImageView with Picasso. The image is scaled to the view and a
 * placeholder resource shows until it arrives; success and failure are only logged.
 */
package yo.host.ui;

import android.content.Context;
import androidx.annotation.MainThread;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rs.lib.LibConfig;
import rs.lib.Logger;

public class PicassoImageLoader {

    @MainThread
    public static void loadImage(Context context, String url, int placeholderResId, ImageView imageView) {

        Picasso picasso = Picasso.get();

        // Indicators are set on the process-wide instance from Picasso.get(), so once turned on
        // they stay on for every later load.
        if (LibConfig.debug) {
            picasso.setIndicatorsEnabled(true);
        }

        picasso
                .load(url)
                .fit()
                .placeholder(placeholderResId)
                .into(imageView, new Callback() {

                    @Override
                    public void onSuccess() {

                        Logger.log("loadWithPicasso(), onSuccess()");

                    }

                    @Override
                    public void onError(Exception e) {

                        Logger.error("loadWithPicasso(), image loading, onError()");

                    }
                });

    }
}
