package rs.lib.pixi;

import java.util.ArrayList;

import rs.lib.display.Stage;
import rs.lib.gl.TextureManager;
import rs.lib.thread.ThreadController;

/**
 * Stand-in for the GL renderer: it draws nothing. It owns the stage and the texture manager of
 * its GL thread and runs a frame on that thread every 16 ms: the frame ticks the stage's ticker,
 * then runs the frameTasks queued before it. The stage lays out its invalid controls on the same
 * thread.
 */
public class PixiRenderer {
	/**
	 * Runnables to run after the next frame, on the GL thread.
	 */
	public final ArrayList<Runnable> frameTasks = new ArrayList<>();
	private final ThreadController threadController;
	private final Stage stage;
	private final TextureManager textureManager = new TextureManager(this);
	private boolean disposed;

	public PixiRenderer(ThreadController glThread) {
		threadController = glThread;
		stage = new Stage(glThread);
		// Only the first frame is posted here. Each frame posts the next one, so there is one loop
		// per renderer.
		glThread.post(frame);
	}

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			// A disposed renderer does not post again, so the loop ends for good.
			if (disposed) return;
			if (!paused) {
				stage.ticker.tick();
				// Copied, then cleared: tasks added while these run wait for the next frame, and
				// the list is not changed during the loop.
				ArrayList<Runnable> tasks = new ArrayList<>(frameTasks);
				frameTasks.clear();
				for (Runnable r : tasks) r.run();
			}
			// The 16 ms count from the end of the frame. A paused frame still posts the next one,
			// so unpausing needs no new post.
			threadController.postDelayed(this, 16);
		}
	};

	public Stage getStage() {
		return stage;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	/**
	 * The controller of the GL thread.
	 */
	public ThreadController getThreadController() {
		return threadController;
	}

	public void dispose() {
		disposed = true;
	}

	private boolean paused;

	/**
	 * A paused renderer runs no frames (its view is paused).
	 */
	public void setPaused(boolean value) {
		paused = value;
	}
}
