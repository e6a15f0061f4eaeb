/*
 * Screen that hosts one LandscapeOrganizerFragment in the fragment placeholder, sets up a toolbar
 * with back navigation, and shows or hides a progress view. FragmentHostActivity is given the host
 * dispatcher and the placeholder id. doCreate and doCreateFragment override its creation hooks.
 * getFragment, getLandscapeFragment and getControllers all find the fragment by that id, and
 * activity results are handed to it when it is present.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.widget.NestedScrollView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import rs.lib.UiConfig;

import yo.app.R;
import yo.host.Host;
import yo.lib.activity.FragmentHostActivity;

public class LandscapeOrganizerActivity extends FragmentHostActivity {
	private String lastResultKey = "extra_last_result";
	private View progressView;

	@Override
	@Nullable
	public Fragment getFragment() {
		return getLandscapeFragment();
	}

	public LandscapeOrganizerActivity() {
		// The dispatcher comes from the Host singleton, so Host must exist before this activity is
		// constructed.
		super(Host.getInstance().dispatcher, R.id.fragment_placeholder);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setContentView(R.layout.landscape_organizer_layout);
		// showProgress and hideProgress use this reference, so they fail if called before doCreate
		// has run.
		this.progressView = findViewById(R.id.progress_view);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the navigation icon behaves exactly like the back button.
				onBackPressed();
			}
		});
		
		if (UiConfig.homeAsUpEnabled) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected Fragment doCreateFragment(Bundle savedInstanceState) {
		return new LandscapeOrganizerFragment();
	}
	
	public void scrollTo(View view) {
		NestedScrollView scroll = (NestedScrollView)findViewById(R.id.content_scroll_view);
		// Scrolls vertically to the view's bottom edge, which getBottom gives relative to the
		// view's parent, not to the scroll content.
		scroll.scrollTo(0, Math.round(view.getBottom()));
	}

    @SuppressLint("NewApi")
	@Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below HONEYCOMB, returning null lets the layout inflater create the view itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.onCreateView(parent, name, context, attrs);
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// isReady comes from the parent class; results that arrive before then are dropped.
		if (!this.isReady()) return;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
		if (fragment != null) {
			// The cast assumes the placeholder holds a LandscapeOrganizerFragment and no other
			// fragment type.
			LandscapeOrganizerFragment organizer = (LandscapeOrganizerFragment)fragment;
			organizer.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// Reached only when no fragment is in the placeholder.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void hideProgress() {
		this.progressView.setVisibility(View.GONE);
	}

	public void showProgress() {
		this.progressView.setVisibility(View.VISIBLE);
		
	}

	@Nullable
	public LandscapeOrganizerFragment getLandscapeFragment() {
		// Null until the fragment has been added to the placeholder.
		return (LandscapeOrganizerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
	}

	/**
	 * The card controllers of the screen, which its fragment holds.
	 */
	public LandscapeOrganizerFragment getControllers() {
		return getLandscapeFragment();
	}
}
