package yo.app.activity;

import android.app.Fragment;
import android.content.Intent;

/**
 * Base of the fragment MainActivity holds: it keeps the fragment's state flags and receives what
 * the activity hands on.
 */
public abstract class AppFragment extends Fragment {
    protected android.view.View rootView;
    /**
     * The fragment starts out paused and stopped until the lifecycle reports otherwise.
     */
    protected boolean paused = true;
    protected boolean destroyed;
    private boolean stopped = true;

    public abstract MainActivity getMainActivity();

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        // This is set before super.onStop, so code run inside it already sees the fragment
        // stopped.
        stopped = true;
        super.onStop();
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isDisposed() {
        return destroyed;
    }

    public void onNewIntent(Intent intent) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onPostResume() {
    }

    /**
     * @return true when the fragment took the Back press
     */
    public boolean onBackPressed() {
        // By default, Back is left to the activity.
        return false;
    }
}
