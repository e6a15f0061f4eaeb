package rs.lib.task;

/**
 * A task whose doRun() makes a result on a worker thread; doFinish() and getResult() are on the
 * thread that started it.
 */
public abstract class ThreadTask<T> extends WorkerTask {
	/**
	 * Volatile: written on the worker thread, read on the thread that started the task.
	 */
	private volatile T myResult;

	protected void setResult(T result) {
		myResult = result;
	}

	public T getResult() {
		return myResult;
	}
}
