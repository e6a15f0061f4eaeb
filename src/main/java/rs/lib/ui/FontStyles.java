package rs.lib.ui;

import rs.lib.font.FontFormat;

/**
 * The named font styles of a stage's UI, at its dpi scale.
 */
public class FontStyles {
	private final FontFormat mainStyle;
	private final FontFormat smallStyle;

	public FontStyles(float dpiScale) {
		// Sizes scale with dpi and round to whole units: at scale 1.5, 18 gives 27 and 14 gives
		// 21.
		mainStyle = new FontFormat(null, Math.round(18 * dpiScale));
		smallStyle = new FontFormat(null, Math.round(14 * dpiScale));
	}

	public FontFormat getMainStyle() {
		return mainStyle;
	}

	public FontFormat getSmallStyle() {
		return smallStyle;
	}
}
