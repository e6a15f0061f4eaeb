/*
 * Shows the user's local landscapes as a horizontal strip of thumbnail cards inside
 * LandscapeOrganizerActivity. attach builds the RecyclerView, Picasso and thumb storage, and
 * setItems then replaces the list and shows or hides the container. Each bound card either toggles
 * its checked state in selection mode or records selectedId and dispatches itemClickEvent.
 * Thumbnails load through Picasso from thumb files, and when a load fails a LandscapeThumbLoadTask
 * generates the file and the card is rebound. Editing launches SkyEraserActivity with request code
 * 5 or 6, keeping selectedInfo so onActivityResult can update the selection and drop cached
 * thumbnails; release arms a static timer that later invalidates those thumbnails unless a new
 * attach stops it.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.geom.Size;
import rs.lib.locale.RsLocale;
import rs.lib.util.Assert;
import rs.lib.util.DisplayUtil;
import rs.lib.util.Timer;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.ThumbFileStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeThumbLoadTask;
import yo.lib.ui.RoundedTransformation;

public class LocalLandscapeCardController {

    private final static String TAG = "LocalLandscapeCardController";
    /**
     * When true, a tap toggles an item's checked flag instead of selecting it, and long press is
     * ignored. Set by enableSelectionMode and cleared by clearSelection.
     */
    private boolean selectionMode;
    /**
     * Absolute paths of thumb files produced by generation tasks. Entries are added when a task
     * finishes and removed by clearThumbnail.
     */
    private List<String> thumbPaths = new ArrayList<String>();
    /**
     * Must be set through setThumbSize before views are created, thumbnails load or the list
     * scrolls, because those paths read it without a null check.
     */
    private Size thumbSize;
    private int cornerRadius;
    private boolean needsStoragePermission;
    private boolean enabled;
    /**
     * Keyed by the landscape's local path. An entry means a generation task is in flight, and
     * lazyLoadThumbnail skips Picasso for that path until the task's callback removes it.
     */
    private Map<String, LandscapeThumbLoadTask> pendingThumbTasks = new ConcurrentHashMap<>();
    protected RecyclerView recyclerView;

    protected LandscapeAdapter adapter;

    protected LinearLayoutManager layoutManager;

    private RoundedTransformation roundedTransformation;

    private Picasso picasso;

    /**
     * The signals below are all dispatched with a null payload, so listeners read state through
     * the getters.
     */
    public Signal itemClickEvent = new Signal();
    public Signal refreshEvent = new Signal();
    public Signal changeEvent = new Signal();
    public Signal readyEvent = new Signal();
    public Signal listLoadedEvent = new Signal();
    public Signal longPressEvent = new Signal();
    public Signal selectionToggledEvent = new Signal();

    private ThumbFileStorage thumbFiles;
    /**
     * True from addSelectedItemIfMissing until setItems finishes. addSelectedItemIfMissing never
     * resets it.
     */
    private boolean loading;

    private LandscapeOrganizerActivity activity;
    private ViewGroup container;
    /**
     * Last selected landscape intent data
     */
    private String selectedId;
    /**
     * Landscape being edited, used in onActivityResult().
     */
    private LandscapeInfo selectedInfo;
    /**
     * Checked by the thumb task callback so that results arriving after release no longer touch
     * the removed map or the adapter.
     */
    private boolean released;
    /**
     * Indicate that there were attempts to redraw picture to display
     */
    private ArrayList<String> requestedPaths;
    /**
     * Static so it outlives the controller instance that armed it. At most one pending dispose is
     * tracked across instances.
     */
    private static Timer disposeTimer;

    public void attach(LandscapeOrganizerActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // On TV the strip is hidden and nothing else is set up, so adapter stays null and the
        // methods that guard on it fall back to empty results.
        if (Platform.isTv) {
            container.setVisibility(View.GONE);
            return;
        }
        // Stops the cache-clearing timer left by an earlier release, so thumbnails the new list is
        // about to show are not invalidated under it.
        if (disposeTimer != null) {
            Logger.log(TAG, "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }
        // clearCache runs from a static timer and reads this application context through
        // DisposeListener, not the activity.
        DisposeListener.context = activity.getApplicationContext();

        recyclerView = (RecyclerView) container.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        adapter = new LandscapeAdapter();
        recyclerView.setAdapter(adapter);

        picasso = Picasso.get();
        thumbFiles = new ThumbFileStorage(activity);
        requestedPaths = new ArrayList<String>();
        // 5 dp in pixels, used as the corner radius of every thumbnail.
        cornerRadius = LayoutUtils.convertDipToPixels(activity, 5);
        roundedTransformation = new RoundedTransformation(cornerRadius, 0);
        // Without the read-storage permission the strip stays hidden and the selected item is not
        // added.
        if (hasStoragePermission()) {
            addSelectedItemIfMissing();
        } else {
            this.container.setVisibility(View.GONE);
        }
    }


    /**
     * Only four of the signals are cleared here, and readyEvent, longPressEvent and
     * selectionToggledEvent keep their listeners. The dispose timer is armed only when the adapter
     * holds items.
     */
    public void release() {
        released = true;
        itemClickEvent.removeAll();
        refreshEvent.removeAll();
        listLoadedEvent.removeAll();
        changeEvent.removeAll();

        if (adapter != null && !adapter.items.isEmpty()) {
            startDisposeTimer();
        }
    }

    /**
     * Code 5 comes from editFirstLandscapeWithResult and code 6 from editFirstLandscape. Code 5 is
     * handled whatever the resultCode, while code 6 needs RESULT_OK. Both need "extra_has_changes"
     * true and a non-null selectedInfo, which the edit methods or restoreState supply.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5: {
                if (data == null || !data.getBooleanExtra("extra_has_changes", false))
                    return;
                // Only when the edited landscape is the current selection does the returned data
                // URI become the new selected id.
                boolean selected = selectedId != null && selectedId.equalsIgnoreCase(selectedInfo.getId());
                if (selected) {
                    updateSelectedFromIntent(data);
                }
                // Drops Picasso's cached thumbnail and the recorded generation state so the next
                // bind reloads the edited picture, then forgets the edited landscape.
                invalidateThumb(selectedInfo);
                clearThumbnail(selectedInfo);
                selectedInfo = null;
                addSelectedItemIfMissing();
                break;
            }
            case 6: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null || !data.getBooleanExtra("extra_has_changes", false))
                        return;
                    boolean selected = selectedId != null && selectedId.equalsIgnoreCase(selectedInfo.getId());
                    if (selected) {
                        updateSelectedFromIntent(data);
                    }
                    invalidateThumb(selectedInfo);
                    clearThumbnail(selectedInfo);
                    selectedInfo = null;
                    addSelectedItemIfMissing();
                }
                break;
            }
            case 7: {
                activity.hideProgress();
                break;
            }
        }
    }

    /**
     * The data URI must be present. A changed id dispatches changeEvent and an unchanged one
     * dispatches refreshEvent, so listeners can tell a new selection from a reedit.
     */
    private void updateSelectedFromIntent(Intent data) {
        Uri uri = data.getData();
        String newId = uri.toString();
        if (!newId.equals(selectedId)) {
            selectedId = newId;
            changeEvent.dispatch(null);
        } else {
            refreshEvent.dispatch(null);
        }
    }

    /**
     * Only the id of the landscape being edited is kept, so an onActivityResult after the activity
     * is recreated still knows what was edited.
     */
    public void saveState(Bundle outState) {
        if (selectedInfo != null) {
            outState.putString("extra_last_selected_item_id", selectedInfo.getId());
        }
    }

    public void restoreState(Bundle state) {
        // The lookup in the LandscapeInfoCollection singleton can yield null if that id is no
        // longer registered.
        if (state.containsKey("extra_last_selected_item_id")) {
            String lastSelectedId = state.getString("extra_last_selected_item_id");
            selectedInfo = LandscapeInfoCollection.geti().get(lastSelectedId);
        }
    }

    /**
     * The listener gets the adapter's list object itself, so it invalidates the thumbnails of
     * whatever that list holds when the timer ticks. The timer is built with ten minutes in
     * milliseconds (600000) and 1.
     */
    private void startDisposeTimer() {
        List<LandscapeItem> currentItems = adapter.items;
        if (currentItems.isEmpty()) return;
        Logger.log(TAG, "startDisposeTimer: ...");
        disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
        DisposeListener listener = new DisposeListener(picasso, currentItems);
        disposeTimer.onTick.add(listener);
        disposeTimer.start();
    }

    /**
     * Invalidates the cached thumbnail of a single item
     *
     * @param info The info that is to invalidate
     */
    private void invalidateThumb(LandscapeInfo info) {
        Logger.log(TAG, "resetItemCache: %s", info.getLocalPath());
        ThumbFileStorage files = new ThumbFileStorage(activity);
        File thumbFile = files.getThumbFile(info);
        picasso.invalidate(thumbFile);
    }

    protected boolean hasStoragePermission() {
        // True if the permission isn't required, if the device predates runtime permissions (API
        // 23, M), or if READ_EXTERNAL_STORAGE is granted.
        return !needsStoragePermission ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * thumbPaths is keyed by the thumb file's absolute path and pendingThumbTasks by the
     * landscape's local path, so both keys are derived here.
     */
    public void clearThumbnail(LandscapeInfo info) {
        File thumbFile = thumbFiles.getThumbFile(info);
        String localPath = info.getLocalPath();
        String filePath = thumbFile.getAbsolutePath();
        thumbPaths.remove(filePath);
        pendingThumbTasks.remove(localPath);
    }

    /**
     * Appends the selected landscape as a selected card when it resolves to an info and indexOf
     * (LandscapeItem.equals) finds no equal item. The page scroll is posted so it runs after
     * layout, and readyEvent fires on every call, even when nothing was added.
     */
    public void addSelectedItemIfMissing() {
        loading = true;
        if (selectedId != null) {
            LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
            LandscapeInfo selectedInfo = infoCollection.get(selectedId);
            if (selectedInfo != null) {
                List<LandscapeItem> items = adapter.items;
                LandscapeItem item = new LandscapeItem(selectedInfo.getId());
                item.info = selectedInfo;
                item.selected = true;
                if (items.indexOf(item) == -1) {
                    items.add(item);
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToCard();
                        }
                    });
                    adapter.notifyDataSetChanged();
                }
            }
        }
        readyEvent.dispatch(null);
    }

    protected void setItems(List<LandscapeInfo> infos) {
        // The capacity leaves room for one extra, such as the selected card
        // addSelectedItemIfMissing may append.
        List<LandscapeItem> items = new ArrayList<>(infos.size() + 1);
        for (int i = 0; i < infos.size(); i++) {
            LandscapeInfo info = infos.get(i);
            LandscapeItem item = new LandscapeItem(info.getId());
            item.info = info;
            item.selected = item.id.equals(selectedId);
            items.add(item);
        }
        adapter.items = items;
        // updateSelection also notifies and, when an item matches, scrolls the list, before the
        // container may be made visible below.
        adapter.updateSelection(selectedId);
        adapter.notifyDataSetChanged();

        // An empty list hides the strip. If the strip was hidden and now has items, it is shown
        // and the page scrolls to it. If it was already visible and something is selected, both
        // the page and the list scroll once layout has run, which is why the scrolls are posted.
        if (adapter.items.isEmpty()) {
            container.setVisibility(View.GONE);
        } else if (container.getVisibility() == View.GONE) {
            container.setVisibility(View.VISIBLE);
            container.post(new Runnable() {
                @Override
                public void run() {
                    scrollToCard();
                }
            });
        } else if (selectedId != null) {
            container.post(new Runnable() {
                @Override
                public void run() {
                    scrollToCard();
                    scrollToSelectedItem();
                }
            });
        }
        this.loading = false;
        listLoadedEvent.dispatch(null);
    }

    /**
     * Asks the host activity to scroll its page so this container is in view.
     */
    public void scrollToCard() {
        activity.scrollTo(this.container);
    }

    public void scrollToSelectedItem() {
        // With no selection the index is -1, and isVisibleOnScreen(-1) is true, so nothing
        // scrolls.
        int index = findSelectedIndex();
        if (isVisibleOnScreen(index)) return;
        // The last card is scrolled into view plainly, and the others are placed half a card width
        // from the start edge, e.g. 150 px for 300-px cards.
        if (index == adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(index);
        } else {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(activity);
            smoothScroller.setTargetPosition(index);
            layoutManager.scrollToPositionWithOffset(index, Math.round(thumbSize.width / 2f));
        }
    }

    private boolean isVisibleOnScreen(int index) {
        // Counts how many whole cards fit the screen width and ignores the current scroll offset.
        // With a 1080-px screen and 300-px cards, 1080 / 300 = 3, so indexes 0 to 2 count as
        // visible and index 3 scrolls. The thumb width must round to at least 1 or the division
        // throws.
        int[] size = DisplayUtil.getScreenSize(activity);
        int width = size[0];
        int visibleItems = width / Math.round(thumbSize.width);
        return index + 1 <= visibleItems;
    }

    private int findSelectedIndex() {
        // Linear scan returning the first item whose id equals selectedId, or -1.
        if (selectedId == null) return -1;
        List<LandscapeItem> items = adapter.items;
        for (int i = 0; i < items.size(); i++) {
            LandscapeItem item = items.get(i);
            if (item.id.equals(selectedId)) return i;
        }
        return -1;
    }

    public void setThumbSize(int width, int height) {
        thumbSize = new Size(width, height);
    }

    public List<LandscapeInfo> getCheckedLandscapes() {
        return adapter.getCheckedInfos();
    }

    /**
     * Unchecks every item and leaves selection mode, and the current selectedId is kept.
     */
    public void clearSelection() {
        adapter.clearChecked();
        selectionMode = false;
    }

    public void removeLandscapes(List<LandscapeInfo> infos) {
        adapter.removeInfos(infos);
    }

    public void enableSelectionMode() {
        selectionMode = true;
    }

    public String getSelectedId() {
        return selectedId;
    }

    private class LandscapeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView picture;
        private final TextView label;
        private final View selector;
        private final View tint;

        public LandscapeViewHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.picture);
            label = (TextView) itemView.findViewById(R.id.text);
            selector = itemView.findViewById(R.id.selector);
            tint = itemView.findViewById(R.id.tint);
        }

        public void bind(final int position, final LandscapeItem item) {
            // Holders are recycled, so each bind resets the image, background, label and listeners
            // before applying this item's state. Browse cards get the folder icon and localized
            // label, and every other card starts from the placeholder image.
            if (item.browse) {
                Drawable background = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_browse_landscape);
                ViewCompat.setBackground(picture, background);
                picture.setImageResource(R.drawable.ic_folder_white);
                picture.setScaleType(ImageView.ScaleType.CENTER);
                label.setText(RsLocale.get("Browse"));
                label.setVisibility(View.VISIBLE);
            } else {
                picture.setBackgroundColor(0x00000000);
                picture.setImageResource(R.drawable.landscape_thumb_placeholder);
                label.setVisibility(View.GONE);
            }

            // Browse and placeholder cards stop after the tint is set, so they never get focus,
            // long-press or thumbnail handling.
            boolean isLandscape = !item.browse && !item.placeholder;

            itemView.setOnFocusChangeListener(null);
            itemView.setOnClickListener(null);

            if (item.browse) {
                itemView.setOnClickListener(v -> {});
            } else {
                itemView.setOnClickListener(null);
            }

            // The tint marks checked cards in selection mode. INVISIBLE keeps its layout space.
            tint.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);

            if (!isLandscape) return;

            // Mirrors focus into the selected state so D-pad focus is drawn on TV.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    view.setSelected(hasFocus);
                }
            });

            // The selector is activated only on the card for the current selectedId, which is
            // separate from the checked flag.
            selector.setActivated(item.selected);

            if (item.selected && Platform.isTv) {
                itemView.requestFocus();
            }

            // Debug builds label each landscape card with its manifest name.
            if (LibConfig.debug) {
                label.setVisibility(View.VISIBLE);
                label.setText(item.info.getManifest().getName());
            }

            /* click listeners */
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured at bind time. The calls that change the list use
                    // notifyDataSetChanged, which rebinds every card and refreshes it. A plain tap
                    // only records selectedId and fires itemClickEvent without updating the
                    // adapter's selection flags, which setSelectedId does.
                    if (selectionMode) {
                        item.checked = !item.checked;
                        adapter.notifyItemChanged(position);
                        selectionToggledEvent.dispatch(null);
                    } else {
                        selectedId = item.id;
                        itemClickEvent.dispatch(null);
                    }
                }
            });

            // Outside selection mode a long press checks the card and fires longPressEvent. It
            // doesn't enter selection mode, which needs a call to enableSelectionMode.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectionMode) return false;
                    item.checked = true;
                    adapter.notifyItemChanged(position);
                    longPressEvent.dispatch(null);
                    return true;
                }
            });

            /* image load */
            lazyLoadThumbnail(position, picture, item.info);

        }
    }

    /**
     * May be called before attach, in which case only the id is stored and applied by later
     * setItems calls.
     */
    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        if (adapter == null) return;
        adapter.updateSelection(this.selectedId);
        scrollToSelectedItem();
    }

    public void setNeedsStoragePermission(boolean needsStoragePermission) {
        this.needsStoragePermission = needsStoragePermission;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Needs at least one checked card and non-null intent extras. If the first checked landscape
     * is the one the host is already showing ("extra_current_landscape"), the host's own editor
     * opens. Otherwise selectedInfo is remembered and SkyEraserActivity starts with request code
     * 6.
     */
    public void editFirstLandscape() {
        List<LandscapeItem> items = adapter.getCheckedItems();
        LandscapeItem item = items.get(0);
        LandscapeInfo info = item.info;
        Bundle extras = activity.getIntent().getExtras();
        String currentId = extras.getString("extra_current_landscape", null);
        if (TextUtils.isEmpty(currentId) || !currentId.equals(info.getId())) {
            selectedInfo = info;
            Intent intent = SkyEraserActivity.createIntent(activity, info.getId());
            activity.startActivityForResult(intent, 6);
        } else {
            activity.getLandscapeFragment().openEditor();
        }
    }

    /**
     * Same first-checked rule, but it always launches SkyEraserActivity with request code 5 and
     * does not compare against the host's current landscape.
     */
    public void editFirstLandscapeWithResult() {
        List<LandscapeItem> items = adapter.getCheckedItems();
        LandscapeItem item = items.get(0);
        LandscapeInfo info = item.info;
        selectedInfo = item.info;
        SkyEraserActivity.startForResult(activity, info.getId(), 5);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The placeholder is set at once so a recycled view doesn't briefly show another card's
     * picture. requestedPaths records each thumb path once.
     */
    public void lazyLoadThumbnail(final int position, final ImageView imageView, final LandscapeInfo info) {
        final String path = info.getLocalPath();
        final File thumbFile = thumbFiles.getThumbFile(info);
        String filePath = thumbFile.getAbsolutePath();
        String imagePath = "file://" + filePath;

        imageView.setImageResource(R.drawable.landscape_thumb_placeholder);

        if (requestedPaths.indexOf(thumbFile.getAbsolutePath()) == -1)
            requestedPaths.add(thumbFile.getAbsolutePath());

        // While a generation task is pending for this local path, loading is skipped and the
        // task's callback rebinds the card later.
        if (pendingThumbTasks.get(path) == null) {
            picasso.load(imagePath)
                    .placeholder(R.drawable.landscape_thumb_placeholder)
                    .centerCrop()
                    .resize(Math.round(thumbSize.width), Math.round(thumbSize.height))
                    .transform(roundedTransformation)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // Any load failure leads to generating the thumb file for this
                            // landscape.
                            createThumbnail(position, info);
                        }
                    });
        } else {
            Logger.log(TAG, "lazyImageLoad: load task already exists. Skipping");
        }
    }

    private void createThumbnail(final int position, LandscapeInfo info) {
        Assert.checkThread();
        final String path = info.getLocalPath();
        // Only one task per local path may run. lazyLoadThumbnail's pending check keeps this from
        // firing again for the same path.
        Assert.isTrue(!pendingThumbTasks.containsKey(path), "Error");
        Logger.log(TAG, "createThumbnail: %s", path);

        LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
        task.setLandscapeInfo(info);
        task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
            @Override
            public void onThumbFileReady(File thumbFile) {
                Logger.log(TAG, "onThumbFileReady: %s", thumbFile);
                // After release the result is dropped and the pending entry stays in place.
                if (released) return;
                pendingThumbTasks.remove(path);
                thumbPaths.add(thumbFile.getAbsolutePath());
                // Rebinding the card calls lazyLoadThumbnail again, which now finds no pending
                // task and loads the new file.
                adapter.notifyItemChanged(position);
            }
        });
        task.setThumbDir(thumbFiles.getThumbDir());

        // Registered before execute so any rebind while the task runs skips loading.
        pendingThumbTasks.put(path, task);

        // The task receives the local path and the thumb width and height as rounded integer
        // strings.
        task.execute(
                path,
                String.valueOf(Math.round(thumbSize.width)),
                String.valueOf(Math.round(thumbSize.height))
        );
    }

    public List<LandscapeItem> getItems() {
        if (adapter == null) {
            // Before attach, and always on TV, callers get an immutable empty list.
            return Collections.emptyList();
        }
        // This returns the adapter's live list, so changes to it show up in the adapter.
        return adapter.items;
    }

    private static void clearCache(Context context, Picasso picasso, List<LandscapeItem> items) {
        Logger.log(TAG, "clearCache: items %d", items.size());
        if (disposeTimer == null) return;
        disposeTimer.dispose();
        disposeTimer = null;
        if (!items.isEmpty()) {
            ThumbFileStorage files = new ThumbFileStorage(context);
            for (int i = 0; i < items.size(); i++) {
                LandscapeItem item = items.get(i);
                File thumbFile = files.getThumbFile(item.info);
                picasso.invalidate("file://" + thumbFile.getAbsolutePath());
            }
        }
        Logger.log(TAG, "clearCache: finished");
    }


    /**
     * Static so the pending timer holds only Picasso and the item list, not the controller or its
     * activity.
     */
    protected static class DisposeListener implements EventListener {

        private final Picasso picasso;
        private final List<LandscapeItem> items;
        @SuppressLint("StaticFieldLeak") // use app context to avoid leaks
        private static Context context;

        public DisposeListener(Picasso picasso, List<LandscapeItem> landscapeItems) {
            this.picasso = picasso;
            this.items = landscapeItems;
        }

        @Override
        public void onEvent(Event event) {
            clearCache(context, picasso, items);
        }
    }

    /**
     * setItems swaps items for a whole new list, while the other methods change the current list
     * in place and then notify.
     */
    private class LandscapeAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {

        private List<LandscapeItem> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull LandscapeViewHolder holder, int position) {
            holder.bind(position, items.get(position));
        }

        @NonNull
        @Override
        public LandscapeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each card is sized to the rounded thumb size. On TV cards are focusable in touch
            // mode so D-pad focus can land on them.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.landscape_organizer_user_landscape_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = Math.round(thumbSize.width);
            params.height = Math.round(thumbSize.height);
            if (Platform.isTv) {
                view.setFocusableInTouchMode(true);
            }
            LandscapeViewHolder holder = new LandscapeViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void clearChecked() {
            for (LandscapeItem item : items) {
                item.checked = false;
            }
            notifyDataSetChanged();
        }

        public List<LandscapeItem> getCheckedItems() {
            List<LandscapeItem> landscapes = new ArrayList<>();
            for (LandscapeItem item : items) {
                if (item.checked) landscapes.add(item);
            }
            return landscapes;
        }

        public List<LandscapeInfo> getCheckedInfos() {
            List<LandscapeInfo> landscapes = new ArrayList<>();
            for (LandscapeItem item : items) {
                if (item.checked) landscapes.add(item.info);
            }
            return landscapes;
        }

        /**
         * For each info, only the first item whose info is equal is removed, and one
         * notifyDataSetChanged covers all removals.
         */
        public void removeInfos(List<LandscapeInfo> infos) {
            for (int i = 0; i < infos.size(); i++) {
                LandscapeInfo info = infos.get(i);
                for (int j = 0; j < items.size(); j++) {
                    LandscapeItem item = items.get(j);
                    if (item.info.equals(info)) {
                        items.remove(j);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Sets selected on exactly the items whose id equals id, so a null id clears all of them.
         * The list scrolls only when some item matched.
         */
        public void updateSelection(String id) {
            boolean selectedRangeExist = false;
            for (LandscapeItem item : items) {
                item.selected = item.id.equals(id);
                if (!selectedRangeExist && item.selected) {
                    selectedRangeExist = item.selected;
                }
            }
            notifyDataSetChanged();
            if (selectedRangeExist) {
                scrollToSelectedItem();
            }
        }
    }

}
