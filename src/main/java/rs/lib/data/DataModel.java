package rs.lib.data;

import rs.lib.RsSystem;

/**
 * Holds data whose changes are gathered: invalidate() marks it, and doValidate() runs once on the
 * main thread after the changes of the current turn.
 */
public class DataModel<T> {
	private final T myData;
	private boolean myIsInvalid;

	public DataModel(T data) {
		myData = data;
	}

	public T getData() {
		return myData;
	}

	public void invalidate() {
		synchronized (this) {
			// A second call before the posted run does not post again.
			if (myIsInvalid) return;
			myIsInvalid = true;
		}
		RsSystem.getInstance().mainThread.post(new Runnable() {
			@Override
			public void run() {
				synchronized (DataModel.this) {
					// Cleared before doValidate(), so an invalidate() made inside it schedules
					// another run.
					myIsInvalid = false;
				}
				doValidate();
			}
		});
	}

	protected void doValidate() {
	}
}
