package rs.lib.u;

import rs.lib.task.Task;

/**
 * Base of the tasks that load the pixels of a base texture: they finish on the texture's GL
 * thread.
 */
public abstract class BaseTextureLoadTask extends Task {

	/**
	 * Makes a load task for a texture.
	 */
	public abstract static class Builder {
		public abstract BaseTextureLoadTask create();
	}

	protected final BaseTexture myBaseTexture;

	public BaseTextureLoadTask(BaseTexture texture) {
		myBaseTexture = texture;
		// The texture must already have a manager and a renderer; if either is null, the task
		// cannot be built.
		myThreadController = texture.getTextureManager().getRenderer().getThreadController();
	}

	/**
	 * Finishes the task successfully.
	 */
	protected void finish() {
		done();
	}
}
