package rs.lib.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.gui.DropShadow;

/**
 * Text display: lines split at '\n' and wrapped at word breaks to maxWidth (NaN: no limit),
 * measured with the font of its format. With no format of its own it takes the stage's font.
 * Its glyphs come from the stage's FontAtlas (getFont()); the stand-in renderer draws nothing.
 */
public class TextField extends DisplayObject {
	/**
	 * Used only when there is neither an own format nor a stage theme.
	 */
	private static final FontFormat DEFAULT_FORMAT = new FontFormat(null, 22);
	/**
	 * 0: left, 1: centre, 2: right, of each line within the text's width.
	 */
	public int align = 0;
	private FontFormat format;
	private String text = "";
	private int color = 0xffffff;
	private DropShadow shadow;
	private float maxWidth = Float.NaN;
	private final ArrayList<String> lines = new ArrayList<>();
	private float textWidth;
	private float textHeight;
	private boolean invalid = true;

	public TextField() {
		this(null);
	}

	public TextField(FontFormat format) {
		this.format = format;
	}

	public FontFormat getFontFormat() {
		if (format != null) return format;
		// The theme may still be null; then the default format is used.
		if (stage != null && stage.getUiManager().theme != null) return stage.getFontFormat();
		return DEFAULT_FORMAT;
	}

	public void setFontStyle(FontFormat value) {
		format = value;
		invalid = true;
	}

	/**
	 * The glyph cache of this text's font in the stage's font atlas.
	 */
	public CharGlyphCache getFont() {
		// Only on a stage: stage is read without a null check.
		return stage.getUiManager().fontAtlas.getCharCache(getFontFormat());
	}

	public void setText(String value) {
		// Null is treated as empty text.
		if (value == null) value = "";
		// The same text keeps the present layout.
		if (text.equals(value)) return;
		text = value;
		invalid = true;
	}

	public String getText() {
		return text;
	}

	public void setColor(int value) {
		color = value;
	}

	public int getColor() {
		return color;
	}

	public void setShadow(DropShadow value) {
		shadow = value;
	}

	public DropShadow getShadow() {
		return shadow;
	}

	public void setMaxWidth(float value) {
		// Float.compare counts NaN as equal to NaN, so setting NaN again keeps the layout; ==
		// would not.
		if (Float.compare(maxWidth, value) == 0) return;
		maxWidth = value;
		invalid = true;
	}

	public ArrayList<String> getLines() {
		validate();
		return lines;
	}

	public float getTextWidth() {
		validate();
		return textWidth;
	}

	public float getTextHeight() {
		validate();
		return textHeight;
	}

	@Override
	protected float getLocalWidth() {
		return getTextWidth();
	}

	@Override
	protected float getLocalHeight() {
		return getTextHeight();
	}

	@Override
	protected void doStageAdded() {
		// Without its own format the font comes from the stage's theme, so the layout is redone on
		// arrival.
		if (format == null) invalid = true;
	}

	private void validate() {
		if (!invalid) return;
		invalid = false;
		FontFormat f = getFontFormat();
		TextPaint paint = new TextPaint();
		paint.setTypeface(f.typeface != null ? f.typeface : Typeface.create(f.family, Typeface.NORMAL));
		paint.setTextSize(f.size);
		lines.clear();
		textWidth = 0;
		// Limit -1 keeps trailing empty parts, so "a\n" gives two lines, the last one empty.
		for (String paragraph : text.split("\n", -1)) {
			String line = "";
			// Limit -1 keeps empty words, so runs of spaces survive wrapping.
			for (String word : paragraph.split(" ", -1)) {
				String longer = line.isEmpty() ? word : line + " " + word;
				// The first word of a line never breaks, so an overlong word gets a line of its
				// own. Any comparison with NaN is false, so a NaN maxWidth never wraps.
				if (!line.isEmpty() && paint.measureText(longer) > maxWidth) {
					addLine(paint, line);
					line = word;
				} else {
					line = longer;
				}
			}
			addLine(paint, line);
		}
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// Ascent is negative. For example, ascent -20 and descent 6 give 26 a line, so three lines
		// are 78. Empty text still has one line.
		textHeight = lines.size() * (metrics.descent - metrics.ascent);
	}

	private void addLine(TextPaint paint, String line) {
		lines.add(line);
		textWidth = Math.max(textWidth, paint.measureText(line));
	}
}
