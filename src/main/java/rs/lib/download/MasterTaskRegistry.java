/*
 * Keeps one started FileDownloadMasterTask per URL so FileDownloadTask can join a download already
 * in progress. Master tasks add themselves in doStart and remove themselves in doFinish; a lookup
 * returns null when no task for the URL is pending. Every method except getInstance and log
 * requires the main thread, and the lazily created singleton is shared process-wide.
 */
package rs.lib.download;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.HashMap;
import java.util.Map;

import rs.lib.RsSystem;

/**
 * Contains already started master tasks to reuse if more tasks downloading the same file are started
 *
 */
public class MasterTaskRegistry {

    /**
     * Keyed by URL; registering a second task for the same URL replaces the first entry.
     */
    private Map<String, FileDownloadMasterTask> pendingTasks = new HashMap<>();

    @Nullable
    @UiThread
    public synchronized FileDownloadMasterTask findMasterTask (String url) {
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new IllegalThreadStateException("Main thread expected");
        }

        FileDownloadMasterTask task = pendingTasks.get(url);
        log("findPendingMasterTask: %s, pending=%b", url, task != null);
        return task;
    }

    @UiThread
    public synchronized void onDownloadTaskStarted (FileDownloadMasterTask task) {
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new IllegalThreadStateException("Main thread expected");
        }

        String url = task.getUrl();
        log("onDownloadTaskStarted: %s", url);
        pendingTasks.put(url, task);
    }

    @UiThread
    public synchronized void onDownloadTaskFinished (FileDownloadMasterTask task) {
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new IllegalThreadStateException("Main thread expected");
        }

        String url = task.getUrl();
        log("onDownloadTaskFinish: %s, success=%b", url, task.isSuccess());
        // Removal goes by URL only, not by the task instance passed in.
        pendingTasks.remove(url);
    }

    private static MasterTaskRegistry instance;

    /**
     * Created on first call; getInstance has no thread check of its own.
     */
    public static MasterTaskRegistry getInstance() {
        if (instance == null) {
            instance = new MasterTaskRegistry();
        }

        return instance;
    }

    private void log(String message, Object... args) {

    }
}
