package rs.lib.task;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadUtil;

/**
 * A piece of work that runs start -> progress -> finish (done, error or cancel) and tells its
 * signals and its finish callback. An error of a task that userCanRetryAfterError leaves it
 * unfinished until retry() or cancel().
 */
public abstract class Task {

	public interface FinishCallback {
		void onFinish(TaskEvent e);
	}

	public final Signal onStartSignal = new Signal();
	public final Signal onProgressSignal = new Signal();
	public final Signal onErrorSignal = new Signal();
	public final Signal onFinishSignal = new Signal();
	public FinishCallback onFinishCallback;

	public boolean userCanRetryAfterError;
	/**
	 * Keeps the stack of the place where the task was made, for logs.
	 */
	public Exception constructionStack = new Exception();
	protected String myName;
	protected String myLabel;
	protected RsError myError;
	protected boolean myIsFinished;
	protected boolean myIsCancelled;
	protected boolean myIsRunning;
	/**
	 * The controller of the thread that made the task, where a thread switch hands work back.
	 */
	protected ThreadController myThreadController = ThreadUtil.getCurrentController();
	private Thread myThread;
	private boolean myIsInitialised;
	private TaskEvent myErrorEvent;
	private int myUnits;
	private int myTotalUnits;
	private static int ourUinCounter;
	private final int myUin = ++ourUinCounter;
	private long myStartMs;

	public void start() {
		// A task runs once. Starting it again, running or finished, throws.
		if (myIsRunning || myIsFinished) {
			throw new IllegalStateException("Task already started, " + this);
		}
		// init() runs doInit only once, so a task CompositeTask.add() already initialised is not
		// initialised again.
		init();
		myIsRunning = true;
		myStartMs = System.currentTimeMillis();
		// An unneeded task finishes successfully without dispatching onStartSignal.
		if (!doNeed()) {
			done();
			return;
		}
		onStartSignal.dispatch(new TaskEvent(this));
		doStart();
	}

	void init() {
		if (myIsInitialised) return;
		myIsInitialised = true;
		doInit();
	}

	public void done() {
		if (myIsFinished) return;
		// Clears any error kept by a retriable failure, so isSuccess() holds.
		myError = null;
		finish();
	}

	public void errorFinish(RsError error) {
		if (myIsFinished) return;
		myError = error;
		myErrorEvent = new TaskEvent(this);
		// Listeners run before the task finishes. One of them may already have cancelled or
		// finished it, hence the second check.
		onErrorSignal.dispatch(myErrorEvent);
		// A retriable task stays running and unfinished, holding its error until retry() or
		// cancel().
		if (!userCanRetryAfterError && !myIsFinished) finish();
	}

	/**
	 * Passes on the error of another task, whose event keeps that task as its target, so a
	 * retry goes to the task that failed.
	 */
	protected void retranslateOnError(TaskEvent e) {
		// Does not finish this task. The event keeps the failed task as its target.
		myError = e.getTask().getError();
		myErrorEvent = e;
		onErrorSignal.dispatch(e);
	}

	public void cancel() {
		if (myIsFinished) return;
		myIsCancelled = true;
		finish();
	}

	public void retry(boolean manual, boolean resetError) {
		// Retry applies only to an unfinished task that holds an error.
		if (myIsFinished || myError == null) return;
		if (resetError) {
			myError = null;
			myErrorEvent = null;
		}
		// With resetError false the error stays visible during doRetry.
		doRetry(manual);
	}

	public void progress(int units, int totalUnits) {
		myUnits = units;
		myTotalUnits = totalUnits;
		onProgressSignal.dispatch(new TaskEvent(this));
	}

	/**
	 * The flags are set first, so doFinish and the listeners see a finished task. doFinish runs
	 * before the signal, so subclasses detach first. The callback comes last.
	 */
	private void finish() {
		myIsRunning = false;
		myIsFinished = true;
		TaskEvent e = new TaskEvent(this);
		doFinish(e);
		onFinishSignal.dispatch(e);
		if (onFinishCallback != null) onFinishCallback.onFinish(e);
	}

	/**
	 * Drops every listener but leaves the task's state as it is.
	 */
	public void dispose() {
		onStartSignal.removeAll();
		onProgressSignal.removeAll();
		onErrorSignal.removeAll();
		onFinishSignal.removeAll();
		onFinishCallback = null;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isFinished() {
		return myIsFinished;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public boolean isSuccess() {
		// A cancelled task or one with an error is never a success.
		return myIsFinished && !myIsCancelled && myError == null;
	}

	public RsError getError() {
		return myError;
	}

	public TaskEvent getErrorEvent() {
		return myErrorEvent;
	}

	public int getUnits() {
		return myUnits;
	}

	public int getTotalUnits() {
		return myTotalUnits;
	}

	/**
	 * Unique number of the task, for logs.
	 */
	public int getUin() {
		return myUin;
	}

	public long getStartMs() {
		return myStartMs;
	}

	public void setName(String name) {
		myName = name;
	}

	public String getName() {
		return myName;
	}

	public void setLabel(String label) {
		myLabel = label;
	}

	public String getLabel() {
		return myLabel;
	}

	public void setThread(Thread thread) {
		myThread = thread;
	}

	protected void log(String message, Object... args) {
		if (LibConfig.verboseLogging) Logger.log("Task", message, args);
	}

	protected void doInit() {
	}

	/**
	 * False finishes the task at its start, successfully, without doStart().
	 */
	protected boolean doNeed() {
		return true;
	}

	protected void doStart() {
	}

	protected void doFinish(TaskEvent e) {
	}

	protected void doRetry(boolean manual) {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + myName + "]";
	}
}
