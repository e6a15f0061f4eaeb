/*
 * Downloads one remote file into a local directory, writing it under a temporary name ending in
 * .download and renaming it to the URL's last path segment once complete. On start it registers
 * with MasterTaskRegistry so FileDownloadTask instances can share it, and it finishes at once when
 * the target file already exists. Progress from the networking library is turned into percent, and
 * failures, including locked internet access, finish the task with an RsError. Construction, start
 * and retry must happen on the main thread.
 */
package rs.lib.download;

import android.net.Uri;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.HashMap;

import rs.lib.RsSystem;
import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.download2.DownloadsMonitor;
import rs.lib.download2.InternetAccessLock;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.RsUtil;

/**
 * Downloads a file into local directory if network access enabled.
 *
 */
public class FileDownloadMasterTask extends Task {

    /**
     * Remote url of the file
     */
    protected String url;

    /**
     * Local directory to store downloaded file
     */
    protected final File localDir;

    /**
     * If true the download request is marked as manual.
     */
    public boolean manual;

    /**
     * Captures the stack at construction so beta diagnostics can show where two tasks for one URL
     * were each created.
     */
    private final Exception createTrace;
    /**
     * Beta-only map of the task currently downloading each URL, shared by all instances; it is
     * used only to report a second concurrent download of the same URL.
     */
    private static HashMap<String, FileDownloadMasterTask> pendingTasksByUrl = new HashMap<>();
    /**
     * The in-flight request, set in startDownload; the listeners clear it before finishing with an
     * error so doFinish does not cancel a request that has already ended.
     */
    private ANRequest downloadRequest;

    @MainThread
    protected FileDownloadMasterTask(@NonNull String url, File localDir) {
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new IllegalThreadStateException("Main thread expected");
        }

