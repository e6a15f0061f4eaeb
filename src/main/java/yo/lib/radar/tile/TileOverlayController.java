/*
 * Drives an animated radar layer on a Google Map by keeping one tile overlay per time period,
 * showing only the current one, and during playback stepping once a second through the periods
 * whose tiles are loaded. The constructor wires a tile repository to a cache, a downloader and a
 * request manager. Repository callbacks feed onTileDownloading and onTileDataLoaded, which track
 * per-overlay loading state and raise the loading signals. showOverlays must run after
 * construction to build the overlays, either from service capabilities or from a fixed seven-frame
 * window. play, stop, camera zoom changes and destroy then act on the shared state: the
 * time-sorted myTimePeriods, myOverlays keyed by period, and myCurrentPeriod.
 */
package yo.lib.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.LibConfig;
import rs.lib.RsSystem;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Signal;
import rs.lib.util.Assert;
import rs.lib.util.RsUtil;

import yo.lib.ResourceIds.DrawableIds;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.foreca.model.ImageData;
import yo.lib.radar.tile.debug.DebugInfoTileProvider;
import yo.lib.radar.tile.repository.TileCacheImpl;
import yo.lib.radar.tile.repository.TileData;
import yo.lib.radar.tile.repository.TileDownloaderImpl;
import yo.lib.radar.tile.repository.TileRepository;
import yo.lib.radar.tile.repository.TileRepositoryListener;
import yo.lib.radar.tile.repository.ZoomTileGeneratorImpl;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.request.RequestFactory;
import yo.lib.radar.tile.request.RequestManager;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.ChessBoardDrawable;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * Registers itself as the camera listener only once overlays exist, so zoom changes made before
 * showOverlays finishes do not stop anything.
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener {

    private static final String LOG_TAG = Constants.LOG_TAG + "::TileOverlayController";

    /**
     * Used through getAnimationFrameCount. Without capabilities, frames are spaced
     * animationTimePeriod / (7 − 1): 3600000 / 6 = 10 minutes for the one-hour window, and 7 h / 6
     * = 70 minutes for the seven-hour window.
     */
    public static final int ANIMATION_FRAME_COUNT = 7;
    /**
     * Animation window used for the UNITED_STATES and OTHER categories; other categories use one
     * hour per frame.
     */
    public static final long USA_ANIMATION_TIME_PERIOD = TimeUnit.HOURS.toMillis(1);

    /**
     * These signals are always dispatched with a null payload, and destroy removes all their
     * handlers.
     */
    public Signal onOverlaysReady = new Signal();
    public Signal onLoadingStarted = new Signal();
    public Signal onLoadingFinished = new Signal();
    public Signal onError = new Signal();
    /**
     * Together with myRadarApi, selects the RequestApi in getRequestApi, and through it the layer,
     * transparency and analytics category.
     */
    private final WeatherServiceUtils.LocationCategory myLocationCategory;
    private final int myRadarApi;

    /**
     * getDrawableAsBitmap returns an empty byte array once the referenced activity has been
     * collected.
     */
    private WeakReference<Activity> myActivity;
    /**
     * True from play until stop. The switch runnable checks it, and onTileDataLoaded checks it to
     * chain loading of further periods.
     */
    private boolean myPlayback;
    /**
     * Kept in ascending time order by addOverlay, so list indexes are the playback positions
     * reported to the listener. Every period in it must have an overlay in myOverlays, because
     * isTimePeriodLoaded dereferences the lookup without a check.
     */
    private List<TimePeriod> myTimePeriods;
    /**
     * Keyed by getOverlaysKey, the period's string form. A ConcurrentHashMap, so removeOverlays
     * can remove entries through its iterator.
     */
    private Map<String, TileOverlayWrapper> myOverlays;
    private TimePeriod myCurrentPeriod;
    private GoogleMap myMap;
    private TileOverlayControllerListener myListener;
    /**
     * Rounded zoom at which visible tiles are computed. It changes only in onCameraChange, which
     * also stops playback.
     */
    private int myZoom;
    private TileOverlay myDebugTileOverlay;
    private DebugInfoTileProvider myDebugTileProvider;
    /**
     * Set while requestTimePeriodTiles is still issuing a batch, so hasRequests stays true until
     * the last tile of the batch has been requested. stop clears it.
     */
    private boolean myIsPeparingTileForPlayback;

    private final TileRepository myTileRepository;
    private final TileCacheImpl myTileCache;
    private final TileDownloaderImpl myTileDownloader;
    /**
     * Base time for the fixed frame window, and the period restored by removeOverlayData.
     * loadCurrentPeriod replaces it with the service's current time when capabilities provide one.
     */
    private TimePeriod myInitialPeriod;
    /**
     * True between an onLoadingStarted dispatch from onTileDownloading and the matching
     * onLoadingFinished. It keeps the started signal from firing once per tile.
     */
    private boolean myIsLoading;
    /**
     * A no-argument Handler binds to the Looper of the thread that runs the constructor. Posted
     * callbacks therefore run there, where Assert.checkThread is expected to pass.
     */
    private Handler myHandler;
    private final SwitchCurrentAnimationTimePeriodRunnable mySwitchAnimationPeriodRunnable;
    private final MapTouchInterceptionListenerImpl myMapTouchInterceptionListener;
    /**
     * Last TileData reported per cache key, across all periods. invalidateErrorTiles scans it to
     * find loading or failed tiles to refetch.
     */
    private Map<String, TileData> myShownTiles = new HashMap<>();

    public TileOverlayController(Activity activity, GoogleMap map, TileOverlayControllerListener listener, WeatherServiceUtils.LocationCategory location, int radarApi) {
        // Must run before the placeholder images below are drawn, since their bitmaps are
        // Constants.TILE_SIZE square.
        Constants.updateTileSize(activity.getApplicationContext());
        // The activity and map are set first: the placeholder images read the activity, and the
        // zoom below reads the map's camera.
        setListener(listener);
        setActivity(activity);
        setMap(map);

        myLocationCategory = location;
        myRadarApi = radarApi;
        // Resets the static counter that getRequestCount reports, so it counts only requests made
        // since this controller was created.
        Request.ourRequestCount.set(0);
        myTimePeriods = new ArrayList<>();
        myOverlays = new ConcurrentHashMap<>();

        myZoom = TileUtils.roundedZoom(myMap.getCameraPosition().zoom);

        myTileRepository = new TileRepository();

        // Error and loading placeholders are rendered once here and handed to the repository as
        // ready PNG bytes.
        myTileRepository.setErrorTileData(getErrorTileImageData());
        myTileRepository.setLoadingTileData(getLoadingTileImageData());


        myTileCache = TileCacheImpl.geti();
        myTileCache.cancelClearTimer();
        myTileRepository.setTileCache(myTileCache);

        myTileDownloader = new TileDownloaderImpl();

        // One RequestManager is shared by the downloader and the request factory, so both see the
        // same request queue.
        RequestManager requestManager = new RequestManager();
        requestManager.setLogsEnabled(true);
        myTileDownloader.setRequestManager(requestManager);

        RequestFactory requestFactory = new RequestFactory();
        requestFactory.setHandler(new Handler());
        requestFactory.setRequestManager(requestManager);

        myTileDownloader.setRequestApi(getRequestApi());
        myTileDownloader.setRequestFactory(requestFactory);

        myTileRepository.setTileDownloader(myTileDownloader);
        myTileRepository.setTileGenerator(new ZoomTileGeneratorImpl());
        // Both callbacks re-post to myHandler, so the handlers run on the handler's thread
        // whatever thread the repository reports from. myHandler is read when a callback runs, so
        // it must be assigned, as it is just below, before the repository reports anything.
        myTileRepository.setRepositoryListener(new TileRepositoryListener() {
            @Override
            public void onTileDownload(final TileParams params) {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTileDownloading(params);
                    }
                });
            }

            @Override
            public void onTileDataUpdated(final TileData tileData) {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTileDataLoaded(tileData);
                    }
                });
            }

        });
        myHandler = new Handler();

        myMap.getUiSettings().setRotateGesturesEnabled(false);
        // Maps a touched LatLng to the tile at the current zoom for the given period. It returns
        // that tile with its cached state, or null when the point maps to no tile or the tile is
        // not cached.
        myMapTouchInterceptionListener = new MapTouchInterceptionListenerImpl(myMap, new MapTouchInterceptionListenerImpl.MapTouchTileProvider() {
            @Override
            public FullTileParams getTileParams(LatLng latLng, TimePeriod timePeriod, VisibleRegion visibleRegion) {
                BaseTileParams baseTileParams = TileUtils.getBaseTileParams(latLng, visibleRegion, myZoom);
                if (baseTileParams == null) return null;

                TileParams tileParams = new TileParams(baseTileParams, timePeriod);
                TileData tileData = myTileRepository.getCachedTile(tileParams);
                if (tileData != null)
                    return new FullTileParams(tileParams, tileData.tileState);
                return null;
            }
        });
        // A tap on a tile refetches every loading or failed tile and resets the tapped period's
        // overlay.
        myMapTouchInterceptionListener.setMapTileClickListener(new MapTouchInterceptionListenerImpl.MapTileClickListener() {
            @Override
            public void onMapTileClick(FullTileParams tileParams) {
                invalidateErrorTiles(tileParams);
            }
        });

        long keepAliveMillis = RadarConstants.NWS_TILE_CACHE_KEEP_ALIVE;
        myTileCache.setTileCacheKeepTime(keepAliveMillis);

        // Starts with one placeholder period at the cache's init time, made current and initial.
        // showOverlays clears the list before building the real periods.
        myTileCache.setInitTime(System.currentTimeMillis());
        TimePeriod initTimePeriod = new TimePeriod(myTileCache.getInitTime());
        myTimePeriods.add(initTimePeriod);
        setCurrentPeriod(initTimePeriod);
        myInitialPeriod = initTimePeriod;

        // A single runnable instance is reused so that stop can cancel it with removeCallbacks.
        mySwitchAnimationPeriodRunnable = new SwitchCurrentAnimationTimePeriodRunnable();

        Logger.v(LOG_TAG, "init: %s", getRequestApi());
        WeatherServiceUtils.setCategory(myLocationCategory);
    }

    /**
     * Only the first download after an idle state dispatches onLoadingStarted and marks its tile
     * as loading. Downloads reported while myIsLoading is already true do nothing.
     */
    private void onTileDownloading(TileParams tileParams) {
        Assert.checkThread();
        if (!myIsLoading) {
            onLoadingStarted.dispatch(null);
            myIsLoading = true;
            TileOverlayWrapper overlay = myOverlays.get(getOverlaysKey(tileParams.getTimePeriod()));
            if (overlay == null) return;
            overlay.setTileLoading(tileParams);
        }
    }

    /**
     * Records the tile and marks it loaded on its period's overlay. It finishes only when no
     * requests remain: it refreshes the overlay if shown, and during playback moves on to the next
     * unloaded period. When getNearestTimePeriodToLoad returns null, every overlay is loaded, so
     * onLoadingFinished is dispatched and myIsLoading cleared.
     */
    private void onTileDataLoaded(TileData tileData) {
        Assert.checkThread();
        boolean hasRequests = hasRequests();
        Logger.v(LOG_TAG, "onTileDataUpdated: hasRequests=%b, %s", hasRequests, tileData.tileParams);
        String cacheKey = TileCacheImpl.getItemKey(tileData.tileParams);
        myShownTiles.put(cacheKey, tileData);

        TileOverlayWrapper overlay = myOverlays.get(getOverlaysKey(tileData.tileParams.getTimePeriod()));
        if (overlay == null) return;
        overlay.setTileLoaded(tileData.tileParams);
        if (hasRequests) return;

        if (overlay.isShown()) {
            // the overlay is visible, so it has to be refreshed
            resetTileOverlay(tileData.tileParams.getTimePeriod());
        }

        if (myPlayback) {
            TimePeriod timePeriod = getNearestTimePeriodToLoad();
            if (timePeriod == null) {
                Logger.v(LOG_TAG, "onTileDataUpdated: loading finished");

                onLoadingFinished.dispatch(null);
                myIsLoading = false;
            } else {
                requestTimePeriodTiles(timePeriod);
            }
        } else {
            Logger.v(LOG_TAG, "onTileDataUpdated: loading finished");
            onLoadingFinished.dispatch(null);
            myIsLoading = false;
        }
    }

    /**
     * Pending downloader work, or a playback batch still being issued, both count as outstanding
     * requests.
     */
    private boolean hasRequests() {
        return myTileDownloader.hasRequests() || myIsPeparingTileForPlayback;
    }

    /**
     * Keeps the touch listener on the same period as the shown overlay, so taps resolve against
     * the tiles on screen.
     */
    private void setCurrentPeriod(TimePeriod timePeriod) {
        myCurrentPeriod = timePeriod;
        myMapTouchInterceptionListener.setCurrentTimePeriod(timePeriod);
    }

    public MapTouchInterceptionListener getMapTouchInterceptionListener() {
        return myMapTouchInterceptionListener;
    }

    private byte[] getErrorTileImageData() {
        return getDrawableAsBitmap(true);
    }

    private byte[] getLoadingTileImageData() {
        return getDrawableAsBitmap(false);
    }

    /**
     * Draws a 32-cell chessboard over a TILE_SIZE square bitmap. The error variant adds a
     * translucent white refresh icon inset by TILE_BUTTON_OFFSET on each side. The result is
     * encoded as PNG, which is lossless and so ignores the quality value 70.
     */
    private byte[] getDrawableAsBitmap(boolean isError) {
        Activity activity = myActivity.get();
        if (activity != null) {
            ChessBoardDrawable tileErrorDrawable = new ChessBoardDrawable(32);
            Bitmap bitmap = Bitmap.createBitmap(Constants.TILE_SIZE, Constants.TILE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            tileErrorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            tileErrorDrawable.draw(canvas);

            if (isError) {
                Drawable errorIcon = VectorDrawableCompat.create(activity.getResources(), DrawableIds.ic_autorenew_v, activity.getTheme());
                DrawableCompat.setTint(errorIcon, 0x70ffffff);
                if (errorIcon != null) {
                    errorIcon.setBounds(Constants.TILE_BUTTON_OFFSET, Constants.TILE_BUTTON_OFFSET, canvas.getWidth() - Constants.TILE_BUTTON_OFFSET, canvas.getHeight() - Constants.TILE_BUTTON_OFFSET);
                    errorIcon.draw(canvas);
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);
            return bos.toByteArray();
        }
        return new byte[0];
    }


    public void setListener(TileOverlayControllerListener listener) {
        myListener = listener;
    }

    public void setMap(GoogleMap map) {
        myMap = map;
    }

    public void setActivity(Activity activity) {
        // Held weakly so the controller does not keep the activity reachable.
        myActivity = new WeakReference<>(activity);
    }

    /**
     * Adds prepared overlay to the map
     *
     * @param timePeriod item for given overlay
     * @param visible    if newly added overlay should be visible on map
     */
    private void addOverlay(TimePeriod timePeriod, boolean visible) {
        Logger.v(LOG_TAG, "addOverlay: time=%s, visible=%b, myZoom=%d", timePeriod.getFormattedTimeString(), visible, myZoom);
        TileOverlayOptions overlayOptions = new TileOverlayOptions();
        // Each period gets its own provider bound to that period, all sharing one repository.
        NewRadarTileProvider tileProvider = new NewRadarTileProvider(myTileRepository, timePeriod);
        // In debug builds the provider is given the handler as its crash handler.
        if (LibConfig.debug) {
            tileProvider.setCrashHandler(myHandler);
        }

        // The period is appended and the whole list re-sorted, so indexes follow time however
        // periods arrive.
        myTimePeriods.add(timePeriod);

        // sort periods in ascending time order
        Collections.sort(myTimePeriods, new Comparator<TimePeriod>() {
            @Override
            public int compare(TimePeriod lhs, TimePeriod rhs) {
                // The comparator returns the sign of the long difference instead of casting it to
                // int, which could truncate large differences and flip the order.
                long diff = lhs.getTime() - rhs.getTime();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });

        overlayOptions.tileProvider(tileProvider);

        // Transparent-tile APIs get 40% transparency; others are opaque.
        overlayOptions.transparency(getRequestApi().isTransparentTiles() ? 0.4f : 0.0f);
        overlayOptions.visible(visible);

        TileOverlay overlay = myMap.addTileOverlay(overlayOptions);

        // A period whose string form matches an existing key replaces that entry.
        myOverlays.put(getOverlaysKey(timePeriod), new TileOverlayWrapper(overlay));
    }

    public void switchTimePeriodAndOverlay(TimePeriod timePeriod) {
        // Hides the old overlay before showing the new one, so at most one of the two stays
        // visible. It neither starts nor stops playback.
        Logger.v(LOG_TAG, "showOverlayForPeriod: period=%s, currentPeriod=%s", timePeriod, myCurrentPeriod);

        if (timePeriod.equals(myCurrentPeriod)) return; // requesting the same time period
        hideOverlay(myCurrentPeriod);
        setCurrentPeriod(timePeriod);

        // show appropriate time period
        showOverlay(timePeriod);

    }

    /**
     * A period with no overlay only logs, leaving nothing shown.
     */
    private void showOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "showOverlay: period=%s", timePeriod);
        TileOverlayWrapper overlay = myOverlays.get(getOverlaysKey(timePeriod));
        if (overlay == null) {
            Logger.v(LOG_TAG, "showOverlay: overlay NOT found!!!");
            return;
        }

        overlay.show();
    }

    @UiThread
    public void showOverlays() {
        Logger.v(LOG_TAG, "showOverlays");
        Assert.checkThread();
        if (getRequestApi().hasCapabilities() && myTileRepository.getApiCapabilities() == null) {
            onLoadingStarted.dispatch(null);
            myTileRepository.loadCapabilities(new TileRepository.OnCapabilitiesLoadListener() {
                @Override
                public void onLoadingFinished(CapabilitiesData caps) {
                    TileOverlayController.this.onLoadingFinished.dispatch(null);
                    loadCurrentPeriod(caps);

                    myTimePeriods.clear();
                    boolean ok = onCapabilitiesLoaded(caps);
                    Logger.v(LOG_TAG, "onCapabilitiesLoaded: ok=%b", ok);
                    if (ok) {
                        onOverlaysReady.dispatch(null);
                    }
                }

            });
        } else if (getRequestApi().hasCapabilities()) {
            CapabilitiesData caps = myTileRepository.getApiCapabilities();
            myTimePeriods.clear();
            loadCurrentPeriod(caps);
            boolean ok = onCapabilitiesLoaded(caps);
            if (ok) {
                onOverlaysReady.dispatch(null);
            }
        } else {
            myTimePeriods.clear();
            onCapabilitiesLoaded();
        }
    }

    /**
     * Makes the service's current time position the initial and current period. If caps, image
     * data, the current position or its date is missing, it logs and leaves the current period
     * unchanged. It also returns unchanged when the current index is the last available position.
     */
    private void loadCurrentPeriod(CapabilitiesData caps) {
        if (caps == null) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: caps null");
            return;
        }

        RequestApi requestApi = getRequestApi();

        ImageData imageData = caps.getImageData(requestApi.getLayerId());
        if (imageData == null) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: no image data");
            return;
        }

        if (imageData.times.getCurrent() == null) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: current time null");
            return;
        }


        // An index into imageData.times.available, not a timestamp; getDate converts it.
        int time = imageData.times.current;
        Date date = imageData.times.getDate(time);
        // RsUtil.assertNotNull may only report the problem. The null check below is what actually
        // keeps getTime() from being called on null.
        RsUtil.assertNotNull(date, "date null for " + imageData.times.available.get(time));
        if (date == null) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: imageData date null for current time position");
            return;
        }


        if (time == imageData.times.available.size() - 1) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: imageData date null for future positions");
            return;
        }

        TimePeriod initTimePeriod = new TimePeriod(date.getTime());
        initTimePeriod.myIsCurrent = true;
        myInitialPeriod = initTimePeriod;

        setCurrentPeriod(myInitialPeriod);
    }

    /**
     * Builds one hidden overlay per available time position in a window around the current one. It
     * applies the service's zoom limits first, and dispatches onError and returns false when caps,
     * image data or the current position is missing.
     */
    private boolean onCapabilitiesLoaded(CapabilitiesData caps) {
        if (caps == null) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: caps null");
            onError.dispatch(null);
            return false;
        }

        RequestApi requestApi = getRequestApi();

        ImageData imageData = caps.getImageData(requestApi.getLayerId());
        if (imageData == null) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: no image data");
            onError.dispatch(null);
            return false;
        }

        if (imageData.times.getCurrent() == null) {
            Logger.e(LOG_TAG, "onCapabilitiesLoaded: current time null");
            onError.dispatch(null);
            return false;
        }

        int maxZoom = imageData.extent.maxZoom;
        int minZoom = imageData.extent.minZoom;
        Logger.v(LOG_TAG, "onCapabilitiesLoaded: setting maxZoom=%d, minZoom=%d", maxZoom, minZoom);
        myMap.setMaxZoomPreference(maxZoom);
        myMap.setMinZoomPreference(minZoom);


        // With the EU or NA regional radar APIs the window reaches 6 positions each way; otherwise
        // 4. Example: current 10, window 6, 14 positions gives indexes 4 to min(16, 13) = 13,
        // which is 10 overlays.
        int intervalsToLoad = requestApi == RequestApi.FORECA_EU_RADAR || requestApi == RequestApi.FORECA_NA_RADAR ? 6 : 4;
        int time = imageData.times.current;
        int minTimeInterval = time - intervalsToLoad;
        int maxTimeInterval = time + intervalsToLoad;
        int maxTimePosition = Math.min(maxTimeInterval, imageData.times.available.size() - 1);
        if (minTimeInterval < 0) { // not enough past positions: shrink the range before the current time
            // Halving always terminates, because intervalsToLoad reaches 0 at worst, giving
            // minTimeInterval = time ≥ 0. The past span kept is then added to the forward end.
            // Example: current 3, window 6: min −3, halve to 3, min 0, size 3, max 9 + 3 = 12,
            // clipped to the last index.
            while (minTimeInterval < 0) {
                intervalsToLoad = intervalsToLoad >> 1;
                minTimeInterval = time - intervalsToLoad;
            }

            int size = time - minTimeInterval;
            maxTimeInterval = maxTimeInterval + size;
            maxTimePosition = Math.min(maxTimeInterval, imageData.times.available.size() - 1);
        }

        List<TimePeriod> timePeriods = new ArrayList<>();
        for (int i = minTimeInterval; i <= maxTimePosition; i++) {
            Date date = imageData.times.getDate(i);
            RsUtil.assertNotNull(date, "date null for " + imageData.times.available.get(i));

            // Returns false here without dispatching onError. Overlays already added for earlier
            // positions stay in place.
            if (date == null) {
                Logger.e(LOG_TAG, "onCapabilitiesLoaded: imageData date null for %s, position=%d", date, i);
                return false;
            }


            TimePeriod tPeriod = new TimePeriod(date.getTime());
            if (i == time) {
                tPeriod.myIsCurrent = true;
            }

            timePeriods.add(tPeriod);

            addOverlay(tPeriod, false);
        }

        // The current period was set by loadCurrentPeriod. showOverlay looks it up by key and only
        // logs if no overlay matches.
        showOverlay(myCurrentPeriod);
        myMap.setOnCameraChangeListener(this);
        addDebugTileOverlay();
        return true;
    }

    /**
     * Builds frameCount frames ending at the initial time and marks the last as current. For one
     * hour: interval 600000 ms, start = init − 3600000, frames at −60, −50, …, 0 minutes. The
     * frame count must stay above one, because the spacing divides by frameCount − 1.
     */
    private void onCapabilitiesLoaded() {
        int frameCount = getAnimationFrameCount();
        long animationTimePeriod = getAnimationTimePeriod();
        long interval = animationTimePeriod / (frameCount - 1);
        long currentTimeMillis = myInitialPeriod.getTime();
        long startTimeInMillis = currentTimeMillis - getAnimationTimePeriod();
        for (long i = 0; i < frameCount; i++) {
            TimePeriod tPeriod = new TimePeriod(interval * i + startTimeInMillis);
            if (i == frameCount - 1) tPeriod.myIsCurrent = true;
            addOverlay(tPeriod, false);
        }
        showOverlay(myCurrentPeriod);
        myMap.setOnCameraChangeListener(this);
        addDebugTileOverlay();
        // Unlike the capability paths, where the caller dispatches, this path dispatches
        // onOverlaysReady itself.
        onOverlaysReady.dispatch(null);
    }


    private void addDebugTileOverlay() { // for debugging only
        // The debug overlay is created once, hidden, and later flipped by toggleDebugTiles.
        if (LibConfig.debug)
            if (myDebugTileProvider == null) {
                myDebugTileProvider = new DebugInfoTileProvider();

                TileOverlayOptions debugOverlayOptions = new TileOverlayOptions();
                debugOverlayOptions.tileProvider(myDebugTileProvider);
                debugOverlayOptions.visible(false);
                myDebugTileOverlay = myMap.addTileOverlay(debugOverlayOptions);
            }
    }

    /**
     * UNITED_STATES and OTHER use one hour. Any other category uses one hour per frame, which is 7
     * hours.
     */
    private long getAnimationTimePeriod() {
        switch (myLocationCategory) {
            case UNITED_STATES:
            case OTHER:
                return USA_ANIMATION_TIME_PERIOD;
            default:
                return TimeUnit.HOURS.toMillis(getAnimationFrameCount());
        }
    }

    private void invalidateErrorTiles(FullTileParams tileParams) {
        Logger.v(LOG_TAG, "reloadTile: tileParams=%s", tileParams);
        // The loading signal is posted rather than dispatched, and only when a listener is set.
        if (myListener != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLoadingStarted.dispatch(null);
                }
            });
        }

        // Scans tiles of every period, not only the tapped one; only the tapped period's overlay
        // is reset afterwards.
        for (String key : myShownTiles.keySet()) {
            TileData data = myShownTiles.get(key);
            // Only tiles that are loading or failed are invalidated. The tapped period's overlay is
            // then reset so those tiles are fetched again.
            if (data.tileState != TileData.STATE_ERROR && data.tileState != TileData.STATE_LOADING) continue;

            myTileRepository.invalidateTile(data.tileParams);
        }
        resetTileOverlay(tileParams.getTimePeriod());
    }

    private void hideOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "hideOverlay: period=%s", timePeriod);
        TileOverlayWrapper overlay = myOverlays.get(getOverlaysKey(timePeriod));
        if (overlay == null) {
            Logger.v(LOG_TAG, "hideOverlay: overlay NOT found!!!");
            return;
        }
        // Hiding goes through setVisible(false), while showing goes through the wrapper's show().
        overlay.setVisible(false);

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Zoom is compared after rounding, so camera changes that round to the same level count as
        // pans.
        int newZoom = TileUtils.roundedZoom(cameraPosition.zoom);
        boolean zoomChanged = newZoom != myZoom; // should stop playback
        Logger.v(LOG_TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", myZoom, newZoom, cameraPosition.zoom, zoomChanged);
        if (zoomChanged) {
            myZoom = newZoom;
            // The listener hears the stop and the current position so its playback controls match
            // the halted state.
            stop();
            if (myListener != null) {
                myListener.onPlayBackStopped();
                myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), myTimePeriods.indexOf(myCurrentPeriod));
            }
        } else {
            // A pan during playback exposes tiles not yet fetched. Clearing every overlay's loaded
            // flag makes getNearestTimePeriodToLoad pick the periods again.
            if (myPlayback) {
                markOverlaysAsLoading();
            }
        }
    }

    private void markOverlaysAsLoading() {
        CollectionUtil.forEach(myOverlays.keySet(), new CollectionUtil.ElementAction<String>() {
            @Override
            public void run() {
                myOverlays.get(getElement()).setLoaded(false);
            }
        });
    }

    private void removeOverlays() {
        Logger.v(LOG_TAG, "removeOverlays");
        // Each overlay is taken off the map before its entry is removed through the concurrent
        // map's iterator.
        for (Iterator<Map.Entry<String, TileOverlayWrapper>> iterator = myOverlays.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, TileOverlayWrapper> entry = iterator.next();
            entry.getValue().removeItselfFromMap();
            iterator.remove();
        }
        myTimePeriods.clear();
    }

    /**
     * Hides the current overlay, restores the initial period and resets each period's overlay. It
     * then drops the map entries without removing the overlays from the map.
     */
    private void removeOverlayData() {
        Logger.v(LOG_TAG, "removeOverlayData");
        hideOverlay(myCurrentPeriod);
        setCurrentPeriod(myInitialPeriod);
        for (TimePeriod timePeriod : myTimePeriods) {
            resetTileOverlay(timePeriod);
        }
        myOverlays.clear();
        myTimePeriods.clear();
    }

    private void scheduleTimePeriodSwitch() {
        // A one-second step; the runnable re-posts itself after each switch until stop removes it.
        myHandler.postDelayed(mySwitchAnimationPeriodRunnable, 1000);
    }

    private class SwitchCurrentAnimationTimePeriodRunnable implements Runnable {

        @Override
        public void run() {
            if (!myPlayback) {
                Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: run: playback stopped");
                return;
            }

            int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
            int indexToShow = getNextLoadedPeriodIndex();

            Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow);
            hideOverlay(myCurrentPeriod);
            setCurrentPeriod(myTimePeriods.get(indexToShow));
            showOverlay(myCurrentPeriod);

            if (myListener != null)
                myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), indexToShow);

            scheduleTimePeriodSwitch();
        }
    }

    /**
     * Requires myCurrentPeriod to be in myTimePeriods. Example with 5 periods, current 4, and only
     * periods 1 and 4 loaded: 5 wraps to 0, 0 is unloaded, so the result is 1. If no other period
     * is loaded, the scan comes back to the current index and returns it.
     */
    private int getNextLoadedPeriodIndex() {
        int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
        int indexToShow = currentIndex + 1;
        if (indexToShow > myTimePeriods.size() - 1) {
            indexToShow = 0;
        }
        while (!isTimePeriodLoaded(myTimePeriods.get(indexToShow))) {
            if (indexToShow == currentIndex) { // no other time periods are loaded
                indexToShow = currentIndex;
                break;
            } else if (indexToShow >= myTimePeriods.size() - 1) {
                indexToShow = 0;
            } else {
                indexToShow++;
            }
        }
        return indexToShow;
    }

    private boolean isTimePeriodLoaded(TimePeriod timePeriod) {
        return myOverlays.get(getOverlaysKey(timePeriod)).isLoaded();
    }

    public void destroy() {
        // Playback is stopped first so no switch runnable fires against overlays being torn down.
        stop();

        myTileRepository.dispose();
        myTileDownloader.dispose();
        removeOverlayData();
        removeOverlays();

        myTileCache.removeWithCondition(new TileCacheImpl.MatchCondition() {
            public boolean matches(TileData tileData) {
                // On teardown, cached tiles are kept only if they are loaded. Entries in any
                // other state are removed.
                return tileData.tileState != TileData.STATE_LOADED;
            }
        });

        // After the non-loaded entries are removed, clearWhenExpired is applied to the remaining
        // cache.
        myTileCache.clearWhenExpired();

        // The camera listener is detached before clearing the map, so the clear cannot trigger a
        // zoom-change stop on a disposed controller.
        myMap.setOnCameraChangeListener(null);
        myMap.clear();

        onError.removeAll();
        onOverlaysReady.removeAll();
        onLoadingStarted.removeAll();
        onLoadingFinished.removeAll();
        myShownTiles.clear();

        if (myDebugTileProvider != null) {
            myDebugTileProvider.dispose();
        }
    }

    @Nullable
    private VisibleRegion getVisibleRegion() {
        VisibleRegion visibleRegion = myMap.getProjection().getVisibleRegion();
        LatLng origin = new LatLng(0, 0);
        if (visibleRegion.farLeft.equals(origin) &&
                visibleRegion.nearLeft.equals(origin) &&
                visibleRegion.nearRight.equals(origin) &&
                visibleRegion.farRight.equals(origin)) {
            return null;
        }
        return visibleRegion;
    }

    public void play() {
        // Repeated calls while playing do nothing. The listener must be set before playing,
        // because startPlayBack calls it without a null check.
        Logger.v(LOG_TAG, "play");
        if (myPlayback) return;

        trackEvent("play");

        myPlayback = true;
        if (myListener != null) {
            myListener.onOnPlaybackPreparingStarted();
        }
        // pick the nearest time period that is not loaded yet
        TimePeriod timePeriod = getNearestTimePeriodToLoad();
        if (timePeriod != null) {
            requestTimePeriodTiles(timePeriod);
        }

        startPlayBack(myCurrentPeriod);
    }

    private void trackEvent(String name) {
        // Sends nothing when no tracker is available; the event category comes from the active
        // API.
        Tracker tracker = RsSystem.getInstance().getTracker();
        if (tracker == null) return;
        RequestApi requestApi = getRequestApi();
        String category = requestApi.getAnalyticsCategory();
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(name).build());
    }

    /**
     * Marks every visible tile as loading on the period's overlay, then requests each tile. The
     * period must have an overlay, since the wrapper is used without a null check.
     */
    private void requestTimePeriodTiles(final TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "requestTimePeriodTiles: %s", timePeriod);

        List<BaseTileParams> visibleTiles = getVisibleTiles();

        Logger.v(LOG_TAG, "requestTimePeriodTiles: visibleTiles=%d", visibleTiles.size());

        myIsPeparingTileForPlayback = true;
        Logger.v(LOG_TAG, "requestTimePeriodTiles: requesting tile load %s", timePeriod);
        final TileOverlayWrapper overlayWrapper = myOverlays.get(getOverlaysKey(timePeriod));
        CollectionUtil.forEach(visibleTiles, new CollectionUtil.ElementAction<BaseTileParams>() {
            @Override
            public void run() {
                overlayWrapper.setTileLoading(new TileParams(getElement(), timePeriod));
            }
        });
        // Unlike the constructor's listener, this one calls back directly and does not post to
        // myHandler. The Assert.checkThread() checks therefore rely on the repository calling it on
        // the main thread.
        final TileRepositoryListener repositoryListener = new TileRepositoryListener() {
            @Override
            public void onTileDownload(final TileParams params) {
                onTileDownloading(params);
            }

            @Override
            public void onTileDataUpdated(final TileData tileData) {
                onTileDataLoaded(tileData);
            }

        };
        for (int i = 0; i < visibleTiles.size(); i++) {
            BaseTileParams tileParams = visibleTiles.get(i);
            // The flag is cleared just before the last request. Tiles answered during the loop
            // still see hasRequests true and return early, while the last tile's answer is judged
            // on downloader state alone.
            if (i == visibleTiles.size() - 1) {
                myIsPeparingTileForPlayback = false;
            }
            myTileRepository.getTile(new TileParams(tileParams, timePeriod), repositoryListener);
        }
    }

    private TimePeriod getNearestTimePeriodToLoad() {
        // If the current period's overlay is not loaded, the current period itself is returned.
        // Otherwise the search runs forward from the current index, then from the start of the
        // list up to it, and returns null when all are loaded. Example: 7 periods, current 4, and
        // 4 to 6 loaded with 1 not loaded: the result is 1.
        if (myOverlays.get(getOverlaysKey(myCurrentPeriod)).isLoaded()) {
            int currentPeriodIndex = myTimePeriods.indexOf(myCurrentPeriod);
            TimePeriod period = null;
            if (currentPeriodIndex < myTimePeriods.size() - 1) {
                period = CollectionUtil.find(myTimePeriods.subList(currentPeriodIndex, myTimePeriods.size()), new CollectionUtil.ElementCondition<TimePeriod>() {
                    @Override
                    protected boolean condition() {
                        return !myOverlays.get(getOverlaysKey(getElement())).isLoaded();
                    }
                });
            }
            return period == null && currentPeriodIndex > 0 ? CollectionUtil.find(myTimePeriods.subList(0, currentPeriodIndex), new CollectionUtil.ElementCondition<TimePeriod>() {
                @Override
                protected boolean condition() {
                    return !myOverlays.get(getOverlaysKey(getElement())).isLoaded();
                }
            }) : period;
        }

        return myCurrentPeriod;
    }

    private List<BaseTileParams> getVisibleTiles() {
        // In the standard tile grid, y grows southward, so rows run from the north-east y down to
        // the south-west y. Example: south-west (10, 25) and north-east (12, 23) give x 10–12 and
        // y 23–25, which is 9 tiles. When the north-east x is below the south-west x, the list is
        // empty.
        TileRect tileRect = TileUtils.getTileRect(getVisibleRegion(), myZoom);
        BaseTileParams northEastTileNumber = tileRect.getNorthEastTile();
        BaseTileParams southWestTileNumber = tileRect.getSouthWestTile();

        Logger.v(LOG_TAG, "getTileRequestsForPeriod: visible region tile northEastTileNumber x=%d,y=%d southWestTileNumber x=%d,y=%d", northEastTileNumber.myX, northEastTileNumber.myY, southWestTileNumber.myX, southWestTileNumber.myY);

        List<BaseTileParams> visibleTiles = new ArrayList<>();
        for (int x = southWestTileNumber.myX; x <= northEastTileNumber.myX; x++) {
            for (int y = northEastTileNumber.myY; y <= southWestTileNumber.myY; y++) {
                BaseTileParams tileParams = new BaseTileParams(x, y, myZoom);
                visibleTiles.add(tileParams);
            }
        }
        return visibleTiles;
    }

    public void stop() {
        Logger.v(LOG_TAG, "stop");
        // Cancels only the pending frame switch; tile downloads already requested are not
        // cancelled.
        myPlayback = false;
        myHandler.removeCallbacks(mySwitchAnimationPeriodRunnable);
        myIsPeparingTileForPlayback = false;
    }

    private void resetTileOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "resetTileOverlay: period=%s", timePeriod);
        TileOverlayWrapper overlay = myOverlays.get(getOverlaysKey(timePeriod));
        // A period without an overlay only logs.
        if (overlay == null) {
            Logger.v(LOG_TAG, "resetTileOverlay: overlay NOT found!");
            return;
        }

        overlay.reset();
    }

    private static final String getOverlaysKey(TimePeriod timePeriod) {
        // Overlay keys are the period's string form, so all lookups depend on TimePeriod.toString.
        return timePeriod.toString();
    }

    private void startPlayBack(TimePeriod timePeriod) {
        // The first frame switch happens one second after playback starts; the listener is told
        // the starting index immediately.
        scheduleTimePeriodSwitch();
        myListener.onPlayBackStarted();

        int index = myTimePeriods.indexOf(timePeriod);
        myListener.onPlaybackTimeChange(timePeriod, myTimePeriods.size(), index);
    }

    public List<TimePeriod> getTimePeriods() {
        // Returns the live list, not a copy, so callers see later clears and re-sorts.
        return myTimePeriods;
    }

    public int getTileCount() {
        // Reports the tile cache's entry count.
        return myTileCache.getSize();
    }

    /**
     * EU uses the EU regional radar. UNITED_STATES uses NWS_RADAR when myRadarApi is
     * RadarConstants.NWS_API, and the NA regional radar otherwise. OTHER, and any category not
     * listed, fall back to FORECA_PRECIP_FORECAST.
     */
    public RequestApi getRequestApi() {
        // api is chosen by the location category
        switch (myLocationCategory) {
            case EU:
                return RequestApi.FORECA_EU_RADAR;
            case UNITED_STATES:
                if (myRadarApi == RadarConstants.NWS_API) {
                    return RequestApi.NWS_RADAR;
                }
                return RequestApi.FORECA_NA_RADAR;
            case OTHER:
                return RequestApi.FORECA_PRECIP_FORECAST;
        }
        return RequestApi.FORECA_PRECIP_FORECAST;
    }

    public int getRequestCount() {
        // The static counter is reset to zero in the constructor.
        return Request.ourRequestCount.get();
    }

    public void resetCurrentOverlay() {
        resetTileOverlay(myCurrentPeriod);
    }

    public void toggleDebugTiles() {
        // The debug overlay exists only after onCapabilitiesLoaded ran in a debug build; until
        // then this does nothing.
        if (myDebugTileOverlay != null)
            myDebugTileOverlay.setVisible(!myDebugTileOverlay.isVisible());
    }

    private int getAnimationFrameCount() {
        return ANIMATION_FRAME_COUNT;
    }
}
