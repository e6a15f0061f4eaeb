/*
 * Wraps Firebase Remote Config with an hourly refresh. start() fetches at once if the stored last
 * fetch time is missing, older than the interval, or forceFetch is set. It then starts a timer
 * whose ticks fetch and reschedule. Each fetch records its time in a field and in AdConfig, and
 * scheduleNextTick uses the AdConfig time to aim the next tick one interval after the last fetch.
 * A successful fetch activates the values, dispatches configUpdated and updates the internet
 * access lock. The getters read the activated values.
 */
package yo.host;

import android.os.Build;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.LibConfig;
import rs.lib.download2.InternetAccessLock;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

import yo.host.model.options.AdConfig;

public class RemoteConfigController {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static long UPDATE_INTERVAL = 1 * 60 * 60 * 1000;
    /**
     * (3,600,000 − 300,000) / 1000 = 3300 s, or 55 min, so an hourly fetch always finds the cached
     * values past their expiration.
     */
    private static long CACHE_EXPIRATION_SEC = Math.max(0, (UPDATE_INTERVAL - 5 * 60 * 1000) / 1000);

    /**
     * Time of the last fetch made by this instance, null until then; used only for the debug
     * frequency check.
     */
    private Date lastFetchTime;
    private Timer updateTimer;
    /**
     * Global flag that forces a fetch at start, shortens ticks to 30 s, sets cache expiration to
     * zero and turns off the debug frequency check.
     */
    public static boolean forceFetch = false;

    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.log("RemoteConfigController.tick()");
            fetch();
            scheduleNextTick();
        }
    };

    //listeners

    public Signal configUpdated = new Signal();

    //Remote config data

    private FirebaseRemoteConfig remoteConfig;

    public RemoteConfigController() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    //start
    public void start() {
        Date date = new Date();
        Date lastFetchTimeStored = AdConfig.getLastFetchTime();
        if (lastFetchTimeStored == null || date.getTime() - lastFetchTimeStored.getTime() > UPDATE_INTERVAL || forceFetch) {
            this.fetch();
        }
        updateTimer = new Timer(UPDATE_INTERVAL);
        updateTimer.onTick.add(tickListener);
        scheduleNextTick();
    }

    private void scheduleNextTick() {
        Date date = new Date();
        long delay;
        Date lastFetchTime = AdConfig.getLastFetchTime();
        if (lastFetchTime != null) {
            // Aims for one interval after the last fetch; for example, a fetch 40 min ago gives a
            // 20 min delay.
            delay = lastFetchTime.getTime() + UPDATE_INTERVAL - date.getTime();
        }
        else {
            Logger.severe("RemoteConfigController.scheduleNextUpdateTick(), lastFetchTime is null");
            delay = UPDATE_INTERVAL;
        }
        if (forceFetch) delay = 30 * 1000;
        // An overdue fetch runs after one minute. This test comes after the forceFetch one, and 30
        // s is never negative, so it does not override it.
        if (delay < 0) delay = 60 * 1000;

        updateTimer.setDelay(delay);
        // Reset before start so the timer restarts with the new delay.
        updateTimer.reset();
        updateTimer.start();
    }

    private void fetch() {
        fetchConfig(null);
    }

    private void fetchConfig(final Runnable callback) {
        Date date = new Date();
        if (lastFetchTime != null) {
            long lastFetchAge = date.getTime() - lastFetchTime.getTime();
            // Debug builds throw if fetches come less than 50 min apart, unless forced.
            if (lastFetchAge < 50 * 60 * 1000 && LibConfig.debug && !forceFetch) {
                throw new RuntimeException("Remote config is fetched too much frequently, lastFetchAge=" + (lastFetchAge / 60000) + " min, myLastFetchTimestamp=" + lastFetchTime + ", myUpdateTimer.delay=" + updateTimer.getDelay());
            }
        }

        // The time is recorded before the result is known, so a failed fetch still pushes the next
        // tick a full interval away.
        lastFetchTime = date;

        AdConfig.setLastFetchTime(date);
        long cacheExpiration = CACHE_EXPIRATION_SEC;
        if (forceFetch) cacheExpiration = 0;
        Logger.log("cacheExpiration=" + cacheExpiration);
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Logger.log("Remote config fetch succeeded");
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    remoteConfig.activateFetched();
                    configUpdated.dispatch(null);
                    // The lock is updated from values only after they are activated.
                    InternetAccessLock.setLocked(isInternetAccessLocked());
                } else {
                    Logger.warn("Remote config fetch failed");
                }

                // The callback runs whether the fetch succeeded or failed.
                if (callback != null) callback.run();
            }
        });
    }

    public boolean isDiscountActive() {
        // Any non-zero discount percent counts as an active sale.
        return getLong("discount_percent") != 0;
    }

    public String getDiscountSaleId() {
        if (!isDiscountActive()) return null;

        Date date = new Date();
        // getMonth is zero-based and getYear counts from 1900, so a January date gives
        // "discountSale_0/" followed by the four-digit year; the id changes each month.
        return "discountSale_" + date.getMonth() + "/" + (date.getYear() + 1900);
    }

    public boolean isAggressiveBackgroundDownloadAllowed() {
        long forbiddenSinceApi = remoteConfig.getLong("aggressive_background_download_forbidden_since_android_api");
        // Aggressive background download is allowed only on devices below the configured API level.
        return Build.VERSION.SDK_INT < forbiddenSinceApi;
    }

    public boolean isInternetAccessLocked() {
        return remoteConfig.getBoolean("internet_access_lock");
    }

    public String getString(String key) {
        return remoteConfig.getString(key);
    }

    public long getLong(String key) {
        return remoteConfig.getLong(key);
    }

    public boolean getBoolean(String key) {
        return remoteConfig.getBoolean(key);
    }

    /**
     * The remote config lets the app download: the internet access lock is off.
     */
    public boolean isDownloadAllowed() {
        return !isInternetAccessLocked();
    }
}
