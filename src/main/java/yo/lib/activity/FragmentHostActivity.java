package yo.lib.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import rs.lib.Dispatcher;

/**
 * Base of the screens that need the host loaded: doCreate runs, and then the fragment from
 * doCreateFragment (if any) is put into the container view, once the host's dispatcher is ready
 * (at once when it is ready or there is no dispatcher). A recreated activity gets its fragment
 * back from the fragment manager.
 */
public abstract class FragmentHostActivity extends AppCompatActivity {
	private final Dispatcher myDispatcher;
	private final int myContainerId;
	private final AsyncResources myAsyncResources = new AsyncResources();

	public FragmentHostActivity(Dispatcher dispatcher, int containerId) {
		myDispatcher = dispatcher;
		myContainerId = containerId;
	}

	/**
	 * A screen that shows no fragment of its own.
	 */
	public FragmentHostActivity(Dispatcher dispatcher) {
		this(dispatcher, 0);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Runnable create = new Runnable() {
			@Override
			public void run() {
				// A posted create may run after the activity is already destroyed.
				if (isDestroyed()) return;
				doCreate(savedInstanceState);
				// A screen that finishes in doCreate gets no fragment. A recreated one has its
				// fragment restored by the fragment manager, and adding another would show it
				// twice.
				if (isFinishing() || savedInstanceState != null) return;
				Fragment fragment = doCreateFragment(getIntent().getExtras());
				if (fragment == null) return;
				// Screens made with the one-argument constructor have container 0 and must return
				// no fragment.
				getSupportFragmentManager().beginTransaction().add(myContainerId, fragment).commit();
			}
		};
		// With no dispatcher isReady() is true, so the create never needs to be posted.
		if (isReady()) {
			create.run();
		} else {
			myDispatcher.post(create);
		}
	}

	@Override
	protected void onDestroy() {
		doDestroy();
		super.onDestroy();
	}

	protected abstract void doCreate(Bundle state);

	/**
	 * @param intentBundle the extras of the intent that started the activity
	 * @return the fragment to show, null for a screen without one
	 */
	protected Fragment doCreateFragment(Bundle intentBundle) {
		return null;
	}

	protected void doDestroy() {
	}

	/**
	 * The host is loaded (or the screen does not wait for it).
	 */
	public boolean isReady() {
		return myDispatcher == null || myDispatcher.isReady();
	}

	public Fragment getFragment() {
		// 0 means the screen has no fragment of its own.
		return myContainerId == 0 ? null : getSupportFragmentManager().findFragmentById(myContainerId);
	}

	public AsyncResources getAsyncResources() {
		return myAsyncResources;
	}

	/**
	 * The resources the screen loads with the host.
	 */
	public class AsyncResources {
		public boolean isLoaded() {
			return isReady();
		}
	}
}
