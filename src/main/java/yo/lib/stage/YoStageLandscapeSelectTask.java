package yo.lib.stage;

import rs.lib.task.CompositeTask;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

/**
 * Selects a landscape on the stage: loads it there; with preview, the stage shows it as a
 * preview.
 */
public class YoStageLandscapeSelectTask extends CompositeTask {
	public boolean preview;
	private final YoStage stage;
	private final String landscapeId;
	private final LandscapeLoadTask loadTask;

	public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
		this.stage = stage;
		this.landscapeId = landscapeId;
		// The load task is made and added at once, so the stage and id are fixed from here on.
		add(loadTask = LandscapeLoadTaskFactory.build(stage, landscapeId));
	}

	public String getLandscapeId() {
		return landscapeId;
	}

	@Override
	protected void doStart() {
		// preview is read at start, so it must be set before the task starts.
		loadTask.preview = preview;
		super.doStart();
	}
}
