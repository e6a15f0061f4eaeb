/*
 * Renders whole strings as single glyph bitmaps for one font format, caching them by text. It
 * shares the owner's text paint, canvas and fill paint and uploads through the owner's
 * createRegion, so strings land in the same FontAtlas. Regions are dropped when the owner
 * invalidates and rebuilt on the next getGlyph.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

public class StringGlyphCache {

    private final TextPaint textPaint;
    private final Canvas canvas;
    private final Paint fillPaint;

    // paints and canvas are shared with the owning CharGlyphCache, bounds are own
    private final Rect bounds;
    /**
     * Keyed by the exact string; entries keep their bitmap across region invalidation.
     */
    private final HashMap<String, GlyphInfo> glyphs;

    private CharGlyphCache owner;


    public StringGlyphCache (CharGlyphCache owner) {
        this.glyphs = new HashMap<String, GlyphInfo>();

        this.bounds = new Rect();

        this.owner = owner;
        this.textPaint = owner.getTextPaint();
        this.canvas = owner.getCanvas();
        this.fillPaint = owner.getFillPaint();

    }

    public GlyphInfo getGlyph (String text) {
        GlyphInfo g = this.glyphs.get(text);
        if(g == null) {
            g = createGlyph(text);
            if (g == null) {
                return null;
            }
            this.glyphs.put(text, g);
        }
        if(g.region == null) {
            g.region = this.owner.createRegion(g);
        }

        return g;
    }

    protected void invalidateRegions () {
        for (GlyphInfo g : this.glyphs.values()) {
            g.region = null;
        }
    }

    private GlyphInfo createGlyph (String text) {
        int length = text.length();
        TextPaint paint = this.textPaint;

        paint.getTextBounds(text, 0, length, this.bounds);
        // The advance is the ink bounds width, not the measured text width, so strings are spaced
        // by their visible extent.
        int glyphWidth = this.bounds.width();
        int left = this.bounds.left;
        int top = this.bounds.top;
        int bW = this.bounds.width();
        int bH = this.bounds.height();

        GlyphInfo g = new GlyphInfo();

        g.advance = glyphWidth;
        g.left = left;
        // Same vertical offset as single-character glyphs so both kinds align on one line.
        g.top = -top + this.owner.getAscent();

        // Empty or all-whitespace strings have empty bounds and throw here, since strings have no
        // blank case like single characters.
        if(bW <= 0 || bH <= 0) throw new RuntimeException("bitmapW=" + bW +
                ", bitmapH=" + bH + ", myText=" + text + " bitmap width and hight must be > 0");

        g.bitmap = Bitmap.createBitmap(bW, bH, Bitmap.Config.ARGB_8888);
        Canvas canvas = this.canvas;
        canvas.setBitmap(g.bitmap);
        canvas.drawRect(0, 0, bW, bH, this.fillPaint);

        // Shifts by the bounds' left and top so the ink starts at the bitmap's origin.
        canvas.drawText(text, 0, length, -left, -top, paint);

        return g;
    }
}
