package yo.widget;

import android.app.PendingIntent;

/**
 * Makes a PendingIntent when a view needs one.
 */
public interface PendingIntentProvider {
	/**
	 * Makes the PendingIntent at the moment a view asks for it.
	 */
	PendingIntent create();
}
