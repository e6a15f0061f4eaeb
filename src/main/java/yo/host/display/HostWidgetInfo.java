package yo.host.display;

import rs.lib.display.DisplayContext;
import rs.lib.font.FontFormat;
import rs.lib.ui.Theme;

/**
 * The host's look of the UI on a stage: the font styles of the wait screen and of tooltips, at
 * the stage's display scale.
 */
public class HostWidgetInfo extends Theme {
	private FontFormat mediumFontStyle;
	private FontFormat smallFontStyle;
	private FontFormat temperatureFontStyle;
	private FontFormat tooltipStyle;

	public HostWidgetInfo(DisplayContext displayContext) {
		// Sizes follow the display scale. At scale 1.5, medium is 27, small and tooltip are 21,
		// and temperature is 60.
		float scale = displayContext.getScale();
		mediumFontStyle = new FontFormat(null, Math.round(18 * scale));
		smallFontStyle = new FontFormat(null, Math.round(14 * scale));
		temperatureFontStyle = new FontFormat(null, Math.round(40 * scale));
		tooltipStyle = new FontFormat(null, Math.round(14 * scale));
		// The theme's default format is the medium style.
		fontFormat = mediumFontStyle;
	}

	public FontFormat getMediumFontStyle() {
		return mediumFontStyle;
	}

	public FontFormat getSmallFontStyle() {
		return smallFontStyle;
	}

	public FontFormat getTemperatureFontStyle() {
		return temperatureFontStyle;
	}

	public FontFormat getTooltipStyle() {
		return tooltipStyle;
	}

	@Override
	public void dispose() {
		super.dispose();
		// After dispose, every getter returns null.
		mediumFontStyle = null;
		smallFontStyle = null;
		temperatureFontStyle = null;
		tooltipStyle = null;
	}
}
