/*
 * Holds an activity, a tag and a callback set through setters; onUpdate and the Callback interface
 * are empty, and state starts at zero.
 */
package yo.host.ui.landscape;

import android.app.Activity;

public class ActivityDelegate {
	private Activity activity;
	private String tag;
	private Callback listener;
	public int state = 0;

	public ActivityDelegate(Activity activity) {
		this.activity = activity;
	}
	
	public void setListener(Callback listener) {
		this.listener = listener;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void onUpdate() {

	}
	
	public interface Callback {
	}
}
