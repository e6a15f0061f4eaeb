package yo.lib.skyeraser.ui.coachmark;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Draws attention to a view: a ring over it that goes on a tap.
 */
public class CoachMark {
	private final View target;

	public CoachMark(View target) {
		this.target = target;
	}

	/**
	 * Does nothing while the view is not on screen.
	 */
	public void show() {
		// A view with no window token is not attached, and a popup anchored to it could not be
		// shown.
		if (target.getWindowToken() == null || target.getVisibility() != View.VISIBLE || target.getWidth() == 0) return;
		GradientDrawable ring = new GradientDrawable();
		ring.setShape(GradientDrawable.OVAL);
		ring.setColor(0x33ffcc00);
		// The stroke is 3 dp, rounded to pixels, e.g. 9 px at density 3.
		ring.setStroke(Math.round(target.getResources().getDisplayMetrics().density * 3), 0xffffcc00);
		View mark = new View(target.getContext());
		mark.setBackground(ring);
		final PopupWindow popup = new PopupWindow(mark, target.getWidth(), target.getHeight());
		// The popup is touchable so the ring itself takes the tap that dismisses it.
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		mark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// A y offset of minus the height lays the popup over the view, not below it.
		popup.showAsDropDown(target, 0, -target.getHeight());
	}
}
