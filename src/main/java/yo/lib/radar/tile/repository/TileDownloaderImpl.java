/*
 * Starts tile downloads through an injected RequestFactory and RequestManager. Pending requests
 * are tracked in a map, keyed with the same x_y_zoom_period format as the cache, and in a counter.
 * Both setters must be called before downloadTile or loadCapabilities, since those fields start
 * null. When the manager reports a finished request, onRequestFinished drops its entry, decrements
 * the counter and forwards it to the listener. A finish whose key is no longer tracked, for
 * example after cancelRequests, is ignored. Callers that ask for capabilities while a request is
 * in flight share that request. After dispose, callbacks are suppressed.
 */
package yo.lib.radar.tile.repository;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.request.RequestFactory;
import yo.lib.radar.tile.request.RequestManager;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.utils.Logger;

public class TileDownloaderImpl implements TileDownloader {

	private static final String LOG_TAG = "TileDownloaderImpl";
	private static final String TILE_REQUEST_CACHE_KEY_FORMAT = "%d_%d_%d_%s";

	private TileDownloadListener myListener;
	private RequestManager myRequestManager;
	private RequestApi myRequestApi;
	/**
	 * Counts tracked requests for hasRequests; it goes up in downloadTile and down in
	 * onRequestFinished, and cancelRequests and dispose reset it.
	 */
	private AtomicInteger myRequestCounter = new AtomicInteger();
	private RequestFactory myRequestFactory;
	private Map<String, TileRequest> myRequestMap = new ConcurrentHashMap<>();
	private Request myCapsRequest;
	/**
	 * Volatile so that callbacks on other threads see dispose at once.
	 */
	private volatile boolean myIsDisposed;

	public TileDownloaderImpl() {
		myRequestApi = RequestApi.FORECA_PRECIP_FORECAST;
	}

	public void dispose() {
		myIsDisposed = true;
		myListener = null;
		myRequestManager.dispose();
		myRequestMap.clear();
		myRequestCounter.set(0);
	}

	/**
	 * Synchronized with cancelRequests, so a finish cannot run halfway through a clear and
	 * decrement an already reset counter.
	 */
	private synchronized void onRequestFinished(TileRequest tileRequest) {
		if (myIsDisposed)	return;
		String itemKey = getItemKey(tileRequest.getTileParams());
		// An untracked key means the request was cancelled or already handled, so neither the
		// counter nor the listener is touched.
		if (!myRequestMap.containsKey(itemKey)) return;
		myRequestMap.remove(itemKey);
		myRequestCounter.decrementAndGet();
		if (myRequestCounter.get() < 0) throw new RuntimeException("counter negative " + myRequestCounter.get());
		if (myListener != null)
			myListener.onDownloadFinished(tileRequest);
	}

	@Override
	public void downloadTile(final TileParams tileParams) {
		final TimePeriodRequestParams requestParams = new TimePeriodRequestParams(
				tileParams.getTimePeriod(),
				tileParams.getZoom(),
				myRequestApi
		);

		final TileRequest tileRequest = myRequestFactory.buildTileRequest(
				tileParams.getX(),
				tileParams.getY(),
				requestParams
		);
		// The entry is registered before loadRequest, so a request that finishes straight away
		// still finds its key in onRequestFinished.
		myRequestMap.put(getItemKey(tileParams), tileRequest);
		myRequestCounter.incrementAndGet();
		myRequestManager.loadRequest(tileRequest);
	}

	@Override
	public boolean isDownloading(TileParams tileParams) {
		return myRequestMap.containsKey(getItemKey(tileParams));
	}

	@Override
	public void setDownloadListener(TileDownloadListener listener) {
		myListener = listener;
	}

	@Override
	public void loadCapabilities(final CapabilitiesLoadListener listener) {
		// A non-null field is the only in-flight marker; the completion handler below sets it back
		// to null.
		boolean capsLoading = myCapsRequest != null;
		Logger.v(LOG_TAG, "loadCapabilities: capsLoading=%b", capsLoading);
		// While a request is already in flight, the new listener waits for its result.
		if (capsLoading) {
			final Request request = myCapsRequest;
			request.onFinished.addOnce(new EventListener() {
				@Override
				public void onEvent(Event event) {
					if (myIsDisposed) return;
					listener.onLoadingFinished((CapabilitiesData) request.getResult());
				}
			});
			return;
		}

		myCapsRequest = myRequestFactory.buildCapsRequest(myRequestApi);
		myCapsRequest.onFinished.addOnce(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The result is read and the field cleared before the disposed check, so even
				// after dispose a later call starts a fresh request rather than waiting on a
				// finished one.
				CapabilitiesData result = (CapabilitiesData) myCapsRequest.getResult();
				myCapsRequest = null;
				if (myIsDisposed) return;
				listener.onLoadingFinished(result);
			}
		});
		myCapsRequest.execute();
	}

	private static String getItemKey(TileParams tileParams) {
		String key = tileParams.getTimePeriod().toString();
		return String.format(Locale.US, TILE_REQUEST_CACHE_KEY_FORMAT,
				tileParams.getX(),
				tileParams.getY(),
				tileParams.getZoom(),
				key
		);
	}

	public void setRequestApi(RequestApi requestApi) {
		myRequestApi = requestApi;
	}

	public boolean hasRequests() {
		return myRequestCounter.get() > 0;
	}
	public void setRequestManager(RequestManager requestManager) {
		myRequestManager = requestManager;
		// Installing the manager also routes its completions into onRequestFinished, so replacing
		// the manager moves tracking to the new one.
		myRequestManager.setListener(new RequestManager.OnFinishedListener() {
			@Override
			public void onFinished(TileRequest request) {
				onRequestFinished(request);
			}
		});
	}

	public void setRequestFactory(RequestFactory requestFactory) {
		myRequestFactory = requestFactory;
	}

	/**
	 * Clearing the map makes any late completion from the cancelled requests fall through the key
	 * check in onRequestFinished.
	 */
	public synchronized void cancelRequests() {
		myRequestManager.cancelAll();
		myRequestMap.clear();
		myRequestCounter.set(0);
	}

}
