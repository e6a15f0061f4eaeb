package rs.lib.pixi;

import java.io.IOException;
import java.io.UncheckedIOException;

import rs.lib.bitmap.BitmapManager;
import rs.lib.gl.Texture;
import rs.lib.task.WorkerTask;

/**
 * Loads one texture from an image of the assets, on a worker thread; finishes on the
 * renderer's GL thread.
 */
public class TextureTask extends WorkerTask {
	private final String path;
	private Texture texture;

	public TextureTask(PixiRenderer renderer, String path) {
		this.path = path;
		// Finishes on the renderer's GL thread instead of the thread that made the task.
		myThreadController = renderer.getThreadController();
	}

	@Override
	protected void doRun() {
		try {
			texture = new Texture(BitmapManager.getInstance().loadAsset(path));
		} catch (IOException e) {
			// Made unchecked, because WorkerTask turns only a RuntimeException into the task's
			// error.
			throw new UncheckedIOException(e);
		}
	}

	public Texture getTexture() {
		return texture;
	}
}
