package yo.host.model.options;

import android.content.Context;

import androidx.annotation.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.data.DataModel;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import rs.lib.util.StreamUtil;
import yo.host.Host;
import yo.host.model.HostModel;

/**
 * The app's options: one JSON tree, kept in the file options.json of the app's files. load()
 * reads it (HostLoadTask, off the main thread); invalidate() saves it after the changes of the
 * current turn, one save task at a time (onStart tells of each save task); apply() tells onChange
 * that option values changed, then saves. The prefs classes of this package read and write their
 * nodes of the tree.
 */
public class Options extends DataModel<JSONObject> {
	private static final String FILE_NAME = "options.json";
	private static Options instance;

	public final Signal onChange = new Signal();
	public final Signal onStart = new Signal();
	/**
	 * Written by load() on a worker thread and read from other threads, so the write must be
	 * visible to them.
	 */
	private volatile boolean myIsLoaded;
	private Task myRunningSaveTask;
	private boolean myIsSavePending;

	/**
	 * A save asked for while a task was running starts here, and it takes the tree as it is now,
	 * so the last change still gets written.
	 */
	private final EventListener onSaveTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myRunningSaveTask.onFinishSignal.remove(this);
			myRunningSaveTask = null;
			if (myIsSavePending) {
				myIsSavePending = false;
				save();
			}
		}
	};

	private Options() {
		super(new JSONObject());
	}

	public static synchronized Options getInstance() {
		if (instance == null) instance = new Options();
		return instance;
	}

	/**
	 * The options, once load() has read them.
	 */
	public static Options getLoaded() {
		Options options = getInstance();
		if (!options.myIsLoaded) throw new IllegalStateException("Options are not loaded");
		return options;
	}

	/**
	 * The loaded options, for a caller on the main thread.
	 */
	public static Options getOnMainThread() {
		// Thrown rather than returning, so a call from the wrong thread shows up at once.
		if (Thread.currentThread() != RsSystem.getInstance().mainThread.getThread()) {
			throw new IllegalStateException("Options.getOnMainThread() called off the main thread");
		}
		return getLoaded();
	}

	private static File getFile() {
		Context context = RsSystem.getInstance().getContext();
		return new File(context.getFilesDir(), FILE_NAME);
	}

	/**
	 * Reads the options file into the tree; a missing or broken file leaves the tree empty.
	 */
	@WorkerThread
	public void load() {
		File file = getFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				JSONObject json = new JSONObject(StreamUtil.readString(in));
				JSONObject data = getData();
				// Locked because the prefs classes read and write the tree under the same lock,
				// possibly while load() runs.
				synchronized (data) {
					// Keys from the file are put over the tree, so a value written before load()
					// is kept only if the file lacks that key.
					for (Iterator<String> it = json.keys(); it.hasNext(); ) {
						String key = it.next();
						data.put(key, json.get(key));
					}
				}
			} catch (IOException | JSONException e) {
				Logger.error("Options.load(), file can't be read, " + e);
			}
		}
		// Set even when reading failed, so the app runs on defaults. Saving only starts from here
		// on, so an empty tree never replaces a file that was not read yet.
		myIsLoaded = true;
	}

	/**
	 * Tells the listeners that option values changed, and saves the options.
	 */
	public void apply() {
		// Listeners run first and see the new values before the save is asked for.
		onChange.dispatch(null);
		invalidate();
	}

	public JSONObject toJson() {
		return getData();
	}

	@Override
	protected void doValidate() {
		save();
	}

	private void save() {
		// Before load(), saving the still empty tree would wipe the file.
		if (!myIsLoaded) return;
		// Only one save task runs at a time; any number of requests during it become one pending
		// save.
		if (myRunningSaveTask != null) {
			myIsSavePending = true;
			return;
		}
		Host host = Host.getInstance();
		HostModel model = host == null ? null : host.getModel();
		if (model != null) model.getStartTask().saveOptions();
		String text;
		JSONObject data = getData();
		// The text is taken under the lock, so the worker thread writes one consistent state of
		// the tree.
		synchronized (data) {
			text = data.toString();
		}
		myRunningSaveTask = new SaveTask(text);
		myRunningSaveTask.setName("Options.save");
		myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
		myRunningSaveTask.start();
	}

	/**
	 * Writes the text of the options on a worker thread: to a new file first, which then takes
	 * the place of the old one.
	 */
	private class SaveTask extends WorkerTask {
		private final String myText;

		SaveTask(String text) {
			myText = text;
		}

		@Override
		protected void doStart() {
			TaskEvent e = new TaskEvent("start");
			e.setTarget(this);
			// Tells onStart as the task starts, before the worker writes anything.
			onStart.dispatch(e);
			super.doStart();
		}

		@Override
		protected void doRun() {
			File file = getFile();
			// Writing to a separate file first keeps options.json whole when the write fails
			// partway.
			File temp = new File(file.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(myText.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new RuntimeException("Options can't be saved", e);
			}
			// The old file is replaced only after the new text was fully written.
			if (!temp.renameTo(file)) throw new RuntimeException("Options file can't be replaced");
		}
	}
}
