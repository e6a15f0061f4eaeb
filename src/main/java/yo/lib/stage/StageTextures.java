package yo.lib.stage;

import rs.lib.atlas.AtlasLoadTask;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.TextureTask;
import rs.lib.task.CompositeTask;

/**
 * The textures every landscape of a stage shares: the sky atlas and the overcast clouds.
 */
public class StageTextures {
	public final AtlasLoadTask skyAtlasTask;
	public final TextureTask overcastTextureTask;
	private CompositeTask loadTask;

	/**
	 * The tasks are made here, but nothing starts until requestLoadTask's task runs.
	 */
	StageTextures(PixiRenderer renderer) {
		skyAtlasTask = new AtlasLoadTask(renderer, "landscape/sky");
		skyAtlasTask.mode = 1;
		overcastTextureTask = new TextureTask(renderer, "landscape/overcast.png");
	}

	/**
	 * The task that loads them, made on the first call.
	 */
	public CompositeTask requestLoadTask() {
		// One composite for all callers, so both textures are requested once however many
		// landscapes ask.
		if (loadTask == null) {
			loadTask = new CompositeTask();
			loadTask.setName("Stage textures");
			loadTask.add(skyAtlasTask);
			loadTask.add(overcastTextureTask);
		}
		return loadTask;
	}
}
