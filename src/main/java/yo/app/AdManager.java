package yo.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Unlocks a landscape for watching an interstitial ad. showAd() shows a loaded ad at once, else
 * waits for one up to loadTimeoutMs, telling the loading listener; the landscape is unlocked when
 * the ad shown for it is closed. A rate offer handed over is shown after that.
 */
public class AdManager {
    /**
     * This is shared by all managers and read at each showAd that has to wait.
     */
    public static long loadTimeoutMs = 10000;
    private static final String AD_UNIT_ID = "landscape-unlock";

    public interface UnlockListener {
        void onUnlocked(String landscapeUrl);
    }

    public interface LoadingListener {
        void onLoadingStart();

        void onLoadingFinish();
    }

    private final Activity activity;
    private RateDialog rateDialog;
    /**
     * The timeout runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAd ad;
    private UnlockListener unlockListener;
    private LoadingListener loadingListener;
    /**
     * The landscape the ad is wanted for, until the ad is closed or the wait ends.
     */
    private String landscapeUrl;
    /**
     * The landscape of the ad now on screen, which onAdClosed unlocks.
     */
    private String shownFor;
    /**
     * True from a showAd that found no loaded ad until the ad loads, fails, times out or is
     * cancelled.
     */
    private boolean waiting;
    private boolean paused;

    public AdManager(Activity activity) {
        this(activity, null);
    }

    public AdManager(Activity activity, RateDialog rateDialog) {
        this.activity = activity;
        this.rateDialog = rateDialog;
    }

    public void setUnlockListener(UnlockListener listener) {
        unlockListener = listener;
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /**
     * @param preload load an ad now, so that it is ready when wanted
     */
    public void start(boolean preload) {
        ad = new InterstitialAd(activity);
        ad.setAdUnitId(AD_UNIT_ID);
        ad.setAdListener(adListener);
        if (preload) ad.loadAd(new AdRequest.Builder().build());
    }

    public void showAd(String landscapeUrl) {
        this.landscapeUrl = landscapeUrl;
        // start() must have run first, because ad is made there.
        if (ad.isLoaded()) {
            showLoaded();
            return;
        }
        waiting = true;
        if (loadingListener != null) loadingListener.onLoadingStart();
        ad.loadAd(new AdRequest.Builder().build());
        handler.postDelayed(timeout, loadTimeoutMs);
    }

    private void showLoaded() {
        // While paused, landscapeUrl is kept so that onResume can show the ad.
        if (paused) return;
        // Moving the url here means a later timeout or load failure can't drop the landscape of
        // the ad on screen.
        shownFor = landscapeUrl;
        landscapeUrl = null;
        ad.show();
    }

    private void endWaiting() {
        // This guard keeps onLoadingFinish to one call per onLoadingStart.
        if (!waiting) return;
        waiting = false;
        handler.removeCallbacks(timeout);
        if (loadingListener != null) loadingListener.onLoadingFinish();
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            landscapeUrl = null;
            endWaiting();
        }
    };

    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // A load nobody waits for, such as a preload or the reload after a close, only leaves
            // the ad ready.
            if (!waiting) return;
            // The wait ends before the ad is shown, so the loading listener finishes first.
            endWaiting();
            showLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            rs.lib.Logger.log("AdManager: no ad, error=" + errorCode);
            if (!waiting) return;
            // The wait ends without anything being unlocked.
            landscapeUrl = null;
            endWaiting();
        }

        @Override
        public void onAdClosed() {
            String url = shownFor;
            // The field is cleared before the listener runs, so each shown ad unlocks at most
            // once.
            shownFor = null;
            if (url != null && unlockListener != null) unlockListener.onUnlocked(url);
            if (rateDialog != null) {
                rateDialog.show(activity);
                // The offer is dropped after its first showing.
                rateDialog = null;
            }
            // Loading the next ad lets a following showAd find one ready.
            ad.loadAd(new AdRequest.Builder().build());
        }
    };

    /**
     * Stops waiting for an ad; nothing gets unlocked.
     */
    public void cancel() {
        // waiting is cleared directly, so the loading listener hears no onLoadingFinish from
        // cancel.
        waiting = false;
        handler.removeCallbacks(timeout);
        landscapeUrl = null;
    }

    public void onResume() {
        paused = false;
        // This covers an ad that loaded while paused: onAdLoaded ended the wait, but showLoaded
        // returned without showing it.
        if (landscapeUrl != null && !waiting && ad.isLoaded()) showLoaded();
    }

    public void onPause() {
        paused = true;
    }

    public void dispose() {
        cancel();
        // This keeps a late load or close from reaching this manager.
        if (ad != null) ad.setAdListener(null);
        unlockListener = null;
        loadingListener = null;
    }
}
