/*
 * Holds MainFragment in android.R.id.content. Each forwarding callback looks the fragment up again
 * by that container id and skips the call when it is absent. The paused flag starts true and
 * changes before the signals dispatch, so a listener reading isPaused() sees the new state.
 */
package yo.app.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.event.Signal;

/**
 * The launcher activity: holds MainFragment and hands it what only an activity receives (new
 * intents, window focus, post-resume, Back). pauseSignal and resumeSignal tell of its pause and
 * resume, lifecycleSignal of both.
 */
public class MainActivity extends AppCompatActivity {
    public final Signal lifecycleSignal = new Signal();
    public final Signal pauseSignal = new Signal();
    public final Signal resumeSignal = new Signal();
    private boolean paused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager manager = getFragmentManager();
        // A recreated activity already has the fragment the framework restored, so a second one is
        // added only when the container is empty.
        if (manager.findFragmentById(android.R.id.content) == null) {
            manager.beginTransaction().add(android.R.id.content, new MainFragment()).commit();
        }
    }

    private AppFragment getFragment() {
        // The cast requires the fragment in the container to be an AppFragment.
        return (AppFragment) getFragmentManager().findFragmentById(android.R.id.content);
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobileAppController.onLifecycleEvent reads isPaused() to choose between telling the host
        // of a pause or a resume, so the flag must change before lifecycleSignal fires.
        paused = false;
        resumeSignal.dispatch(null);
        lifecycleSignal.dispatch(null);
    }

    @Override
    protected void onPause() {
        // The signals fire before super.onPause(), while the activity is still in its resumed
        // state.
        paused = true;
        pauseSignal.dispatch(null);
        lifecycleSignal.dispatch(null);
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppFragment fragment = getFragment();
        if (fragment != null) fragment.onPostResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppFragment fragment = getFragment();
        if (fragment != null) fragment.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppFragment fragment = getFragment();
        if (fragment != null) fragment.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        AppFragment fragment = getFragment();
        // When the fragment returns true it took the press; otherwise the default Back handling
        // runs.
        if (fragment != null && fragment.onBackPressed()) return;
        super.onBackPressed();
    }

    /**
     * An alarm rings: the screen is shown over the lock screen and turned on.
     */
    public void onAlarmTriggered() {
        // These flags are only added here, so they stay set on this window until something clears
        // them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
