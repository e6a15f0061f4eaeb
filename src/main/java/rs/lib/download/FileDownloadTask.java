package rs.lib.download;

import android.net.Uri;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.io.File;

import rs.lib.RsSystem;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.RsUtil;

/**
 * Download a file from a remote URL to a local folder.
 * Use android-networking library and reuse already pending task if started the same file download.
 *
 */
public class FileDownloadTask extends Task {

	/**
	 * Remote url of the file
	 */
    protected String url;

	/**
	 * Local folder path
	 */
	protected final File localDir;

	/**
	 * If set to true the download is passed on as manually initiated
	 */
	public boolean manual;
	
	private Uri localUri;
	private FileDownloadMasterTask masterTask;

	@MainThread
	public FileDownloadTask(@NonNull String url, File localDir) {
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new IllegalThreadStateException("Main thread expected");
		}

		this.url = url;
		this.localDir = localDir;
	}

	@Override
	@MainThread
	protected void doStart () {
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new IllegalThreadStateException("Main thread expected");
		}

		Uri uri = Uri.parse(url);
		localUri = Uri.parse("file://" + new File(localDir, uri.getLastPathSegment()).getAbsolutePath());
		masterTask = MasterTaskRegistry.getInstance().findMasterTask(url);
		if (masterTask == null) {
			// Only a newly created master takes this task's manual flag; a joined master keeps its
			// own.
			masterTask = createMasterTask();
			masterTask.manual = manual;
		}
		else {
			// A joined master that already failed fired its error signal before this task
			// subscribed, so its stored error event is forwarded now.
			if (masterTask.getError() != null) {
				TaskEvent errorEvent = masterTask.getErrorEvent();
				if (errorEvent == null) {
					throw new IllegalStateException("errorEvent is null, error=" + myError + ", task=" + masterTask);
				}
				retranslateOnError(errorEvent);
			}
			else if (masterTask.isFinished()) {
				throw new IllegalStateException("myMasterTask is finished, url=" + masterTask.getUrl());
			}
		}

		// Every task sharing a master must target the same directory, since the master writes the
		// file only into its own.
		if (!RsUtil.equal(masterTask.localDir.getAbsolutePath(), localDir.getAbsolutePath())) {
			throw new IllegalStateException("cache paths mismatch, myUri=" + url + ", " +
					"myLocalDir=" + localDir + ", myMasterTask.myLocalDir=" + masterTask.localDir);
		}

		masterTask.onProgressSignal.add(progressListener);
		masterTask.onErrorSignal.add(errorListener);
		masterTask.onFinishSignal.add(finishListener);

		// Starts the master only if it is not already running, so tasks that join an active
		// download do not restart it.
		if (!masterTask.isRunning()) {
			masterTask.start();
		}
	}

	@Override
	protected void doFinish (TaskEvent event) {
		// Unsubscribes so the shared master stops driving this task once it has finished.
		if (masterTask != null) {
			masterTask.onProgressSignal.remove(progressListener);
			masterTask.onErrorSignal.remove(errorListener);
			masterTask.onFinishSignal.remove(finishListener);
			masterTask = null;
		}
	}

	/**
	 * Subclasses can override this to supply a specialised master task.
	 */
	protected FileDownloadMasterTask createMasterTask() {
		return new FileDownloadMasterTask(url, localDir);
	}

	/**
	 * Returns file:// Uri of the local downloaded file
	 */
	public Uri getLocalUri () {
		return this.localUri;
	}

	private EventListener progressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Copies the master's units, which it reports as a percentage out of 100.
			progress(masterTask.getUnits(), masterTask.getTotalUnits());
		}
	};

	private EventListener errorListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			retranslateOnError((TaskEvent) event);
		}
	};

	private EventListener finishListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Cancellation of the master cancels this task too, before error or success is
			// checked.
			if (masterTask.isCancelled()) {
				cancel();
				return;
			}
			RsError error = masterTask.getError();
			if (error != null) {
				errorFinish(error);
			}
			else {
				done();
			}
		}
	};
}
