package yo.lib.stage.landscape;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * Loads a landscape and puts it on a stage: it reads the landscape's manifest when its info has
 * none yet, then makes the landscape (a photo landscape when the landscape has a photo) and sets
 * it on the stage, which loads its content.
 */
public class LandscapeLoadTask extends CompositeTask {
	public final String landscapeId;
	public Landscape landscape;
	/**
	 * The stage shows the landscape as a preview; set on the stage before the landscape, so the
	 * stage's landscape-change listeners read it.
	 */
	public boolean preview;
	private final YoStage stage;

	public LandscapeLoadTask(YoStage stage, String landscapeId) {
		this.stage = stage;
		this.landscapeId = landscapeId;
		setName("LandscapeLoadTask, " + landscapeId);
	}

	@Override
	protected void doStart() {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		// The manifest load is added before super.doStart so it runs as a child of this task.
		if (info == null || !info.hasManifest()) add(new LandscapeManifestLoadTask(landscapeId));
		super.doStart();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// On anything but success no landscape is made and the stage keeps its present one.
		if (!isSuccess()) return;
		// The info is there: either it had a manifest already or the manifest task put it on
		// success.
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		// Every landscape that is not built-in, server or file, becomes a PhotoLandscape.
		landscape = info.isNative() ? new Landscape(info) : new PhotoLandscape(info);
		// Set before setLandscape, whose change listeners read it.
		stage.landscapePreview = preview;
		stage.setLandscape(landscape);
	}
}
