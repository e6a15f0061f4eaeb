package rs.lib.ui;

import rs.lib.font.FontFormat;

/**
 * Look of the UI of a stage: its default font.
 */
public class Theme {
	/**
	 * Default size 22, not scaled by dpi.
	 */
	protected FontFormat fontFormat = new FontFormat(null, 22);

	public FontFormat getFontFormat() {
		return fontFormat;
	}

	public void dispose() {
		// After dispose(), getFontFormat() returns null.
		fontFormat = null;
	}
}
