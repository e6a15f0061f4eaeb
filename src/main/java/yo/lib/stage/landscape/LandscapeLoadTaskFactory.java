/*
 * Makes the LandscapeLoadTask that YoStageLandscapeSelectTask runs to put a landscape on a stage.
 */
package yo.lib.stage.landscape;

import yo.lib.stage.YoStage;

public class LandscapeLoadTaskFactory {

	public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
		return new LandscapeLoadTask(stage, landscapeId);
	}
}
