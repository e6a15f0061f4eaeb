/*
 * Runs tile requests and tracks which ones are still in flight. Each request gets the manager's
 * serial executor, which wraps a six-thread pool, plus a listener on its onFinished signal. When
 * that signal fires, the request is marked finished, removed from the running list and passed to
 * the OnFinishedListener. cancelAll drops queued work and pending network calls, and dispose also
 * stops later completions from reaching the listener. The running list is guarded by this object's
 * monitor, so getRequestCount can be read from any thread.
 */
package yo.lib.radar.tile.request;

import com.androidnetworking.AndroidNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RequestManager {

    public static final String LOG_TAG = Constants.LOG_TAG + "::RequestManager";

    //---------------------------------------------------------------------------------------------
    public interface OnFinishedListener {
        void onFinished(TileRequest request);
    }

    //---------------------------------------------------------------------------------------------
    private final ThreadPoolExecutor myThreadPoolExecutor;
    private final SerialExecutor mySerialExecutor;
    private OnFinishedListener myListener;
    private volatile boolean myIsDisposed;
    private final ArrayBlockingQueue<String> myRequestGroupQueue;
    private final Map<String, List<Request>> myRequestGroups;
    private final ArrayList<Request> myRunningRequests;
    private byte[] myErrorTileImageData;

    //---------------------------------------------------------------------------------------------
    private boolean myIsTestingErrors = false;
    private int myErrorInterval = 2;
    private int myErrorCounter = 0;
    private boolean myLogsEnabled;

    //---------------------------------------------------------------------------------------------
    public RequestManager() {
        // Holds at most 8000 waiting tasks, with fair ordering for blocked threads. When all six
        // threads are busy and the queue is full, the pool's default policy rejects a new task
        // with RejectedExecutionException.
        ArrayBlockingQueue<Runnable> runnableQueue = new ArrayBlockingQueue<>(8000, true);
        myRequestGroupQueue = new ArrayBlockingQueue<>(100, true);
        myRequestGroups = new HashMap<>();
        myRunningRequests = new ArrayList<>();
        //noinspection PointlessArithmeticExpression
        myThreadPoolExecutor = new ThreadPoolExecutor(1 + 5, 1 + 5, 30, TimeUnit.SECONDS, runnableQueue);

        // Every request this manager loads shares this one wrapper over the pool.
        mySerialExecutor = new SerialExecutor(myThreadPoolExecutor);
    }

    //---------------------------------------------------------------------------------------------
    public void sendRequestGroup(final List<TileRequest> requests) {
        // An empty list returns before the log call, which reads the first element.
        if (requests.isEmpty()) {
            return;
        }

        Logger.v(LOG_TAG, "sendRequestGroup: period=%s, count=%d", requests.get(0).getTileParams().getTimePeriod(), requests.size());

        // Requests are started in list order, each through loadRequest, so the group is not
        // tracked as a unit.
        for (int i = 0; i < requests.size(); i++) {
            TileRequest request = requests.get(i);
            loadRequest(request);
        }

        return;
    }

    //---------------------------------------------------------------------------------------------
    public void loadRequest(final TileRequest request) {
        // The request counts as running until its onFinished fires, or until cancelAll.
        synchronized (this) {
            myRunningRequests.add(request);
        }
        //noinspection unchecked
        request.onFinished.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                // The request's success flag is passed as the isOnline argument.
                onRequestFinished(request.isSuccess(), request);
            }
        });
        // Must be set before execute, which hands its work to this executor.
        request.setExecutor(mySerialExecutor);
        request.execute();
    }

    //---------------------------------------------------------------------------------------------
    public synchronized void cancelAll() {
        Logger.v(LOG_TAG, "cancelAll: ");

        // Queued tasks are dropped, but a task already running still finishes and reports through
        // onRequestFinished, which no longer counts it.
        AndroidNetworking.cancelAll();
        // Clearing the pool's queue drops tasks that were still waiting for a thread.
        myThreadPoolExecutor.getQueue().clear();
        myRequestGroupQueue.clear();
        myRequestGroups.clear();
        myRunningRequests.clear();
    }

    //---------------------------------------------------------------------------------------------
    public synchronized int getRequestCount() {
        return myRunningRequests.size();
    }

    //---------------------------------------------------------------------------------------------

    public void onRequestFinished(boolean isOnline, TileRequest request) {
        log("onRequestFinished: success=%b, request=%s", isOnline, request);

        // After dispose, completions are dropped: the request is not marked finished and the
        // listener is not called.
        if (myIsDisposed) {
            return;
        }

        request.setFinished(true);

        synchronized (this) {
            // Removing a request that cancelAll already cleared does nothing.
            myRunningRequests.remove(request);
        }

        // The listener runs on whichever thread dispatched onFinished, outside this object's
        // monitor.
        if (myListener != null) {
            myListener.onFinished(request);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Logging is switched off: the flag is read but nothing is written.
    private void log(String formatStr, Object... args) {
        boolean logsEnabled = myLogsEnabled;
    }

    //---------------------------------------------------------------------------------------------
    public void setErrorTileImage(byte[] errorImage) {
        myErrorTileImageData = errorImage;
    }

    //---------------------------------------------------------------------------------------------
    public void setListener(OnFinishedListener listener) {
        myListener = listener;
    }

    public SerialExecutor getExecutor() {
        return mySerialExecutor;
    }

    /**
     * The flag is set first so that completions racing with cancelAll are ignored. The pool's
     * threads end once idle.
     */
    public void dispose() {
        myIsDisposed = true;
        cancelAll();
        myListener = null;
        myThreadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    public void setLogsEnabled(boolean logsEnabled) {
        myLogsEnabled = logsEnabled;
    }
}
