package rs.lib.ui;

import rs.lib.display.Image;
import rs.lib.display.TouchEvent;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.gl.TextureRegion;
import rs.lib.gui.TouchHandler;

/**
 * A button: an optional icon and a text (its title, also reached as its label); a tap on it
 * tells onClick. With autoSize (or no size given) it takes the size of its content; in
 * LAYOUT_ICON_TEXT the icon stands left of the text, else the two are centred on each other.
 * Its text takes the colour and alpha of the UiManager style values named by its style keys.
 */
public class Button extends Control {
	public static final int LAYOUT_ICON_TEXT = 2;
	public final Signal onClick = new Signal();
	public boolean autoSize;
	private final TouchHandler touchHandler = new TouchHandler();
	private TextField title;
	private Image icon;
	private int layoutMode;
	private String colorStyleKey;
	private String alphaStyleKey;
	private boolean focusable;
	private boolean focused;

	public Button() {
		setInteractive(true);
		touchHandler.attach(this, new TouchHandler.Callback() {
			@Override
			public void handle(TouchEvent e) {
				onClick.dispatch(e);
			}
		});
	}

	@Override
	protected void doInit() {
		title = new TextField();
		addChild(title);
	}

	public TextField getTitle() {
		// init() creates the title on first access, so setText() works before the button is ever
		// laid out.
		init();
		return title;
	}

	public TextField getLabel() {
		return getTitle();
	}

	public void setText(String text) {
		getTitle().setText(text);
		invalidate();
	}

	public void setIcon(TextureRegion texture) {
		// The icon goes in at index 0, so it stays first among the children, ahead of the title.
		if (icon != null) removeChild(icon);
		icon = new Image(texture);
		addChildAt(icon, 0);
		invalidate();
	}

	public void setLayoutMode(int mode) {
		layoutMode = mode;
		invalidate();
	}

	public void setColorStyleKey(String key) {
		colorStyleKey = key;
		invalidate();
	}

	public void setAlphaStyleKey(String key) {
		alphaStyleKey = key;
		invalidate();
	}

	public void setFocusable(boolean value) {
		focusable = value;
		if (!value) focused = false;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public void setFocused(boolean value) {
		// A button that is not focusable never becomes focused.
		focused = value && focusable;
	}

	public boolean isFocused() {
		return focused;
	}

	@Override
	protected void doLayout() {
		TextField text = getTitle();
		if (stage != null && colorStyleKey != null) text.setColor(stage.getUiManager().getInt(colorStyleKey));
		if (stage != null && alphaStyleKey != null) text.setAlpha(stage.getUiManager().getFloat(alphaStyleKey));
		// Empty text is hidden and counts as 0 x 0, so an icon-only button centres the icon alone.
		boolean hasText = !text.getText().isEmpty();
		text.setVisible(hasText);
		float iw = icon == null ? 0 : icon.getWidth(), ih = icon == null ? 0 : icon.getHeight();
		float tw = hasText ? text.getTextWidth() : 0, th = hasText ? text.getTextHeight() : 0;
		boolean row = layoutMode == LAYOUT_ICON_TEXT;
		// The gap is a quarter of the text height, and is used only in a row with both an icon and
		// text: th 20 gives a gap of 5.
		float gap = row && iw > 0 && tw > 0 ? th / 4 : 0;
		float cw = row ? iw + gap + tw : Math.max(iw, tw);
		float ch = Math.max(ih, th);
		// With autoSize the size follows the content on every layout; a button never given a width
		// also fits itself.
		if (autoSize || getWidth() == 0) setSize(cw, ch);
		// Left edge of the centred icon-gap-text row: width 100 and cw 60 give x 20.
		float x = (getWidth() - cw) / 2;
		if (icon != null) {
			icon.setX(row ? x : (getWidth() - iw) / 2);
			icon.setY((getHeight() - ih) / 2);
		}
		text.setX(row ? x + iw + gap : (getWidth() - tw) / 2);
		text.setY((getHeight() - th) / 2);
	}

	@Override
	protected void doDispose() {
		touchHandler.dispose();
		super.doDispose();
	}
}
