package yo.app.activity;

import android.view.View;

import yo.app.R;

/**
 * The screen's way to the other screens: the menu button, shown once the app is ready.
 */
public class NavigationController {
    private MainFragment fragment;

    public NavigationController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        // This only shows the button; HomeMenuController handles its clicks.
        fragment.rootView.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
    }

    public void dispose() {
        fragment = null;
    }
}
