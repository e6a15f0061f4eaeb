package yo.lib.stage;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Signal;
import rs.lib.pixi.PixiRenderer;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModel;

/**
 * The landscape stage: the display object that shows the stage model's landscape within its
 * bounds, on a renderer's GL thread. onLandscapeChange tells of a new landscape
 * (LandscapeChangeEvent).
 */
public class YoStage extends DisplayObjectContainer {
	public final Signal onLandscapeChange = new Signal();
	/**
	 * The landscape is shown for a preview, not chosen yet.
	 */
	public boolean landscapePreview;
	private final PixiRenderer renderer;
	private final YoStageModel model;
	private final StageTextures textures;
	private Landscape landscape;
	private float width;
	private float height;
	private int hudDisclosureY;

	public YoStage(PixiRenderer renderer, YoStageModel model) {
		this.renderer = renderer;
		this.model = model;
		// The model gets the renderer stage's ticker before any landscape is attached.
		model.ticker = renderer.getStage().ticker;
		textures = new StageTextures(renderer);
	}

	public PixiRenderer getRenderer() {
		return renderer;
	}

	public YoStageModel getModel() {
		return model;
	}

	public StageTextures getTextures() {
		return textures;
	}

	public Landscape getLandscape() {
		return landscape;
	}

	/**
	 * Shows the landscape instead of the present one, which is disposed.
	 */
	public void setLandscape(Landscape value) {
		Landscape old = landscape;
		// Setting the same landscape again does nothing, so it is not disposed while shown.
		if (old == value) return;
		// The old landscape is disposed, not only detached, so it cannot be set again.
		if (old != null) old.dispose();
		landscape = value;
		// value must not be null; a landscape is removed only by disposing the stage.
		value.attach(this);
		// Listeners get the new landscape already attached and loading its content.
		onLandscapeChange.dispatch(new LandscapeChangeEvent(old, value));
	}

	/**
	 * The size is kept here and reported by getWidth and getHeight, not measured from the
	 * children.
	 */
	public void setBounds(float x, float y, float w, float h) {
		setX(x);
		setY(y);
		width = w;
		height = h;
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	/**
	 * The y of the stage where the HUD opens out from.
	 */
	public void setHudDisclosureY(int value) {
		hudDisclosureY = value;
	}

	@Override
	protected void doDispose() {
		if (landscape != null) landscape.dispose();
		landscape = null;
	}
}
