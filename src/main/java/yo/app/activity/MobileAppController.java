package yo.app.activity;

import android.widget.RelativeLayout;

import java.util.ArrayList;

import yo.app.AppController;
import yo.app.PermissionCallback;
import yo.app.PermissionResultListener;
import yo.host.Host;

/**
 * The app controller of the phone screen, made by MainFragment: the stage goes into the
 * fragment's layout, and permissions are asked through the fragment.
 */
public class MobileAppController extends AppController {
    public static final String APP_ID = "mobile";
    private final MainFragment mainFragment;
    private final ArrayList<PermissionResultListener> permissionListeners = new ArrayList<>();

    public MobileAppController(MainFragment fragment) {
        super(fragment.getActivity(), APP_ID);
        this.mainFragment = fragment;
        // Both fields hold the same fragment: mainFragment as MainFragment, and fragment as
        // inherited from AppController.
        this.fragment = fragment;
    }

    public void create() {
        onCreate();
    }

    /**
     * Starts the preload; the stage view goes into the container.
     */
    public void attach(RelativeLayout container) {
        startPreload(container);
    }

    /**
     * MainActivity paused or resumed: the host learns whether the app is in sight.
     */
    public void onLifecycleEvent() {
        // This is called for both pause and resume, so the activity's flag decides.
        if (mainFragment.getMainActivity().isPaused()) {
            Host.getInstance().onActivityPaused();
        } else {
            Host.getInstance().onActivityResumed();
        }
    }

    /**
     * Asks for the location permission; the listener hears the answer unless removed before.
     */
    @Override
    public void addPermissionResultListener(final PermissionResultListener listener) {
        // The listener is added before the request, so an answer that comes at once still finds
        // it.
        permissionListeners.add(listener);
        mainFragment.requestLocationPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                // remove() returns true only while the listener is still registered, so a removed
                // listener hears nothing and no listener hears twice.
                if (permissionListeners.remove(listener)) listener.onResult(granted);
            }
        });
    }

    @Override
    public void removePermissionResultListener(PermissionResultListener listener) {
        // The request stays open; only this listener's answer is dropped.
        permissionListeners.remove(listener);
    }
}
