/*
 * Reports the natural pixel width of any text drawn at the pixel size in textSize, using one
 * reused, unattached TextView.
 */
package yo.widget.clock.text;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextViewMeasurer {
    public int textSize;

    private final TextView textView;

    public TextViewMeasurer(Context context) {
        textView = new TextView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
    }

    /**
     * textSize is read on each call, so it can change between measurements.
     */
    public int measureWidth(CharSequence text) {
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.measure(0, 0);
        return textView.getMeasuredWidth();
    }
}
