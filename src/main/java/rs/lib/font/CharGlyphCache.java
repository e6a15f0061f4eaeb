/*
 * Renders single characters of one font format into bitmaps and uploads them into a shared
 * FontAtlas texture, caching one GlyphInfo per code point. Bitmaps are kept when the atlas
 * invalidates, while texture regions are dropped and recreated lazily by the next getGlyph. One
 * paint, canvas and set of measure buffers serve every glyph, and when RsLocale.useStringGlyphs is
 * set an owned StringGlyphCache reuses them for whole strings.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import rs.lib.gl.Rectangle;
import rs.lib.gl.TextureRegion;
import rs.lib.locale.RsLocale;

public class CharGlyphCache {
	
	private final TextPaint textPaint;
	private final Canvas canvas;
	private final Paint fillPaint;
	private final FontAtlas atlas;
	private final Rect bounds;
	
	// temporary buffers for single character glyph creation
	private final char[] charBuffer;
	/**
	 * Reused buffers (a code point takes up to two chars), so glyph creation is not reentrant.
	 */
	private final float[] widthBuffer;
	
	/**
	 * Keyed by code point; entries keep their bitmap across region invalidation.
	 */
	private final SparseArray<GlyphInfo> glyphs;
	
	/**
	 * In Android font metrics ascent is negative (above the baseline) and descent positive.
	 */
	private final int ascent;
	private final int descent;

	private StringGlyphCache stringCache;

	protected CharGlyphCache(FontAtlas atlas, FontFormat format) {
		this.fillPaint = new Paint();
		this.textPaint = new TextPaint();
		this.canvas = new Canvas();
		this.atlas = atlas;
		
		this.bounds = new Rect();
		this.charBuffer = new char[2];
		this.widthBuffer = new float[2];

		this.glyphs = new SparseArray<GlyphInfo>();
		
		Typeface typeface = null;
		if(format.typeface != null) typeface = format.typeface;
		else typeface = Typeface.create(format.family, Typeface.NORMAL);
		
		fillPaint.setColor(Color.TRANSPARENT);
		fillPaint.setStyle(Paint.Style.FILL);
		
		textPaint.setTypeface(typeface);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(format.size);
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		this.ascent = metrics.ascent;
		this.descent = metrics.descent;

		if (RsLocale.useStringGlyphs) {
			stringCache = new StringGlyphCache(this);
		}
	}
	
	/**
	 * Returns the glyph for the char code, creating the glyph and its texture region when missing
	 */
	public GlyphInfo getGlyph(int charCode) {
		GlyphInfo g = glyphs.get(charCode);
		if(g == null) {
			g = createGlyph(charCode);
			if(g == null) return null;
			glyphs.put(charCode, g);
		}
		// A cached glyph whose region was invalidated is uploaded to the atlas again.
		if(g.region == null) {
			g.region = createRegion(g);
		}
		
		return g;
	}

	public int getLineHeight () {
		// E.g. ascent -20 and descent 5 give a 25-pixel line.
		return descent - ascent;
	}

	protected void invalidateRegions () {
		for (int i = 0; i < glyphs.size(); i++) {
			GlyphInfo g = glyphs.valueAt(i);
			g.region = null;
		}
		if (stringCache != null) stringCache.invalidateRegions();
	}

	protected TextureRegion createRegion (GlyphInfo g) {
		Bitmap b = g.bitmap;
		// The atlas returns the top-left placement; the region covers the whole bitmap there.
		Pair<Integer, Integer> p = this.atlas.addBitmap(b);
		Rectangle bounds = new Rectangle(p.first, p.second, b.getWidth(), b.getHeight());
		return new TextureRegion(this.atlas.getTexture(), bounds);
	}
	
	private GlyphInfo createGlyph(int charCode) {
		
		// A supplementary code point fills two chars, any other one; n is that count.
		int n = Character.toChars(charCode, this.charBuffer, 0);
		
		TextPaint paint = this.textPaint;
		paint.getTextWidths(this.charBuffer, 0, n, this.widthBuffer);
		// Only the first width entry is used, truncated to int; a zero width becomes 1 so a blank
		// glyph still gets a bitmap.
		int glyphWidth = (int)this.widthBuffer[0];
		if(glyphWidth == 0) glyphWidth = 1;

		paint.getTextBounds(this.charBuffer, 0, n, this.bounds);
		int left = this.bounds.left;
		int top = this.bounds.top;
		int bW = this.bounds.width();
		int bH = this.bounds.height();
		
		GlyphInfo g = new GlyphInfo();

		g.advance = glyphWidth;
		// Whitespace or empty ink bounds give a square transparent bitmap sized to the advance,
		// e.g. a 6-pixel space becomes 6x6, with left and top kept at 0.
		boolean isBlank = Character.isWhitespace(charCode) || bW == 0 || bH == 0;
		if (isBlank) {
			bW = bH = glyphWidth;
		} else {
			g.left = left;
			// bounds.top is negative above the baseline, so this is the offset from the line top
			// to the ink; e.g. top -15 and ascent -20 give -5.
			g.top = -top + this.ascent;
		}

		if(bW <= 0 || bH <= 0) throw new RuntimeException("bitmapW=" + bW + ", bitmapH=" + bH + ", myText=" + String.valueOf(this.charBuffer, 0, n) + " bitmap width and hight must be > 0");

		g.bitmap = Bitmap.createBitmap(bW, bH, Bitmap.Config.ARGB_8888);
		Canvas canvas = this.canvas;
		canvas.setBitmap(g.bitmap);
		// Clears the bitmap with the transparent fill before drawing.
		canvas.drawRect(0, 0, bW, bH, this.fillPaint);

		// Shifts by the bounds' left and top so the ink starts at the bitmap's origin.
		if(!isBlank) canvas.drawText(this.charBuffer, 0, n, -left, -top, paint);
		
		return g;
	}

	public TextPaint getTextPaint() {
		return this.textPaint;
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	public Paint getFillPaint() {
		return this.fillPaint;
	}

	public int getAscent () {
		return this.ascent;
	}

	public StringGlyphCache getStringCache () {
		return this.stringCache;
	}
}
