/*
 * A composite task that loads the phone or tablet UI resource group for the given stage at the
 * device's DPI level, and exposes the loaded texture atlas. doInit builds its single child load
 * task. doFinish marks this task cancelled when that child was cancelled. getLoadedUi needs the
 * child task, so it must be called before release().
 */
package yo.host;

import rs.lib.DeviceProfile;
import rs.lib.display.Stage;
import rs.lib.atlas.TextureAtlas;
import rs.lib.resource.ResourceGroupLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

public class UiPreloadTask extends CompositeTask {

	private Stage stage;
	private ResourceGroupLoadTask uiLoadTask;

	public UiPreloadTask(Stage stage) {
		super();
		this.stage = stage;
	}

	@Override
	protected void doInit() {
		setName("uiPreload");

		String type = "phone";
		// Both tablet sizes share the tablet group.
		if (DeviceProfile.isTablet || DeviceProfile.isLargeTablet) {
			type = "tablet";
		}

		String groupName = "ui/" + type + "/ui";
		uiLoadTask = new ResourceGroupLoadTask(stage, groupName);
		uiLoadTask.dpiId = DeviceProfile.dpiId;
		if (uiLoadTask.dpiId == 5) {
			// level 5 is loaded as level 4, scaled up
			uiLoadTask.dpiId = 4;
			// Scale is the ratio of the two DPI scales, so level-4 textures are drawn at level-5
			// size.
			uiLoadTask.scale = DeviceProfile.getDpiScale(5) / DeviceProfile.getDpiScale(4);
		}
		add(uiLoadTask);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (uiLoadTask.isCancelled()) {
			// The child's cancellation is passed on, so a cancelled load is not treated as
			// finished normally.
			myIsCancelled = true;
			return;
		}
		if (e.getTask().isCancelled()) return;
	}

	public void release() {
		uiLoadTask = null;
	}


	public TextureAtlas getLoadedUi() {
		return uiLoadTask.getGroup();
	}
}
