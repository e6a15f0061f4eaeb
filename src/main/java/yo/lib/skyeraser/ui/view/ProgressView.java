package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress wheel with a line of text under it, over a dimmed background that takes the
 * touches.
 */
public class ProgressView extends LinearLayout {
	private final TextView textView;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Alpha 0x99 of 0xff is about 60% black.
		setBackgroundColor(0x99000000);
		// Clickable so touches stop here and don't reach the views under it.
		setClickable(true);
		addView(new ProgressBar(context));
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		addView(textView);
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