        this.url = url;
        this.localDir = localDir;
        createTrace = new Exception();
        // Lets the task framework offer a retry after an error; doRetry then restarts the
        // download.
        userCanRetryAfterError = true;
        setName("FileDownloadMasterTask, url=" + url);
    }

    @MainThread
    @Override
    protected void doStart() {
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new IllegalThreadStateException("Main thread expected");
        }

        // Registration comes before the existing-file shortcut, and doFinish unregisters again, so
        // the registry entry is removed on every finish path.
        MasterTaskRegistry.getInstance().onDownloadTaskStarted(this);

        // An existing final file means no request is made; a leftover .download file does not
        // count as downloaded.
        if (isDownloaded()) {
            done();
            return;
        }

        if (LibConfig.beta) {
            FileDownloadMasterTask pendingTask = pendingTasksByUrl.get(url);
            if (pendingTask != null) {
                Logger.report(
                        "BETA. FileDownloadMasterTask.doStart(), file is already being downloaded",
                        "" +
                                "url=" + url +
                                ", myCreateTrace...\n" + RsUtil.stackTraceToString(createTrace) +
                                ", pendingTask.myCreateTrace...\n" + RsUtil.stackTraceToString(pendingTask.createTrace));
            }
            pendingTasksByUrl.put(url, this);
        }

        startDownload(manual);
    }

    protected boolean isDownloaded () {
        Uri uri = Uri.parse(this.url);
        File localFile = new File(this.localDir, uri.getLastPathSegment());
        return localFile.exists();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // Removes the registry entry so later FileDownloadTask starts create a fresh master task
        // instead of joining this finished one.
        MasterTaskRegistry.getInstance().onDownloadTaskFinished(this);

        if (LibConfig.beta) {
            pendingTasksByUrl.remove(url);
        }

        if (downloadRequest != null) {
            // Detaches the progress listener before cancelling so a cancelled request cannot
            // report progress on a finished task.
            downloadRequest.setDownloadProgressListener(null);

            downloadRequest.cancel(true);
            if (downloadRequest != null) {
                downloadRequest.destroy();
                downloadRequest = null;
            }
        }
    }

    @Override
    protected final void doRetry(boolean manual) {
        if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
            throw new IllegalThreadStateException("Main thread expected");
        }

        // Clears the previous error before restarting so the new attempt does not start out marked
        // as failed.
        myError = null;
        retryDownload(manual);
    }

    protected void retryDownload(boolean manual) {
        if (downloadRequest != null) {
            Logger.error("doRetryDownload(), myDownloadRequest != null");
        }

        startDownload(manual);
    }

    protected void startDownload(boolean manual) {
        // Creates localDir when missing; the result is not checked, so a failure surfaces later as
        // a download or rename error.
        localDir.mkdirs();
        Uri uri = Uri.parse(this.url);
        final File localFile = new File(this.localDir, uri.getLastPathSegment());
        final File downloadingLocalFile = new File(this.localDir, localFile.getName() + ".download");

        // Removes a partial file left by an earlier attempt so the new download starts from an
        // empty file.
        if (downloadingLocalFile.exists()) {
            downloadingLocalFile.delete();
        }

        // Sends an analytics event labelled with the final file name.
        RsSystem.getInstance().getTracker().send(
                new HitBuilders.EventBuilder().
                        setCategory("download").
                        setAction("file").
                        setLabel(localFile.getName()).
                        build());

        // The monitor is notified even when internet access is locked and the task then fails
        // immediately below.
        DownloadsMonitor.getInstance().notifyStart(this.url, constructionStack, myName, manual);

        if (InternetAccessLock.isLocked()) {
            errorFinish(new RsError("internetAccessLocked", "Update error"));
            return;
        }

        // Downloads into the .download file beside the final one, tagged with the URL at medium
        // priority.
        ANRequest.DownloadBuilder builder = AndroidNetworking.download(this.url, downloadingLocalFile.getParent(), downloadingLocalFile.getName()).setTag(this.url).setPriority(Priority.MEDIUM);
        if (manual) {
            // A manual download is marked by a "manual: true" request header.
            builder.addHeaders("manual", "true");
        }
        downloadRequest = builder.build();
        downloadRequest.setDownloadProgressListener(new DownloadProgressListener() {

            @Override
            public void onProgress(long downloaded, long total) {
                // Unknown totals (zero or negative) produce no progress report instead of a
                // division by zero.
                if (total <= 0) {
                    return;
                }

                if (myIsFinished) {
                    return;
                }

                // Rounds to whole percent; e.g. 512 of 2048 bytes gives 25, reported as 25 of 100
                // units.
                int percent = Math.round(downloaded * 100.0F / total);
                progress(percent, 100);
            }
        });
        downloadRequest.startDownload(new DownloadListener() {

            @Override
            public void onDownloadComplete() {
                downloadRequest.setDownloadProgressListener(null);
                Logger.log("onDownloadComplete(), myUri=" + url);
                // A cancelled task leaves the .download file in place and reports neither success
                // nor error.
                if(isCancelled()) return;
                // The rename publishes the file under its final name, so isDownloaded only ever
                // sees complete downloads.
                if (!downloadingLocalFile.renameTo(localFile)) {
                    log("downloadFile: ERROR renaming %s to %s", downloadingLocalFile.getAbsolutePath(), localFile.getAbsolutePath());
                    // clear not to attempt to cancel it
                    downloadRequest = null;
                    errorFinish(new RsError(new RuntimeException("Error saving download file")));
                }
                else {
					// Subclasses can override onDownloadSuccess to act on the finished file before
					// calling done.
					onDownloadSuccess();
                }
            }

            @Override
            public void onError(ANError anError) {
                downloadRequest.setDownloadProgressListener(null);
                // Closes any HTTP response attached to the error.
                if(anError.getResponse() != null) {
                    anError.getResponse().close();
                }
                Logger.log("onDownloadError(), error=" + anError + ", myUri=" + url);
                String errorId = "loadError";
                String errorText = RsLocale.get("Network error");
                // Connection failures get the "noConnection" id so callers can tell them from
                // other load errors; the user-facing text is the same for both.
                if ("connectionError".equals(anError.getErrorDetail())) {
                    errorId = "noConnection";
                    errorText = RsLocale.get("Network error");
                }

                RsError error = new RsError(errorId, anError, errorText);
                // clear not to attempt to cancel it
                downloadRequest = null;
                errorFinish(error);
            }
        });
    }

    protected void onDownloadSuccess () {
        done();
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    protected void log(String message, Object... args) {
        // Writes to the global Logger under the "Task" tag, prefixed with this task's base
        // description, in addition to the task's own log.
        Logger.log("Task", super.toString() + "::" + message, args);
        super.log(message, args);
    }

    @Override
    public String toString() {
        String resource = this.url;
        // For .png and .jpg URLs only the name after the last slash is shown; other URLs appear in
        // full.
        if (resource.endsWith(".png") || resource.endsWith(".jpg")) {
            int pos = resource.lastIndexOf("/");
            resource = resource.substring(pos + 1);
        }
        return super.toString() + ", resource=" + resource;
    }
}
