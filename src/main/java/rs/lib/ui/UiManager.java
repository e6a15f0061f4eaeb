package rs.lib.ui;

import java.util.HashMap;

import rs.lib.atlas.TextureAtlas;
import rs.lib.display.Stage;
import rs.lib.font.FontAtlas;
import rs.lib.gl.TextureManager;

/**
 * The UI settings of a stage: theme, font styles, scales, named style values, and the font atlas
 * its text glyphs go into (init()).
 */
public class UiManager {
	public Theme theme = new Theme();
	public float scale = 1;
	public float dpiScale = 1;
	public FontStyles fontStyles = new FontStyles(1);
	public final FontAtlas fontAtlas = new FontAtlas();
	private final Stage stage;
	private final HashMap<String, Number> values = new HashMap<>();

	public UiManager(Stage stage) {
		this.stage = stage;
		// Defaults for the keys "color" (white) and "alpha" (opaque).
		values.put("color", 0xffffff);
		values.put("alpha", 1f);
	}

	/**
	 * Takes the UI atlas (whose rect "reserved" takes the glyphs) and the stage's display scale.
	 */
	public void init(TextureManager textureManager, TextureAtlas uiAtlas) {
		// Both scales take the display scale, and fontStyles is rebuilt at it, replacing the
		// defaults made at scale 1.
		scale = dpiScale = stage.getDisplayContext().getScale();
		fontStyles = new FontStyles(dpiScale);
		fontAtlas.initialize(textureManager, uiAtlas);
	}

	public int getInt(String key) {
		return values.get(key).intValue();
	}

	public float getFloat(String key) {
		return values.get(key).floatValue();
	}
}
