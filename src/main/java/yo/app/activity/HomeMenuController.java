/*
 * The constructor wires the menu button at once, so rootView must already be inflated. Each press
 * builds a fresh PopupMenu from R.menu.home_menu, and select maps the chosen item id to one
 * MainFragment method. dispose unhooks the button and drops the fragment.
 */
package yo.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import yo.app.R;

/**
 * The home menu: the menu button opens it, and each item opens its screen. A notification sent
 * with a "url" opens that page.
 */
public class HomeMenuController {
    private MainFragment fragment;
    private final View button;

    public HomeMenuController(MainFragment fragment) {
        this.fragment = fragment;
        // If rootView has no menu_button, this is null and the next line throws a
        // NullPointerException.
        button = fragment.rootView.findViewById(R.id.menu_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    private void open() {
        // The popup is anchored to the button, so it opens beside it.
        PopupMenu popup = new PopupMenu(fragment.getActivity(), button);
        popup.inflate(R.menu.home_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The boolean tells PopupMenu whether the click was handled.
                return select(item.getItemId());
            }
        });
        popup.show();
    }

    private boolean select(int id) {
        // Each known id calls one fragment method and returns true; an unknown id returns false.
        // Share opens the landscape menu, and Landscapes opens the organizer with null as its
        // argument.
        if (id == R.id.menu_settings) {
            fragment.openOptions();
        } else if (id == R.id.menu_weather_settings) {
            fragment.openWeatherSettings();
        } else if (id == R.id.menu_landscapes) {
            fragment.openLandscapeOrganizer(null);
        } else if (id == R.id.menu_radar) {
            fragment.openRadar();
        } else if (id == R.id.menu_share) {
            fragment.showLandscapeMenu();
        } else if (id == R.id.menu_wallpaper) {
            fragment.openWallpaperPicker();
        } else if (id == R.id.menu_store) {
            fragment.openStorePage();
        } else if (id == R.id.menu_report) {
            fragment.sendDetailedReport();
        } else {
            return false;
        }
        return true;
    }

    public void handleNotificationIntent(Intent intent) {
        // Without a "url" extra the intent is ignored; the url is parsed as it stands and handed
        // to the system as a VIEW intent.
        String url = intent.getStringExtra("url");
        if (url == null) return;
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.startActivity(view);
    }

    public void dispose() {
        // The listener is removed so the button no longer calls open().
        button.setOnClickListener(null);
        fragment = null;
    }
}
