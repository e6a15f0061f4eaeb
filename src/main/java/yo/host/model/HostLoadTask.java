package yo.host.model;

import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import yo.host.Host;
import yo.host.model.options.Options;

/**
 * Loads the options and, from them, the host model, off the main thread. The model is handed to
 * the host before it is filled, so the model's change events that reach the main thread find it.
 * The finish callback (the host's setup after the load) runs before the listeners of
 * onFinishSignal, which wait for a set-up host.
 */
public class HostLoadTask extends WorkerTask {

	public HostLoadTask() {
		setName("HostLoadTask");
	}

	public boolean isStarted() {
		// True once the run has begun, and still true after it has ended.
		return isRunning() || isFinished();
	}

	@Override
	protected void doRun() {
		Options.getInstance().load();
		HostModel model = new HostModel();
		// The model is set before initialize(), as the class comment requires.
		Host.getInstance().setModel(model);
		model.getStartTask().initialize();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		FinishCallback callback = onFinishCallback;
		// The callback is cleared before it is called, so it runs at most once.
		onFinishCallback = null;
		if (callback != null) callback.onFinish(e);
	}
}
