/*
 * Builds a horizontal grid of landscape cards from the launching intent and tracks which card the
 * user picks. attach reads the intent's id list and flags into LandscapeItem rows, with an
 * optional default row first. It then wires a RecyclerView, GridLayoutManager and CardAdapter,
 * whose holders load thumbnails through Picasso. Every finished thumbnail URL is counted toward
 * thumbsLoadedEvent, and a click stores the selection and dispatches changeEvent. clearEvents arms
 * a static ten-minute timer that evicts the thumbnails from Picasso's cache, and the next attach
 * cancels it. setCardSize must be called before cards are created or scrolled, since both read
 * cardSize.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.DeviceInfo;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.display.Point;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;
import rs.lib.util.DisplayUtil;
import rs.lib.util.Timer;

import yo.app.R;
import yo.host.Host;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.ui.RoundedTransformation;

public class NativeLandscapeCardController extends LandscapeEventHolder {
    /**
     * Static, so it outlives the controller that armed it and a later attach on a new instance can
     * still find and cancel it.
     */
    private static Timer disposeTimer;
    /**
     * Null until setCardSize runs; createCardHolder, scrollToSelected and isInitiallyVisible all
     * dereference it.
     */
    private Point cardSize;
    private LandscapeOrganizerActivity activity;
    private RecyclerView recyclerView;
    private CardAdapter adapter;
    private GridLayoutManager layoutManager;
    private RoundedTransformation roundedTransform;
    private Picasso picasso;
    private int cornerRadius;
    /**
     * Holds URLs rather than counts, so a card rebound with the same URL is counted only once.
     */
    private Set<String> loadedThumbIds = new HashSet();
    /**
     * Keyed by URL, so binding the same URL again replaces the earlier callback.
     */
    private Map<String, ThumbCallback> thumbCallbacks = new HashMap();
    /**
     * May be set through setSelectedId before attach; attach applies it once the adapter exists.
     */
    private String selectedId;
    private LandscapeItem selectedItem;
    public Signal thumbsLoadedEvent = new Signal();
    /**
     * thumbsLoadedEvent fires once this many distinct thumbnail URLs have finished, whether they
     * loaded or failed.
     */
    private int expectedThumbCount = 2;
    private LandscapeStorage skyEraser;
    private ViewGroup root;

    /**
     * The pending dispose timer is stopped first so that a cache sweep armed by an earlier
     * controller cannot evict thumbnails this one is about to show.
     */
    public void attach(LandscapeOrganizerActivity activity, View view) {
        this.activity = activity;
        root = (ViewGroup) view;
        if (disposeTimer != null) {
            Logger.log("NativeLandscapeCardController", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }
        ClearCacheListener.appContext = activity.getApplicationContext();
        skyEraser = new LandscapeStorage(activity);

        ArrayList<String> ids = activity.getIntent().getStringArrayListExtra("ids");
        String locationId = activity.getIntent().getStringExtra("locationId");
        String resolvedLocationId = activity.getIntent().getStringExtra("resolvedLocationId");
        // One extra slot leaves room for the optional default row.
        List<LandscapeItem> list = new ArrayList(ids != null ? ids.size() + 1 : 1);
        boolean showDefaultLandscape = activity.getIntent().getBooleanExtra("extra_show_default_landscape", false);
        // The default row needs both a resolved location and the flag; its landscape comes from
        // the unresolved locationId, falling back to the village id when the model has none.
        if (resolvedLocationId != null && showDefaultLandscape) {
            String landscapeId = Host.getInstance().getModel().getLandscapeId(locationId);
            if (landscapeId == null) landscapeId = "com.yowindow.village";
            RsUtil.assertNotNull(landscapeId, "landscapeId can NOT be null");
            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
            String title = RsLocale.get("Default");
            // The title gains the landscape's name only when info and manifest exist, giving
            // "Default (<name>)"; otherwise it stays "Default".
            if (info != null && info.getManifest() != null) {
                title = title + " (" + RsLocale.get(info.getManifest().getName()) + ")";
            }
            LandscapeItem item = new LandscapeItem(landscapeId);
            item.info = info;
            item.title = title;
            item.isDefault = true;
            list.add(item);
        }
        if (ids != null) {
            for (String id : ids) {
                // Listed ids get " (Demo)" appended when the demo registry marks them, and the row
                // id is taken from info.getId().
                LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
                String titleLine = RsLocale.get(info.getManifest().getName());
                if (Host.getInstance().getModel().getDemoRegistry().isDemo(id)) {
                    titleLine = titleLine + " (" + RsLocale.get("Demo") + ")";
                }
                LandscapeItem item = new LandscapeItem(info.getId());
                item.info = info;
                item.title = titleLine;
                list.add(item);
            }
        }
        // A 5 dp corner radius in pixels is shared by every thumbnail through one
        // RoundedTransformation.
        this.cornerRadius = LayoutUtils.convertDipToPixels(this.activity, 5);
        this.roundedTransform = new RoundedTransformation(this.cornerRadius, 0);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // A phone in landscape gets one row, all other cases get two.
        Boolean isLandscape = this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int span = DeviceInfo.isPhone && isLandscape.booleanValue() ? 1 : 2;
        // The grid runs horizontally, so the span counts rows, not columns.
        this.layoutManager = new GridLayoutManager(this.activity, span, GridLayoutManager.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setNestedScrollingEnabled(true);
        this.adapter = new CardAdapter();
        this.recyclerView.setAdapter(this.adapter);
        // setSelected already calls notifyDataSetChanged, so the else branch only refreshes when
        // no selection was preset.
        this.adapter.items = list;
        if (this.selectedId != null) {
            this.adapter.setSelected(this.selectedId);
        } else {
            this.adapter.notifyDataSetChanged();
        }
        // Kept so the dispose listener can evict from the same Picasso instance.
        this.picasso = Picasso.get();
        if (this.selectedId != null) {
            scrollToSelected();
        }
    }

    @Override
    public void clearEvents() {
        super.clearEvents();
        // An empty list arms no timer, because there would be nothing to evict.
        if (this.adapter != null && !this.adapter.items.isEmpty()) {
            startDisposeTimer();
        }
    }

    // the thumbnails are dropped from the Picasso cache once the timer fires
    private void startDisposeTimer() {
        Logger.log("NativeLandscapeCardController", "startDisposeTimer: ...");
        List<LandscapeItem> list = this.adapter.items;
        // Assigning the static field replaces any earlier timer reference; the tick fires after
        // ten minutes.
        disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
        ClearCacheListener listener = new ClearCacheListener(this.picasso, list);
        disposeTimer.onTick.add(listener);
        disposeTimer.start();
    }

    /**
     * A static nested class holds no reference to the controller, so the pending timer keeps only
     * Picasso and the item list alive.
     */
    protected static class ClearCacheListener implements EventListener {
        private static Context appContext;
        private final List<LandscapeItem> cards;
        private final Picasso picasso;

        public ClearCacheListener(Picasso picasso, List<LandscapeItem> cards) {
            this.picasso = picasso;
            this.cards = cards;
        }

        @Override
        public void onEvent(Event e) {
            NativeLandscapeCardController.clearCache(appContext, this.picasso, this.cards);
        }
    }

    private class CardHolder extends RecyclerView.ViewHolder {
        private final View tint;
        private final View selector;
        private final TextView title;
        private final ImageView picture;

        public CardHolder(View itemView) {
            super(itemView);
            this.picture = (ImageView) itemView.findViewById(R.id.picture);
            this.title = (TextView) itemView.findViewById(R.id.text);
            this.selector = itemView.findViewById(R.id.selector);
            this.tint = itemView.findViewById(R.id.tint);
        }

        /**
         * Holders are recycled, so the placeholder and both listeners are reset on every bind
         * before the new item's state is applied.
         */
        public void bind(int i, LandscapeItem item) {
            this.picture.setImageResource(R.drawable.landscape_thumb_placeholder);
            this.title.setText(item.title);
            this.itemView.setOnFocusChangeListener(null);
            this.itemView.setOnClickListener(null);
            this.selector.setActivated(item.selected);
            this.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    view.setSelected(b);
                }
            });
            // On TV the selected card takes focus, and the focus listener then marks its view
            // selected.
            if (item.selected && Platform.isTv) {
                this.itemView.requestFocus();
            }
            // A click records the id and item and dispatches changeEvent but leaves the items'
            // selected flags alone; the highlight moves only through setSelectedId.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NativeLandscapeCardController.this.selectedId = item.id;
                    NativeLandscapeCardController.this.selectedItem = item;
                    NativeLandscapeCardController.this.changeEvent.dispatch(null);
                }
            });
            LandscapeInfo info = item.info;
            // A row without info keeps the placeholder and never reports to onThumbLoaded.
            if (info == null) {
                return;
            }
            String url;
            // Native landscapes load a bundled asset; the others load a file in the storage
            // directory named after the id's last path segment plus ".thumb_new2". An id ending
            // "/abc", for example, gives "abc.thumb_new2".
            if (info.isNative()) {
                String landscapeId = item.id;
                url = NativeLandscapeCardController.getThumbAssetPath(landscapeId);
                NativeLandscapeCardController.this.loadThumbnail(NativeLandscapeCardController.this.activity, url, this.picture);
            } else {
                String landscapeId = info.getId();
                String dir = NativeLandscapeCardController.this.skyEraser.getDirPath(3);
                String fileName = Uri.parse(landscapeId).getLastPathSegment();
                String path = new File(dir + File.separator + fileName + ".thumb_new2").getAbsolutePath();
                url = landscapeId;
                String thumbUrl = "file://" + path;
                // The "http" test also matches "https"; for such ids the remote "<id>/thumb.jpg"
                // replaces the local file.
                if (url.startsWith("http") || url.startsWith("https")) {
                    thumbUrl = url + "/thumb.jpg";
                }
                NativeLandscapeCardController.this.loadThumbnail(NativeLandscapeCardController.this.activity, thumbUrl, this.picture);
            }
        }
    }

    /**
     * A raw Adapter type, so onCreateViewHolder and onBindViewHolder cast and delegate to the
     * typed createCardHolder and bindCard.
     */
    private class CardAdapter extends RecyclerView.Adapter {
        private List<LandscapeItem> items = new ArrayList<>();

        @NonNull
        public CardHolder createCardHolder(@NonNull ViewGroup parent, int viewType) {
            View base = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.landscape_organizer_native_landscape_item, parent, false);
            ViewGroup.LayoutParams lp = base.getLayoutParams();
            // Every card gets the same fixed pixel size, rounded from cardSize.
            lp.width = Math.round(NativeLandscapeCardController.this.cardSize.x);
            lp.height = Math.round(NativeLandscapeCardController.this.cardSize.y);
            // Without focusability in touch mode, D-pad focus on TV would not land on cards.
            if (Platform.isTv) {
                base.setFocusableInTouchMode(true);
            }
            return new CardHolder(base);
        }

        public void bindCard(@NonNull CardHolder holder, int position) {
            holder.bind(position, this.items.get(position));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Only the first matching item is marked; later duplicates and all other items are
         * cleared, and an unknown id leaves nothing selected.
         */
        public void setSelected(String id) {
            boolean found = false;
            for (LandscapeItem item : this.items) {
                if (found || !item.id.equals(id)) {
                    item.selected = false;
                } else {
                    item.selected = true;
                    found = true;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindCard((CardHolder) holder, position);
        }
    }

    /**
     * No scroll when the selection lies within the estimated first screen or is absent. The last
     * item uses a plain scroll, and any other item is placed half a card width from the start.
     */
    public void scrollToSelected() {
        int position = findSelectedPosition();
        if (isInitiallyVisible(position)) {
            return;
        }
        if (position == this.adapter.getItemCount() - 1) {
            this.recyclerView.scrollToPosition(position);
            return;
        }
        new LinearSmoothScroller(this.activity).setTargetPosition(position);
        // With a card width of 300, the selected card starts 150 px from the leading edge.
        this.layoutManager.scrollToPositionWithOffset(position, Math.round(this.cardSize.x / 2.0f));
    }

    /**
     * Estimates how many cards fit across the screen, times the grid's rows. For example, a width
     * of 1080 and a card width of 300 in two rows gives 3 * 2 = 6, so positions 0 to 5 count as
     * visible. A position of -1 also passes, so there is no scroll.
     */
    private boolean isInitiallyVisible(int position) {
        return position + 1 <= (DisplayUtil.getScreenSize(this.activity)[0] / Math.round(this.cardSize.x)) * this.layoutManager.getSpanCount();
    }

    /**
     * Returns the first index whose id matches, or -1 when there is no selection or the id is not
     * listed.
     */
    private int findSelectedPosition() {
        if (this.selectedId == null) {
            return -1;
        }
        List<LandscapeItem> catalog = this.adapter.items;
        for (int i = 0; i < catalog.size(); i++) {
            if (catalog.get(i).id.equals(this.selectedId)) {
                return i;
            }
        }
        return -1;
    }

    public void setCardSize(int width, int height) {
        this.cardSize = new Point(width, height);
    }

    /**
     * Before attach the value is only stored; afterwards it updates the highlight and scrolls at
     * once.
     */
    public void setSelectedId(String value) {
        this.selectedId = value;
        if (this.adapter != null) {
            this.adapter.setSelected(value);
            scrollToSelected();
        }
    }

    /**
     * Null until a card is clicked; setSelectedId does not change it.
     */
    public LandscapeItem getSelectedItem() {
        return this.selectedItem;
    }

    /**
     * fit() sizes the image to the measured ImageView. Each load registers a ThumbCallback for its
     * URL, so completion feeds the thumbsLoadedEvent count.
     */
    private void loadThumbnail(Context context, String url, ImageView view) {
        ThumbCallback callback = new ThumbCallback(url);
        this.thumbCallbacks.put(url, callback);
        Picasso picasso = Picasso.get();
        if (LibConfig.debug) {
            picasso.setIndicatorsEnabled(true);
        }
        picasso.load(url).placeholder(R.drawable.landscape_thumb_placeholder).fit().transform(this.roundedTransform).into(view, callback);
    }

    /**
     * The event fires only on the call that brings the count exactly to expectedThumbCount. With
     * URLs A, A, B it fires on B; a third distinct URL makes the count 3 and does not fire again.
     */
    private void onThumbLoaded(String url) {
        if (!this.loadedThumbIds.contains(url)) {
            this.loadedThumbIds.add(url);
            if (this.expectedThumbCount == this.loadedThumbIds.size()) {
                this.thumbsLoadedEvent.dispatch(null);
            }
        }
    }

    /**
     * Success and error both count, so a failed thumbnail cannot hold back thumbsLoadedEvent.
     */
    private class ThumbCallback implements Callback {
        private final String url;

        public ThumbCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess() {
            NativeLandscapeCardController.this.onThumbLoaded(this.url);
        }

        @Override
        public void onError(Exception e) {
            NativeLandscapeCardController.this.onThumbLoaded(this.url);
        }
    }

    /**
     * Returns early when the timer is already gone, so a sweep runs at most once per armed timer.
     * Each item's asset-style path is then invalidated.
     */
    private static void clearCache(Context context, Picasso picasso, List<LandscapeItem> cards) {
        int i = 0;
        Logger.log("NativeLandscapeCardController", "clearCache: items %d", cards.size());
        if (disposeTimer == null) {
            return;
        }
        disposeTimer.dispose();
        disposeTimer = null;
        if (!cards.isEmpty()) {
            while (i < cards.size()) {
                picasso.invalidate(getThumbAssetPath(cards.get(i).id));
                i++;
            }
        }
        Logger.log("NativeLandscapeCardController", "clearCache: finished");
    }

    private static String getThumbAssetPath(String landscapeId) {
        return "file:///android_asset/landscape/thumb/" + landscapeId.substring(landscapeId.lastIndexOf(".") + 1, landscapeId.length()) + ".jpg";
    }
}
