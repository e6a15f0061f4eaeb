package yo.lib.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import rs.lib.Dispatcher;

/**
 * Base of the screens that show one fragment: after doCreate, the fragment from doCreateFragment
 * is put into the container view once the host's dispatcher is ready (at once when there is no
 * dispatcher). A recreated activity gets its fragment back from the fragment manager.
 */
public abstract class FragmentHostActivity extends AppCompatActivity {
	private final Dispatcher myDispatcher;
	private final int myContainerId;

	public FragmentHostActivity(Dispatcher dispatcher, int containerId) {
		myDispatcher = dispatcher;
		myContainerId = containerId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doCreate(savedInstanceState);
		if (isFinishing() || savedInstanceState != null) return;
		Runnable createFragment = new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) return;
				Fragment fragment = doCreateFragment(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(myContainerId, fragment).commit();
			}
		};
		if (myDispatcher == null || myDispatcher.isReady()) {
			createFragment.run();
		} else {
			myDispatcher.post(createFragment);
		}
	}

	protected abstract void doCreate(Bundle state);

	/**
	 * @param intentBundle the extras of the intent that started the activity
	 */
	protected abstract Fragment doCreateFragment(Bundle intentBundle);
}
