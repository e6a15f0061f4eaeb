package rs.lib.resource;

import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

import rs.lib.atlas.TextureAtlas;
import rs.lib.atlas.AtlasLoadTask;
import rs.lib.display.Stage;
import rs.lib.task.WorkerTask;

/**
 * Loads a resource group, an atlas of the assets, at a dpi level: GROUP_DPIID when there is
 * one for the level, else GROUP; its image and rects are scaled by scale. Finishes on the stage's
 * thread.
 */
public class ResourceGroupLoadTask extends WorkerTask {
	public int dpiId;
	public float scale = 1;
	private final String groupName;
	private TextureAtlas group;

	public ResourceGroupLoadTask(Stage stage, String groupName) {
		this.groupName = groupName;
		myThreadController = stage.getThreadController();
	}

	@Override
	protected void doRun() {
		try {
			// The dpi file is tried first: group "ui" at dpiId 2 tries "ui_2".
			group = AtlasLoadTask.load(groupName + "_" + dpiId, scale);
		} catch (UncheckedIOException e) {
			// Only a missing file falls back to the plain group. Other errors fail the task, and
			// so does a failure of the fallback.
			if (!(e.getCause() instanceof FileNotFoundException)) throw e;
			group = AtlasLoadTask.load(groupName, scale);
		}
	}

	public TextureAtlas getGroup() {
		return group;
	}
}
