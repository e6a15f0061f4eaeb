package yo.test;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy graphics (the only kind on Linux arm64) give text no ink bounds and no
 * char widths; this gives each char a box half the text size wide and the size high. A test
 * using it needs a sandbox of its own (e.g. through instrumentedPackages), as Robolectric keeps
 * the shadow of Paint that an earlier test in its sandbox used.
 */
@Implements(Paint.class)
public class ShadowTextPaint extends ShadowPaint {
    @RealObject
    private Paint paint;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        // The size is cut to an int before the width is worked out: size 40.5 and 5 chars give (0,
        // -40, 100, 0), the top at minus the size above the baseline.
        bounds.set(0, -(int) paint.getTextSize(), (end - start) * (int) paint.getTextSize() / 2, 0);
    }

    @Implementation
    protected void getTextBounds(char[] text, int index, int count, Rect bounds) {
        // The String holds the whole array, so the range runs from index to index + count.
        getTextBounds(new String(text), index, index + count, bounds);
    }

    @Implementation
    protected int getTextWidths(char[] text, int index, int count, float[] widths) {
        // Returns the number of widths written, one per char.
        for (int i = 0; i < count; i++) widths[i] = paint.getTextSize() / 2;
        return count;
    }
}
