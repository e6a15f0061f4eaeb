/*
 * A vertical LinearLayout holding two TextViews, a 16sp title over a 14sp summary, built in code
 * and not inflated. The whole row is clickable and focusable, so callers set the click listener on
 * the view itself and the text through setTitle and setSummary.
 */
package yo.host.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title over a summary, tapped as a whole.
 */
public class PropertyView extends LinearLayout {
	private final TextView title;
	private final TextView summary;

	public PropertyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setClickable(true);
		setFocusable(true);
		// The 16dp padding is converted to pixels; for example, at density 3.0 it is 48px at the
		// sides and 24px at the top and bottom.
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		setPadding(padding, padding / 2, padding, padding / 2);
		TypedValue background = new TypedValue();
		// Uses the theme's touch highlight if the attribute resolves; otherwise the row gets no
		// background.
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
			setBackgroundResource(background.resourceId);
		}
		title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(title);
		summary = new TextView(context);
		summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		addView(summary);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setSummary(String text) {
		summary.setText(text);
	}

	public TextView getSummary() {
		return summary;
	}

	/**
	 * Sets the top and bottom padding and keeps the current left and right padding.
	 */
	public void setTopBottomPadding(int padding) {
		setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
	}
}
