/*
 * Chooses a clock text size in dip from the widget height given to setHeightPixels. For taller
 * widgets it then checks that size against the width given to setTargetWidthPixels, by measuring a
 * sample time in an unattached TextView. Call the setters and setShowAmPm before fitTextSize,
 * which reads those fields; every call reuses the one TextView.
 */
package yo.widget.clock.text;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;

/**
 * Picks a clock text size for a widget height by a stepped formula, then shrinks it so a sample
 * time fits the target width.
 */
public class ClockTextFitter {
    private final Context context;
    /**
     * Never attached to a window; its WRAP_CONTENT params let measure(0, 0) report the text's
     * natural width.
     */
    private final TextView textView;

    private int heightPixels;

    private int targetWidthPixels;
    private boolean showAmPm;

    public ClockTextFitter(Context context) {
        this.context = context;
        textView = new TextView(this.context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
    }

    /**
     * minSize and delta are dip values, and the result is in dip. Integer division truncates
     * toward zero, so 105 dip still gives proportion 0, while 100 dip gives -1 and a size of
     * minSize - delta.
     */
    public int fitTextSize(int minSize, int delta) {
        int heightDip = LayoutUtils.convertPixelsToDip(context, heightPixels);
        // Heights under 145 dip step every 10 dip from 110; e.g. 130 dip gives proportion 2, size
        // minSize + 2*delta, capped at +3 deltas.
        if (heightDip < 220 - 75) {
            int proportion = (heightDip - 110) / 10;
            int calculatedSize = minSize + delta * proportion;
            return Math.min(calculatedSize, minSize + delta * 3);
        }
        // Taller widgets step every 20 dip from 145; e.g. 205 dip gives proportion 3.
        int proportion = (heightDip - 145) / 20;
        int calculatedSize = minSize + delta * proportion;
        calculatedSize = Math.min(calculatedSize, minSize + delta * 3);
        // With AM/PM the sample reads AM44:44AM, nine characters. The spans at 0-2 and 7-9 shrink
        // both markers to a third of the clock size, so 36 becomes 12.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (showAmPm) {
            sb.append("AM");
        }
        sb.append("44:44");
        if (showAmPm) {
            sb.append("AM");
            int ampmSize = calculatedSize / 3;
            sb.setSpan(new AbsoluteSizeSpan(ampmSize, true), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(ampmSize, true), 7, 9, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(sb);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calculatedSize);
        textView.measure(0, 0);
        int measuredWidthDip = LayoutUtils.convertPixelsToDip(context, textView.getMeasuredWidth()) + LayoutUtils.getDimen(context, R.dimen.base_content_margin);
        int targetDip = LayoutUtils.convertPixelsToDip(context, targetWidthPixels);
        // The size only ever shrinks: a strictly wider target keeps it as it is. For a 200 dip
        // target against a measured 250 dip, a size of 40 scales by 0.8 to 32.
        if (targetDip > measuredWidthDip) {
            return calculatedSize;
        }
        float scalingFactor =  targetDip / (float) measuredWidthDip;
        return Math.round(calculatedSize * scalingFactor);
    }

    public void setHeightPixels(int heightPixels) {
        this.heightPixels = heightPixels;
    }

    public void setTargetWidthPixels(int targetWidthPixels) {
        this.targetWidthPixels = targetWidthPixels;
    }

    public void setShowAmPm(boolean showAmPm) {
        this.showAmPm = showAmPm;
    }
}
