/*
 * Keeps one process-wide cache of TileData, keyed by x, y, zoom and time period, and lets it
 * expire by time. setTileCacheKeepTime and setInitTime set the expiry window. A later setInitTime
 * that falls outside that window clears everything and takes the new reference time.
 * clearWhenExpired either clears at once or starts a timer whose tick runs
 * clearCacheAndCancelTimer. That method drops both the entries and any pending timer, and it is
 * shared by the timer, by setInitTime and by outside callers.
 */
package yo.lib.radar.tile.repository;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.utils.Logger;

public class TileCacheImpl implements TileCache {

	private static final String LOG_TAG = "TileCacheImpl";

	/**
	 * Example: x=3, y=5, zoom=6 and a period whose toString is "P" give the key "3_5_6_P".
	 */
	private static final String TILE_CACHE_KEY_FORMAT = "%d_%d_%d_%s";

	private static TileCacheImpl ourInstance;

	private Timer myClearTimer;
	private Map<String, TileData> myTileDataMap = new ConcurrentHashMap<>();

	private long myInitTime;
	private long myTileCacheKeepTime;

	/**
	 * Attached to each clear timer's tick; it is removed again in cancelClearTimer.
	 */
	private EventListener onClear = new EventListener() {
		@Override
		public void onEvent(Event e) {
			clearCacheAndCancelTimer();
		}
	};

	/**
	 * The synchronized method ensures that concurrent first calls still create only one instance.
	 */
	public static synchronized TileCacheImpl geti() {
		if (ourInstance == null) ourInstance = new TileCacheImpl();
		return ourInstance;
	}

	private TileCacheImpl() {
		//prevent external creation
	}

	@Nullable
	@Override
	public synchronized TileData getTile(TileParams tileParams) {
		return myTileDataMap.get(getItemKey(tileParams));
	}

	@Override
	public synchronized void putTile(TileData tileData) {
		String key = getItemKey(tileData.tileParams);
		myTileDataMap.put(key, tileData);
	}

	@Override
	public void remove(TileParams tileParams) {
		myTileDataMap.remove(getItemKey(tileParams));
	}

	/**
	 * Public and static so other code can build identical keys; Locale.US keeps the digits ASCII
	 * whatever the device locale.
	 */
	public static String getItemKey(TileParams tileParams) {
		return String.format(Locale.US, TILE_CACHE_KEY_FORMAT,
				tileParams.getX(),
				tileParams.getY(),
				tileParams.getZoom(),
				tileParams.getTimePeriod().toString()
		);
	}

	public void setTileCacheKeepTime(long tileCacheKeepTime) {
		Logger.v(LOG_TAG, "setTileCacheKeepTime: %d", TimeUnit.MILLISECONDS.toSeconds(tileCacheKeepTime));
		myTileCacheKeepTime = tileCacheKeepTime;
	}

	public void setInitTime(long initTime) {
		Logger.v(LOG_TAG, "setInitTime: initTime=%d, prev=%d", initTime, myInitTime);
		if (myInitTime != 0L) {
			// Example: with a keep time of 600000 and a previous init of 1000000, a new init of
			// 1300000 differs by 300000, so the cache stays and the old reference is kept. The
			// window therefore still runs from the first init. A new init of 1700000 clears the
			// cache and adopts the new time. The first call, while the field is still 0, only
			// stores the time.
			boolean cacheValid = initTime - myInitTime < myTileCacheKeepTime;
			Logger.v(LOG_TAG, "setInitTime: cache valid=%b", cacheValid);
			if (cacheValid) return;
			clearCacheAndCancelTimer();
		}
		myInitTime = initTime;
	}

	public long getInitTime() {
		return myInitTime;
	}

	public void cancelClearTimer() {
		Logger.v(LOG_TAG, "cancelClear");
		if (myClearTimer != null) {
			Logger.v(LOG_TAG, "cancelClear: stopping timer");
			myClearTimer.stop();
			// Detaching onClear means a tick of this stopped timer can no longer clear the cache.
			myClearTimer.onTick.remove(onClear);
			myClearTimer = null;
		}
	}

	public void clearWhenExpired() {
		// Example: with a keep time of 600 s and 200 s passed, the delay is 400 s; with 700 s
		// passed, the delay is negative and the cache clears now.
		long passed = System.currentTimeMillis() - myInitTime;
		long delay = myTileCacheKeepTime - passed;
		//if cache has expired -> clear
		if (delay <= 0) {
			Logger.v(LOG_TAG, "clearWhenExpired: clearing now ...");
			clearCacheAndCancelTimer();
		} else {
			// If passed is zero or negative (the init time is now or in the future), the delay
			// falls back to the full keep time instead of something longer.
			delay = (passed > 0) ? delay : myTileCacheKeepTime;
			Logger.v(LOG_TAG, "clearWhenExpired: clear after %d sec", TimeUnit.MILLISECONDS.toSeconds(delay));
			// A timer created here replaces myClearTimer, and an earlier one is stopped.
			cancelClearTimer();
			myClearTimer = new Timer(delay, 1);
			myClearTimer.onTick.add(onClear);
			myClearTimer.start();
		}
	}

	public void clearCacheAndCancelTimer() {
		Logger.v(LOG_TAG, "clearCacheAndCancelTimer: items=%d", myTileDataMap.size());
		cancelClearTimer();
		myTileDataMap.clear();
	}

	/**
	 * Iterating a ConcurrentHashMap key set while removing from it does not throw; entries added
	 * during the loop may or may not be visited.
	 */
	public void removeWithCondition(MatchCondition matchCondition) {
		for (String key : myTileDataMap.keySet())
		{
			if (matchCondition.matches(myTileDataMap.get(key))) {
				myTileDataMap.remove(key);
			}
		}
	}

	public int getSize() {
		return myTileDataMap.size();
	}

	public interface MatchCondition {
		boolean matches(TileData data);
	}
}
