/*
 * Declares a static setup hook that takes an Android Context; its body performs no work.
 */
package yo.app.adapter;

import android.content.Context;

public class ContextHelper {

	public static void setup(Context context) {
	}

}
