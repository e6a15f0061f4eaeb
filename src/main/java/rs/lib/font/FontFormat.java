/*
 * Holds the family or explicit typeface and pixel size that configure a CharGlyphCache's paint.
 */
package rs.lib.font;

import android.graphics.Typeface;

public class FontFormat {
	
	
	public String family = null;
	public int size = 22;
	public Typeface typeface = null;
	public int style;
	
	public FontFormat(String family, int size) {
		this.family = family;
		this.size = size;
	}
}
