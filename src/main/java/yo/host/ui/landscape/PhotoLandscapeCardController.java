/*
 * Builds and drives a horizontal RecyclerView card of photo landscapes taken from the server
 * landscape list in the current location info. The controller and its private adapter share one
 * items list, so swapping or prepending cards here shows up once the adapter is notified. Binding
 * a card can start background work: thumbnail generation, manifest loads and info loads, each
 * finishing with a rebind. Locked cards are unlocked through an ad manager, which shows a
 * countdown while an ad loads, or through a full-version listener. setLocationInfo must run before
 * attach. setSelectedLandscape may run before or after it, and onDestroy schedules a static timer
 * that clears Picasso thumbnails unless a later attach cancels it.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.LibConfig;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.geom.Size;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadTask;
import rs.lib.util.Timer;

import yo.app.AdManager;
import yo.app.R;
import yo.app.RateDialog;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.PurchaseState;
import yo.host.model.options.DebugPrefs;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.PhotoStorage;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.system.gallery.LandscapeInfoHelper;
import yo.lib.system.gallery.LandscapeThumbnailHelper;
import yo.lib.ui.RoundedTransformation;

public class PhotoLandscapeCardController {
    /**
     * Static so that a cache clear scheduled by one controller's onDestroy can be cancelled by the
     * next controller's attach; it is null when nothing is pending.
     */
    private static Timer disposeTimer;
    /**
     * Set only by reloadItems; until then bind shows the placeholder and never asks Picasso for a
     * thumbnail.
     */
    public boolean reloadPending;
    /**
     * Dispatched with a null event when an installed card is clicked; listeners fetch the clicked
     * card through getSelectedItem.
     */
    public Signal selectEvent = new Signal();
    /**
     * Dispatched with a null event after the ad manager reports an unlock and the matching card
     * has been flagged unlockedByAd.
     */
    public Signal unlockEvent = new Signal();
    private LinearLayoutManager layoutManager;
    /**
     * Pixel size of one thumbnail; the 1x1 default is replaced through setThumbnailSize and read
     * when holders are created, when images are resized and when thumbnail files are generated.
     */
    private Size thumbnailSize = new Size(1, 1);
    private View cardView;
    private LandscapeAdapter adapter;
    /**
     * Index of selectedLandscapeId in items, or -1 when the id is unset or not listed.
     */
    private int selectedPosition;
    private RecyclerView recyclerView;
    private String selectedLandscapeId;
    private LayoutInflater inflater;
    private int cornerRadius;
    private RoundedTransformation thumbnailTransform;
    private Picasso picasso;
    private LandscapeOrganizerActivity activity;
    /**
     * The same list instance the adapter holds, so replacing or prepending entries here changes
     * what the adapter shows after notifyDataSetChanged.
     */
    private List<LandscapeCardItem> items;
    private LandscapeItem selectedItem;
    /**
     * Lookup by card id, kept in step with items by attach, addServerLandscape and
     * loadLandscapeInfo.
     */
    private HashMap<String, LandscapeItem> itemsById;
    private boolean selectionMode;
    /**
     * Non-null while an info load runs; loadLandscapeInfo ignores new requests until it finishes,
     * so at most one runs at a time.
     */
    private ThreadTask<LandscapeInfo> loadInfoTask;
    /**
     * Non-null while a thumbnail file is being generated; bind starts a new one only when this is
     * null.
     */
    private ThreadTask<File> thumbnailTask;
    private LocationInfo locationInfo;
    /**
     * If true, the manifest of an installed item without one is loaded as soon as the item is bound.
     */
    private boolean autoLoadManifests = true;
    /**
     * Seconds left in the ad-loading countdown shown in progressView.
     */
    private int countdownSeconds;
    private ProgressView progressView;
    /**
     * Cleared by hideCountdown so that an already posted tick returns without rescheduling itself.
     */
    private boolean countdownActive = false;
    /**
     * Created on the thread that builds the controller; countdown ticks are posted to its looper.
     */
    private Handler handler = new Handler();
    private AdManager adManager;
    /**
     * The unlock dialog currently shown, or null; its dismiss listener clears it, and card clicks
     * are ignored while it is set.
     */
    private AlertDialog unlockDialog;
    private String locationId;
    @Nullable
    private GetFullVersionListener fullVersionListener;
    /**
     * Index of the first card flagged new, or -1; computed once in attach.
     */
    private int firstNewPosition;

    /**
     * Wires the controller to the activity's views and builds the card list. locationInfo must
     * already be set, because its server info is read immediately.
     */
    public void attach(LandscapeOrganizerActivity activity) {
        this.activity = activity;
        this.picasso = Picasso.get();
        this.cardView = activity.findViewById(R.id.photo_landscape_card);

        // Defaults to false when the activity was started without this extra.
        selectionMode = activity.getIntent().getBooleanExtra("extra_landscape_selection_mode", false);

        progressView = (ProgressView) activity.findViewById(R.id.progress_view);
        ServerLocationInfo serverInfo = locationInfo.getServerInfo();

        // A cache clear left pending by an earlier onDestroy is stopped and dropped, since these
        // thumbnails are about to be shown again.
        if (disposeTimer != null) {
            Logger.log("PhotoLandscapeCardController", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }

        ServerLocationInfo.LandscapeItem[] landscapeItems = serverInfo.getLandscapeItems();
        // buildItems gives an empty list when the server returns no landscape array, and the card
        // is then hidden below.
        items = buildItems(landscapeItems);
        itemsById = new HashMap<>();
        for (LandscapeItem item : items) {
            itemsById.put(item.id, item);
        }
        // Runs before the adapter and findSelectedPosition, so a newly prepended server landscape
        // sits at index 0 and becomes the selected position; an id already listed keeps its index.
        if (selectedLandscapeId != null) {
            addServerLandscape(selectedLandscapeId);
        }

        boolean hasItems = !items.isEmpty();
        activity.findViewById(R.id.photo_landscape_card).setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);

        this.recyclerView = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        adapter = new LandscapeAdapter(items);
        // findNewItemPosition reads the adapter's list rather than its argument, so it has to
        // follow the adapter's construction.
        selectedPosition = findSelectedPosition(items);
        firstNewPosition = findNewItemPosition(landscapeItems);
        adapter.setSelectedPosition(selectedPosition);
        recyclerView.setAdapter(adapter);

        inflater = LayoutInflater.from(activity);
        // 5 dp in pixels becomes the corner radius of the rounded transformation applied to every
        // thumbnail Picasso loads.
        cornerRadius = LayoutUtils.convertDipToPixels(activity, 5);
        thumbnailTransform = new RoundedTransformation(cornerRadius, 0);


        if (items.isEmpty()) {
            cardView.setVisibility(View.GONE);
        }

        PurchaseState purchaseState = Host.getInstance().getModel().getPurchases();
        // The ad unlock flow starts only when the app is not under test, landscapes are not
        // unlocked by a debug preference, there is no unlimited purchase and the platform is not
        // TV.
        if (!HostModel.isUnderTest && (!LibConfig.debug || !DebugPrefs.isLandscapesUnlocked()) && !purchaseState.isUnlimited() && !Platform.isTv) {
            startUnlockFlow();

            if (selectedLandscapeId != null) {
                // Posted so that scrolling to the card runs after the current work on the main
                // thread, once the list has been given its adapter.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToCard();
                    }
                });
            }
        }
    }

    /**
     * Prepends a card for a server landscape URL to both items and itemsById; ids already listed
     * and ids that are not server landscapes are ignored.
     */
    private void addServerLandscape(String serverLandscapeUrl) {
        if (itemsById.containsKey(serverLandscapeUrl)) return;
        if (!LandscapeInfo.isServerLandscape(serverLandscapeUrl)) return;
        LandscapeCardItem info = createServerItem(serverLandscapeUrl);
        items.add(0, info);

        itemsById.put(serverLandscapeUrl, info);
    }

    private LandscapeCardItem createLocalItem(String id) {
        LandscapeCardItem info = new LandscapeCardItem(id);
        LandscapeInfo ii = LandscapeInfoCollection.geti().get(id);
        info.title = (ii == null) ? "Unknown" : ii.getManifest().getName();
        info.hasManifest = ii != null && ii.hasManifest();
        info.isInstalled = ii != null;
        info.landscapeId = id;
        info.unlocked = true;
        info.isNew = false;
        PhotoStorage v = new PhotoStorage(activity);
        String thumbUrl = (ii == null) ? "" : "file://" + v.getThumbnailFile(ii).getAbsolutePath();
        info.thumbnailUrl = thumbUrl;
        info.isLocal = true;
        return info;
    }

    /**
     * Builds a server card the same way, except that the thumbnail URL is resolved on the server
     * from the short id parsed out of the landscape id, and a missing info or manifest gives the
     * title Unknown. isLocal stays false, so bind never generates a thumbnail file for it.
     */
    private LandscapeCardItem createServerItem(String id) {
        LandscapeCardItem info = new LandscapeCardItem(id);
        LandscapeInfo ii = LandscapeInfoCollection.geti().get(id);
        info.title = ii == null || ii.getManifest() == null ? "Unknown" : ii.getManifest().getName();
        info.hasManifest = ii != null && ii.getManifest() != null;
        info.isInstalled = ii != null;
        info.landscapeId = id;
        info.unlocked = true;
        info.isNew = false;
        info.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(PhotoLandscape.parseShortId(id));
        return info;
    }

    /**
     * Turns server entries into cards in server order; each card's id and landscapeId are the full
     * landscape URL resolved from the entry's short id.
     */
    private List<LandscapeCardItem> buildItems(ServerLocationInfo.LandscapeItem[] itemList) {
        List<LandscapeCardItem> list = new ArrayList<>();
        if (itemList == null) return list;

        Logger.log("PhotoLandscapeCardController", "init adapter: landscape %d",  itemList.length);

        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        PurchaseState purchaseState = Host.getInstance().getModel().getPurchases();
        boolean debugUnlocked = DebugPrefs.isLandscapesUnlocked();

        for (int i = 0; i < itemList.length; i++) {
            ServerLocationInfo.LandscapeItem item = itemList[i];
            String landscapeUrl = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            LandscapeCardItem info = new LandscapeCardItem(landscapeUrl);
            info.title = item.name;
            info.landscapeId = landscapeUrl;
            String thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId);
            info.thumbnailUrl = thumbnailUrl;
            LandscapeInfo ii = infoCollection.get(landscapeUrl);
            info.isInstalled = true;
            // The first item is always unlocked; the others stay unlocked for a number of days after an unlock
            if (i == 0 || HostModel.isUnderTest || debugUnlocked || Platform.isTv) {
                info.unlocked = true;
            } else if (ii != null && ii.getLocalInfo() != null) {
                LocalLandscapeInfo li = ii.getLocalInfo();
                // Number of days an unlock lasts, read from the image cache store under this key;
                // showUnlockDialog shows the same value.
                long rateDays = Host.getInstance().getImageCache().getLong("landscape_unlock_timeout_days");
                Date now = new Date();
                Date unlockTs = li.getUnlockTimestamp();
                // Unlocked while unlockTime + days*86,400,000 ms is not earlier than now: with a
                // 3-day timeout and an unlock 2 days ago the sum is one day ahead, so the card
                // stays unlocked, and a missing timestamp always locks it. isNew is set only in
                // this branch, so cards unlocked by the branch above never get the new flag.
                info.unlocked = !(unlockTs == null || unlockTs.getTime() + rateDays * 24 * 3600 * 1000 < now.getTime());
                info.isNew = li.isNew();
            }
            // An unlimited purchase unlocks every card, overriding the expiry check above.
            if (purchaseState.isUnlimited()) {
                info.unlocked = true;
            }
            if (ii != null  && ii.hasManifest()) {
                info.hasManifest = true;
            }
            list.add(info);
        }
        return list;
    }

    /**
     * Returns the index of the first card flagged new, or -1 when no card is new or the server
     * array is null.
     */
    private int findNewItemPosition(ServerLocationInfo.LandscapeItem[] serverItems) {
        if (serverItems == null) return -1;
        int count = adapter.items.size();
        for (int i = 0; i < count; i++) {
            LandscapeCardItem item = adapter.items.get(i);
            if (item.isNew) return i;
        }
        return -1;
    }

    /**
     * Positions below 2, including -1, are left alone. The last card is just scrolled into view;
     * any other card is placed with its start half a thumbnail width in from the list start, so a
     * 200 px thumbnail sits 100 px in.
     */
    public void scrollToSelected() {
        if (selectedPosition < 2) return;
        if (selectedPosition == adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(selectedPosition);
        } else {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity);
            smoothScroller.setTargetPosition(selectedPosition);
            layoutManager.scrollToPositionWithOffset(selectedPosition, Math.round(thumbnailSize.width/2));
        }
    }

    /**
     * Applies the same rules as scrollToSelected to firstNewPosition.
     */
    public void scrollToNewItem() {
        if (firstNewPosition < 2) return;
        if (firstNewPosition == adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(firstNewPosition);
        } else {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity);
            smoothScroller.setTargetPosition(firstNewPosition);
            layoutManager.scrollToPositionWithOffset(firstNewPosition, Math.round(thumbnailSize.width/2));
        }
    }

    /**
     * Creates the ad manager and hands it the host's pending rate dialog if there is one, then
     * clears that dialog from the host so it is passed on only once. Unlocks flag the card and
     * fire unlockEvent; ad loading closes the unlock dialog and runs the countdown until loading
     * finishes.
     */
    private void startUnlockFlow() {
        RateDialog ratePopup = Host.getInstance().getRateDialog();
        if (ratePopup == null) {
            adManager = new AdManager(activity);
        } else {
            adManager = new AdManager(activity, ratePopup);
            Host.getInstance().setRateDialog(null);
        }
        adManager.setUnlockListener(new AdManager.UnlockListener() {
            @Override
            public void onUnlocked(String landscapeUrl) {
                LandscapeItem item = findItem(landscapeUrl);
                item.unlockedByAd = true;
                unlockEvent.dispatch((Event) null);
            }
        });
        adManager.setLoadingListener(new AdManager.LoadingListener(){

            @Override
            public void onLoadingStart() {
                unlockDialog.dismiss();
                startCountdown();
            }

            @Override
            public void onLoadingFinish() {
                hideCountdown();
            }
        });
        adManager.start(true);
    }

    /**
     * Matches the id case-insensitively within the adapter's list; null when no card matches.
     */
    @Nullable
    private LandscapeItem findItem(String landscapeUrl) {
        List<LandscapeCardItem> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            LandscapeItem item = items.get(i);
            if (landscapeUrl.equalsIgnoreCase(item.id)) return item;
        }
        return null;
    }

    private void hideCountdown() {
        countdownActive = false;
        progressView.setVisibility(View.GONE);
    }

    /**
     * Starts from the ad load timeout in whole seconds, so a 10000 ms timeout shows "10 ...", then
     * posts the first tick one second later.
     */
    private void startCountdown() {
        countdownActive = true;
        countdownSeconds = (int)TimeUnit.MILLISECONDS.toSeconds(AdManager.loadTimeoutMs);
        progressView.setText(countdownSeconds + " ...");
        progressView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tickCountdown();
            }
        }, 1000);
    }

    /**
     * Each tick lowers the count, shows it and reposts itself one second later. It stops
     * rescheduling once the countdown is inactive or the count drops below zero, so a 10-second
     * start shows 10 down to 0.
     */
    private void tickCountdown() {
        if (!countdownActive) return;
        countdownSeconds--;
        if (countdownSeconds < 0) return;

        progressView.setText(countdownSeconds + " ...");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tickCountdown();
            }
        }, 1000);
    }

    /**
     * Returns true only when an ad-loading countdown was running, after hiding it and cancelling
     * the ad manager; otherwise nothing changes.
     */
    public boolean cancelUnlock() {
        if (countdownActive) {
            hideCountdown();
            adManager.cancel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares ids exactly, case-sensitively unlike findItem, and gives -1 for a null list or no
     * match.
     */
    private int findSelectedPosition(List<LandscapeCardItem> items) {
        if (items != null) {

            for (int i = 0; i < items.size(); i++) {
                LandscapeItem item = items.get(i);
                if (item.id.equals(selectedLandscapeId)) return i;
            }
        }
        return -1;
    }

    /**
     * Layout params take this size only when holders are created; later binds use it for Picasso
     * resizing and for generated thumbnail files.
     */
    public void setThumbnailSize(int w, int h) {
        thumbnailSize = new Size(w, h);
    }

    /**
     * Signal listeners are dropped even if attach never completed; the cache-clear timer and the
     * ad manager cleanup need the adapter.
     */
    public void onDestroy() {
        Logger.log("PhotoLandscapeCardController", "onDestroy: setting up dispose timer");
        selectEvent.removeAll();
        unlockEvent.removeAll();
        // A null adapter means attach never built the list, so there are no thumbnails to
        // invalidate.
        if (adapter == null) return;
        List<LandscapeCardItem> items = adapter.getItems();
        // Clears the thumbnail cache after 10 minutes unless attach() cancels the timer first
        disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
        // The listener holds Picasso and the list itself because clearCache is static and may run
        // after this controller is gone.
        ClearCacheListener listener = new ClearCacheListener(picasso, items);
        disposeTimer.onTick.add(listener);
        disposeTimer.start();
        fullVersionListener = null;

        if (adManager != null) {
            adManager.dispose();
            adManager = null;
        }
        if (thumbnailTask != null) {
            thumbnailTask = null;
        }
    }

    /**
     * Runs at most once per timer: it stops and drops the static timer first, so a late or
     * repeated tick finds it null and returns. Each card's thumbnail URL is then invalidated in
     * Picasso's memory cache.
     */
    private static void clearCache(Picasso picasso, List<LandscapeCardItem> items) {
        Logger.log("PhotoLandscapeCardController", "clearCache: items %d", items.size());
        if (disposeTimer == null) return;
        disposeTimer.stop();
        disposeTimer.onTick.removeAll();
        disposeTimer = null;
        for (int i = 0; i < items.size(); i++) {
            picasso.invalidate(items.get(i).thumbnailUrl);
        }
        Logger.log("PhotoLandscapeCardController", "clearCache: finished");
    }

    /**
     * May run before attach: items and the adapter are then null, the position becomes -1 and no
     * scroll happens, and attach later recomputes the position from the stored id.
     */
    public void setSelectedLandscape(String landscapeId) {
        selectedLandscapeId = landscapeId;
        selectedPosition = findSelectedPosition(items);
        if (adapter != null) {
            adapter.setSelectedPosition(selectedPosition);
            adapter.notifyDataSetChanged();
        }
        // Scrolls only when the id is in the list.
        if (selectedPosition >= 0) scrollToSelected();
    }

    public void scrollToCard() {
        activity.scrollTo(cardView);
    }

    /**
     * Forwarded only when startUnlockFlow has created an ad manager and onDestroy has not yet
     * released it.
     */
    public void onResume() {
        if (adManager != null) adManager.onResume();
    }

    public void onPause() {
        if (adManager != null) adManager.onPause();
    }

    /**
     * Turns on thumbnail loading and rebinds every card.
     */
    public void reloadItems() {
        Logger.log("PhotoLandscapeCardController", "reloadItems");
        reloadPending = true;
        adapter.notifyDataSetChanged();
    }

    public LandscapeItem getSelectedItem() {
        return selectedItem;
    }

    private void loadLandscapeInfo(final LandscapeItem item) {
        if (loadInfoTask != null) return;
        loadInfoTask = new ThreadTask<LandscapeInfo>() {
            @Override
            protected void doRun() {
                Logger.log("PhotoLandscapeCardController", "loadLandscapeInfo: loading %s", item.id);
                LandscapeInfoHelper helper = new LandscapeInfoHelper();
                LandscapeInfo info = helper.loadInfo(item.id);
                setResult(info);
            }

            @Override
            protected void doFinish(TaskEvent e) {
                loadInfoTask = null;
                LandscapeInfo info = getResult();
                if (info == null) return;
                LandscapeInfoCollection.geti().put(info);
                int index = items.indexOf(item);
                LandscapeCardItem newItem = createLocalItem(info.getId());
                // Replacing in place keeps the card's position, and since the adapter shares this
                // list the rebind below shows the new card.
                items.set(index, newItem);
                itemsById.put(newItem.id, newItem);
                Logger.log("PhotoLandscapeCardController", "loadLandscapeInfo: loaded %s", info);
                adapter.notifyDataSetChanged();
            }
        };
        loadInfoTask.start();
    }

    /**
     * Generates a w x h thumbnail file from the landscape's local path on a worker thread; the
     * info must already be in the shared collection. If a file is produced, every card is rebound
     * so bind finds it on disk.
     */
    private void createThumbnail(final LandscapeItem item, final int w, final int h) {
        thumbnailTask = new ThreadTask<File>() {

            private File file;

            @Override
            protected void doRun() {
                PhotoStorage v = new PhotoStorage(activity);
                LandscapeThumbnailHelper tHelper = new LandscapeThumbnailHelper(v.getThumbnailDir());
                LandscapeInfo info = LandscapeInfoCollection.geti().get(item.id);
                Logger.log("Task", "createThumbnail: loading %s", info);
                file = tHelper.createThumbnail(info.getLocalPath(), info, w, h);
            }

            @Override
            protected void doFinish(TaskEvent e) {
                thumbnailTask = null;
                if (file != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        thumbnailTask.start();
    }

    /**
     * Starts a manifest load for the id without waiting for or observing its result.
     */
    private void loadManifest(String landscapeId) {
        Logger.log("PhotoLandscapeCardController", "loadManifest: %s", landscapeId);
        LandscapeManager lm = LandscapeManager.geti();
        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(landscapeId);
        task.start();
    }

    /**
     * Offers two paths: watching an ad that unlocks this card, or getting the full version through
     * fullVersionListener after the dialog is closed. The unlock period shown comes from the same
     * cached day count that buildItems uses.
     */
    public void showUnlockDialog(final LandscapeItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(RsLocale.get("Unlock landscape"));
        View view = LayoutInflater.from(activity).inflate(R.layout.unlock_landscape_dialog, null);
        Button button = (Button) view.findViewById(R.id.watch_interstitial);
        button.setText(RsLocale.get("Watch now"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adManager.showAd(item.id);
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.watch_interstitial_text);
        String rateDaysText = "" + Host.getInstance().getImageCache().getLong("landscape_unlock_timeout_days");
        textView.setText(RsLocale.format("Watch a short video to unlock the landscape for {0} days", new String[]{rateDaysText}));

        button = (Button) view.findViewById(R.id.install_full_version);
        button.setText(RsLocale.get("Get Full Version"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockDialog.dismiss();
                if (fullVersionListener != null) fullVersionListener.onGetFullVersion();
            }
        });

        textView = (TextView) view.findViewById(R.id.install_full_version_text);
        textView.setText(RsLocale.get("All the landscapes available in Full Version of YoWindow"));

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unlockDialog = null;
            }
        });
        dialog.show();
        // Stored after show; the dismiss listener resets it to null, which lets card clicks
        // through again.
        unlockDialog = dialog;
    }

    public void setFullVersionListener(@Nullable GetFullVersionListener fullVersionListener) {
        this.fullVersionListener = fullVersionListener;
    }

    public void setLocationId(@NonNull String id) {
        if (id == null) throw new RuntimeException("locationId null");
        this.locationId = id;
    }

    /**
     * Must be called before attach, which reads the server landscape list from this info.
     */
    public void setLocationInfo(LocationInfo info) {
        locationInfo = info;
    }

    public static interface GetFullVersionListener {
        public void onGetFullVersion();
    }

    /**
     * A static nested class, so the pending timer keeps no reference to the controller or its
     * activity.
     */
    public static class ClearCacheListener implements EventListener {
        private final Picasso picasso;
        private final List<LandscapeCardItem> items;

        public ClearCacheListener(Picasso picasso, List<LandscapeCardItem> items) {
            this.picasso = picasso;
            this.items = items;
        }

        @Override
        public void onEvent(Event event) {
            PhotoLandscapeCardController.clearCache(picasso, items);
        }
    }


    /**
     * Holds one card's views; the key icon is wrapped and mutated before tinting, so the tint does
     * not change the drawable shared through resources.
     */
    private class LandscapeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final View selectorView;
        private boolean selected;
        private final ImageView lockedIcon;
        private final Drawable keyIcon;
        private final View newBadge;

        public LandscapeViewHolder(View v) {
            super(v);
            this.thumbnail = (ImageView) v.findViewById(R.id.picture);
            this.selectorView = v.findViewById(R.id.selector);
            this.lockedIcon = (ImageView) v.findViewById(R.id.iv_locked);
            this.newBadge = v.findViewById(R.id.iv_new);
            Context c = v.getContext();
            keyIcon = DrawableCompat.wrap(ContextCompat.getDrawable(c, R.drawable.ic_key_24dp)).mutate();
            DrawableCompat.setTint(keyIcon, 0xc1ffffff);
        }

        /**
         * Refreshes one card on each bind and may start background work depending on the card's
         * flags. Because holders are recycled, the focus and click listeners are replaced on every
         * bind.
         */
        public void bind(final LandscapeCardItem item) {
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Logger.log("PhotoLandscapeCardController", "onFocusChange: hasFocus=%b, %s", hasFocus, item.id);
                    v.setSelected(hasFocus);
                }
            });
            // A card without a thumbnail URL keeps the placeholder; for a local card with a
            // manifest the thumbnail file itself must also exist.
            boolean imageLoaded = !TextUtils.isEmpty(item.thumbnailUrl);
            if (item.isLocal  && item.hasManifest) {
                String path = item.thumbnailUrl.replace("file://", "");
                File file = new File(path);
                imageLoaded = file.exists();
                // Only one thumbnail is generated at a time; another missing one is started on a
                // later bind once the running task has finished.
                if (!file.exists() && thumbnailTask == null) {
                    Logger.log("PhotoLandscapeCardController", "lazyImageLoad: generating thumb: %s", item.id);
                    createThumbnail(item, Math.round(thumbnailSize.width), Math.round(thumbnailSize.height));
                }
            }
            // Loaded images are center-cropped to the thumbnail size and given rounded corners; in
            // every other case the placeholder is set directly.
            if (reloadPending && imageLoaded) {
                Picasso.get()
                        .load(item.thumbnailUrl)
                        .placeholder(R.drawable.landscape_thumb_placeholder)
                        .centerCrop()
                        .transform(thumbnailTransform)
                        .resize(Math.round(thumbnailSize.width), Math.round(thumbnailSize.height))
                        .into(thumbnail);
            } else {
                thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder);
            }
            if (!item.hasManifest && item.isInstalled && autoLoadManifests) {
                loadManifest(item.id);
            }
            if (!item.isInstalled && item.id.startsWith("file://")) {
                loadLandscapeInfo(item);
            }
            // Only installed cards are clickable. The listener is set or cleared on every bind so
            // that a recycled view never keeps an earlier card's handler.
            if (item.isInstalled) {

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (unlockDialog != null) return;
                        selectedItem = item;
                        selectEvent.dispatch((Event) null);
                    }
                });
            } else {
                itemView.setOnClickListener(null);
            }

            boolean isNew = item.isNew;
            boolean unlocked = item.unlocked;
            // A locked card that is not new shows the key icon; a locked new card shows the new
            // badge instead, and an unlocked card shows neither.
            lockedIcon.setVisibility(unlocked || isNew ? View.GONE : View.VISIBLE);
            if (!unlocked) lockedIcon.setImageDrawable(keyIcon);
            newBadge.setVisibility(isNew && !unlocked ? View.VISIBLE : View.GONE);
        }

        /**
         * Marks the selector view as activated; on TV the highlighted card also requests focus.
         */
        public void setHighlighted(boolean highlighted) {
            selected = highlighted;
            selectorView.setActivated(selected);
            if (highlighted) {
                if (Platform.isTv) itemView.requestFocus();
            }
        }
    }

    /**
     * Adapter over the controller's shared items list. It keeps its own selectedPosition, which
     * the controller must set before notifying.
     */
    private class LandscapeAdapter extends RecyclerView.Adapter {
        public final List<LandscapeCardItem> items;
        private int selectedPosition = -1;

        public LandscapeAdapter(List<LandscapeCardItem> items) {
            this.items = items;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.landscape_organizer_photo_landscape_item, parent, false);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = Math.round(thumbnailSize.width);
            lp.height = Math.round(thumbnailSize.height);
            v.setLayoutParams(lp);
            if (Platform.isTv) v.setFocusableInTouchMode(true);
            return new LandscapeViewHolder(v);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LandscapeViewHolder lh = (LandscapeViewHolder) holder;
            lh.bind(items.get(position));
            // Highlighting follows the adapter's selectedPosition, so -1 highlights no card.
            lh.setHighlighted(position == selectedPosition);
        }

        public List<LandscapeCardItem> getItems() {
            return items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static {
        // Enables AppCompat's vector support for drawables loaded from resources, such as the key
        // icon, once when the class is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * A locked photo landscape picked by the user: it is offered for unlocking.
     */
    public void select(LandscapeItem item) {
        selectedItem = item;
        // The item is stored first, so getSelectedItem returns it while the unlock dialog is open.
        showUnlockDialog(item);
    }
}
