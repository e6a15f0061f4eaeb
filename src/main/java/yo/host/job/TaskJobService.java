package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import yo.host.Host;

/**
 * A scheduled job that runs one task once the host is loaded; the job ends once the task and the
 * host's work (the saves) are finished, and is retried after an error.
 */
public abstract class TaskJobService<T extends Task> extends JobService {
	private T myTask;

	protected abstract T createTask(JobParameters params);

	/**
	 * Called when the task has finished, before the host's work is waited for.
	 */
	protected void onTaskFinish(JobParameters params, T task) {
	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		// The task is made only after the host is loaded, since createTask reads the host's model.
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				myTask = createTask(params);
				myTask.onFinishSignal.add(new EventListener() {
					@Override
					public void onEvent(Event e) {
						// Only an error asks for a retry; a cancel without an error does not.
						final boolean retry = myTask.getError() != null;
						onTaskFinish(params, myTask);
						// The job ends only after the host's work, the saves, is finished.
						Host.getInstance().runWhenWorkFinished(new Runnable() {
							@Override
							public void run() {
								jobFinished(params, retry);
							}
						});
					}
				});
				myTask.start();
			}
		});
		// True keeps the job running after this returns, until jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// A stop before the load has finished finds no task. True asks for the job to be
		// rescheduled.
		if (myTask != null && !myTask.isFinished()) myTask.cancel();
		return true;
	}
}
