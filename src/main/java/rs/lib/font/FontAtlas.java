/*
 * Packs glyph bitmaps row by row into the "reserved" rectangle of a shared texture atlas and
 * returns where each one went. When the texture reloads, or the reserved area is full, packing
 * restarts at the reserved corner, every CharGlyphCache drops its texture regions and reloadSignal
 * tells listeners to fetch glyphs again. initialize must run before addBitmap, and a
 * CharGlyphCache is created on demand for each FontFormat.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;

import rs.lib.Logger;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.Rectangle;
import rs.lib.gl.Texture;
import rs.lib.gl.TextureManager;

public class FontAtlas {
	
	private TextureManager textureBinder;
	private Texture texture;
	/**
	 * Bounds of the atlas rectangle named "reserved"; all packing stays inside it.
	 */
	private int reservedX, reservedY, reservedWidth, reservedHeight;
	/**
	 * Next free position; rowHeight is the tallest bitmap placed in the current row.
	 */
	private int cursorX, cursorY;
	private int rowHeight = 0;

	public final Signal reloadSignal = new Signal();

	private EventListener reloadListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("FontAtlas.onTextureReload()");
			cursorX = reservedX;
			cursorY = reservedY;
			rowHeight = 0;
			for (Iterator<CharGlyphCache> it = charCaches.values().iterator(); it.hasNext();) {
				CharGlyphCache cache = it.next();
				cache.invalidateRegions();
			}
			reloadSignal.dispatch(null);
		}
	};

	/**
	 * Keyed by FontFormat, which defines no equals, so only the same instance finds its cache.
	 */
	private HashMap<FontFormat, CharGlyphCache> charCaches = new HashMap<FontFormat, CharGlyphCache>();

	public void initialize (TextureManager binder, TextureAtlas bitmaps) {
		Rectangle reserved = bitmaps.getRect("reserved");

		this.reservedX = (int)reserved.x;
		this.reservedY = (int)reserved.y;
		this.reservedWidth = (int)reserved.width;
		this.reservedHeight = (int)reserved.height;

		this.textureBinder = binder;
		this.texture = bitmaps.getTexture();
		
		this.cursorX = this.reservedX;
		this.cursorY = this.reservedY;
		this.rowHeight = 0;

		// A texture reload resets packing and invalidates all glyph regions.
		this.texture.onReloadSignal.add(this.reloadListener);
	}

	public CharGlyphCache getCharCache(FontFormat format) {
		CharGlyphCache cache = this.charCaches.get(format);
		if(cache == null) {
			cache = new CharGlyphCache(this, format);
			this.charCaches.put(format, cache);
		}
		
		return cache;
	}
	
	public Texture getTexture() {
		return this.texture;
	}

	/**
	 * Returns destination bitmap offsets in the texture
	 */
	public Pair<Integer, Integer> addBitmap(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		// Wraps to a new row when the glyph plus a 1-pixel gap would reach the reserved width; a
		// full reserved area starts over as after a reload.
		if(this.cursorX + w + 1 >= this.reservedX + this.reservedWidth) {
			this.cursorX = this.reservedX;
			this.cursorY += this.rowHeight + 1;
			this.rowHeight = 0;
		}
		// Overflowing the bottom resets packing and invalidates regions exactly as a reload does,
		// so this bitmap goes at the reserved corner.
		if(this.cursorY + h > this.reservedY + this.reservedHeight) this.reloadListener.onEvent(null);

		this.textureBinder.uploadBitmap(this.texture, this.cursorX, this.cursorY, b);
		Pair<Integer, Integer> p = new Pair<Integer, Integer>(this.cursorX, this.cursorY);
		// Advances by the width plus a 1-pixel gap; e.g. at x 10 a 12-wide glyph puts the next one
		// at 23.
		this.cursorX += w + 1;
		this.rowHeight = Math.max(h, this.rowHeight);

		return p;
	}
}
