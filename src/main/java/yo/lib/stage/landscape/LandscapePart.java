package yo.lib.stage.landscape;

import rs.lib.color.ColorTransformUtil;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TempColorTransforms;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A part of a landscape that brings some of its content to life (lights, windows, an egg). It
 * works on the landscape's content child of its name, or on the whole content when it has none;
 * the hooks run while it is attached to a landscape on a stage.
 */
public abstract class LandscapePart {
	protected YoStageModel stageModel;
	private final String name;
	private Landscape landscape;
	private float distance;
	private float parallaxDistance;

	public LandscapePart() {
		this(null);
	}

	public LandscapePart(String name) {
		this.name = name;
	}

	/**
	 * How far (metres) the part's things are, for their colour in the air.
	 */
	public void setDistance(float value) {
		distance = value;
	}

	/**
	 * How far the part is for the parallax of the stage's camera.
	 */
	public void setParallaxDistance(float value) {
		parallaxDistance = value;
	}

	public Landscape getLandscape() {
		return landscape;
	}

	public DisplayObjectContainer getContentContainer() {
		// Only valid while attached: detach() sets landscape to null, so a later call throws
		// NullPointerException.
		DisplayObjectContainer content = landscape.getContent();
		// With a name, the child of that name is cast to a container, so a child of another type
		// throws ClassCastException.
		return name == null ? content : (DisplayObjectContainer) content.getChildByName(name);
	}

	public float getVectorScale() {
		return landscape.getVectorScale();
	}

	protected void setDistanceColorTransform(DisplayObject ob, float distance) {
		setDistanceColorTransform(ob, distance, null);
	}

	protected void setDistanceColorTransform(DisplayObject ob, float distance, String kind) {
		// The array comes from a shared instance, so it is filled and applied at once and never
		// kept.
		float[] ct = TempColorTransforms.getInstance().second;
		stageModel.findColorTransform(ct, distance, kind);
		ColorTransformUtil.apply(ob, ct);
	}

	void attach(Landscape landscape) {
		// stageModel is set before doAttach() so the hook can use it; detach() leaves it set.
		this.landscape = landscape;
		stageModel = landscape.getStageModel();
		doAttach();
	}

	void detach() {
		// The hook runs while landscape is still set, so it can still reach the content.
		doDetach();
		landscape = null;
	}

	void play(boolean value) {
		doPlay(value);
	}

	void stageModelChange(YoStageModelDelta delta) {
		doStageModelChange(delta);
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doPlay(boolean play) {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}
}
