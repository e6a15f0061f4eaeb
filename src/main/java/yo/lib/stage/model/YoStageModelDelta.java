package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in a YoStageModel.
 */
public class YoStageModelDelta {
	public boolean all;
	public boolean light;
	public boolean day;
	/**
	 * Null on the update made in the constructor, which sets all.
	 */
	public MomentModelDelta momentModelDelta;
}
