package yo.host.model;

import rs.lib.event.Signal;

/**
 * What the user may use: everything in the UNLIMITED edition, or once the purchase of the full
 * version is paid. Billing can't be reached here: the billing answer is "unpaid" unless a test
 * sets it with setPaid(). onChange tells of a change of that answer once observeChanges() was
 * called.
 */
public class PurchaseState {
	/**
	 * Forecast days shown while limited.
	 */
	private static final int LIMITED_DAYS_COUNT = 3;
	public final Signal onChange = new Signal();
	private boolean myIsPaid;
	private boolean myIsObserving;

	/**
	 * From now on a change of the billing answer is dispatched on onChange.
	 */
	public void observeChanges() {
		myIsObserving = true;
	}

	/**
	 * The billing answer; for tests only, the app never calls it.
	 */
	public void setPaid(boolean value) {
		// The same answer again dispatches nothing.
		if (myIsPaid == value) return;
		myIsPaid = value;
		// Before observeChanges(), a change is stored but not told.
		if (myIsObserving) onChange.dispatch(null);
	}

	public boolean isUnlimited() {
		// The UNLIMITED edition is unlimited whether or not a payment is known.
		return HostModel.edition == HostModel.Edition.UNLIMITED || myIsPaid;
	}

	public boolean isLimited() {
		return !isUnlimited();
	}

	/**
	 * The free version's limits apply.
	 */
	public boolean isFree() {
		// This gives the same answer as isLimited(), and isUnlocked() the same as isUnlimited().
		return !isUnlimited();
	}

	/**
	 * The full version's features are unlocked.
	 */
	public boolean isUnlocked() {
		return isUnlimited();
	}

	/**
	 * The forecast days that may be shown; -1: no limit.
	 */
	public int getLimitedDaysCount() {
		// Limited gives 3 days; unlimited gives -1.
		return isLimited() ? LIMITED_DAYS_COUNT : -1;
	}
}
