package rs.lib.u;

import rs.lib.task.Task;

/**
 * Base of the tasks that load the pixels of a base texture: they finish on the texture's GL
 * thread.
 */
public abstract class b extends Task {

	/**
	 * Makes a load task for a texture.
	 */
	public abstract static class a_2 {
		public abstract b create();
	}

	protected final rs.lib.u.a_2 myBaseTexture;

	public b(rs.lib.u.a_2 texture) {
		myBaseTexture = texture;
		myThreadController = texture.k().h().j();
	}

	/**
	 * Finishes the task successfully.
	 */
	protected void finish() {
		done();
	}
}
