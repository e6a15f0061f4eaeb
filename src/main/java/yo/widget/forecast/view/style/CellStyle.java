package yo.widget.forecast.view.style;

import yo.widget.forecast.view.ForecastStyle;

/**
 * Background colour and alpha of a forecast cell from the widget style. A highlighted cell (the
 * selected day, the time bar under it) is drawn more opaque than the others.
 */
public class CellStyle {
	/**
	 * Added to the style's alpha and capped at 1: 0.6 becomes 0.85, 0.9 becomes 1.
	 */
	private static final float HIGHLIGHT_ALPHA = 0.25f;

	public static class Appearance {
		public float alpha;
		public int backgroundColor;
	}

	/**
	 * getStyle, styleFor and createBackgroundStyle give the same result for the same arguments.
	 */
	public static Appearance getStyle(ForecastStyle style, boolean highlighted) {
		return appearance(style, highlighted);
	}

	public static Appearance styleFor(ForecastStyle style, boolean selected) {
		return appearance(style, selected);
	}

	public static Appearance createBackgroundStyle(ForecastStyle style, boolean highlighted) {
		return appearance(style, highlighted);
	}

	private static Appearance appearance(ForecastStyle style, boolean highlighted) {
		// Each call returns a new object, so a caller may change it.
		Appearance result = new Appearance();
		result.backgroundColor = style.backgroundColor;
		result.alpha = highlighted ? Math.min(1, style.backgroundAlpha + HIGHLIGHT_ALPHA) : style.backgroundAlpha;
		return result;
	}
}
