package yo.host.ui;

import android.content.Context;
import android.support.annotation.MainThread;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rs.lib.DebugLog;

public class PicassoImageLoader {

    /**
     * Picasso hands the image to the view on the calling thread, so this must run on the main
     * thread.
     */
    @MainThread
    public static void loadImage(Context context, String url, int placeholderResId, ImageView imageView) {

        Picasso picasso = Picasso.with(context);

        // The debug indicators mark each image by where it was loaded from, as a visual check
        // while debug logging is on.
        if (DebugLog.enabled) {
            picasso.setIndicatorsEnabled(true);
        }

        picasso
                .load(url)
                .fit()
                .placeholder(placeholderResId)
                .into(imageView, new Callback() {

                    @Override
                    public void onSuccess() {

                        DebugLog.log("loadWithPicasso(), onSuccess()");

                    }

                    @Override
                    public void onError() {

                        DebugLog.error("loadWithPicasso(), image loading, onError()");

                    }
                });

    }
}
