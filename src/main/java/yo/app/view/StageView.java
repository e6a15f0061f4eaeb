package yo.app.view;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.DeviceInfo;
import rs.lib.atlas.TextureAtlas;
import rs.lib.display.Stage;
import rs.lib.display.TouchEvent;
import rs.lib.event.Signal;
import rs.lib.pixi.PixiRenderer;
import rs.lib.sound.SoundManager;
import rs.lib.thread.ThreadController;
import yo.app.AppController;
import yo.lib.AppSession;
import yo.lib.stage.StageTextures;

/**
 * The view of the app's stage: a plain Android view standing for the GL surface, drawing
 * nothing. Its renderer (the PixiRenderer stand-in) runs on its thread controller, a controller
 * of the main looper (the app's "GL thread"). onSurfaceCreated tells when the view is attached
 * and laid out; when it is laid out again after a detach, the textures are reloaded first, as
 * after a lost GL context. Its size goes to the renderer's stage and the HUD screen, its touches
 * to the stage's display tree and onTouchSignal.
 */
public class StageView extends View {
	/**
	 * Sounds of the stage, played through the sound manager given in debug runs.
	 */
	public static class SoundController {
		private SoundManager soundManager;

		public void setSoundManager(SoundManager value) {
			soundManager = value;
		}
	}

	public final Signal onSurfaceCreated = new Signal();
	/**
	 * Every touch of the view (a TouchEvent at the stage point).
	 */
	public final Signal onTouchSignal = new Signal();
	public final SoundController soundController = new SoundController();
	private final AppController app;
	private final ThreadController threadController;
	private final PixiRenderer renderer;
	private boolean surfaceCreated;
	private boolean surfaceLost;
	private int debugFlags;

	public StageView(AppController app) {
		super(app.getContext());
		this.app = app;
		// Built on the main looper, so the renderer's posted work runs on the same thread as these
		// view callbacks.
		threadController = new ThreadController(Looper.getMainLooper());
		renderer = new PixiRenderer(threadController);
	}

	public ThreadController getThreadController() {
		return threadController;
	}

	public PixiRenderer getRenderer() {
		return renderer;
	}

	/**
	 * GL debug flags, kept for a renderer that draws.
	 */
	public void setDebugFlags(int flags) {
		debugFlags = flags;
	}

	public void onResume() {
		renderer.setPaused(false);
	}

	public void onPause() {
		renderer.setPaused(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// DeviceInfo is updated once, on the first size, before any size reaches the stage.
		if (!DeviceInfo.ready) DeviceInfo.update();
		renderer.getStage().setSize(w, h);
		AppView view = app.getView();
		// The app's view may not exist yet on the first layout; the stage still gets its size.
		if (view != null) view.onSizeChanged(w, h);
		// A size change is when the view is known to be laid out; createSurface() ignores it when
		// a surface exists or a side is 0.
		createSurface();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view attached again with its old size may get no onSizeChanged, so the surface is made
		// here too.
		if (getWidth() > 0 && getHeight() > 0) createSurface();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only a detach after a surface existed counts as a loss, so the next createSurface()
		// reloads the textures.
		if (surfaceCreated) surfaceLost = true;
		surfaceCreated = false;
	}

	private void createSurface() {
		if (surfaceCreated || getWidth() == 0 || getHeight() == 0) return;
		surfaceCreated = true;
		// Captured here because the field is cleared before the posted run happens.
		final boolean reload = surfaceLost;
		surfaceLost = false;
		threadController.post(new Runnable() {
			@Override
			public void run() {
				// Textures are reloaded before onSurfaceCreated listeners run, so they draw with
				// reloaded textures.
				if (reload) reloadTextures();
				onSurfaceCreated.dispatch(null);
			}
		});
	}

	private void reloadTextures() {
		AppSession session = AppSession.current();
		// With no session or engine, or no landscape yet, that part is skipped.
		if (session != null && session.engine != null) session.engine.getTexture().reload();
		if (app.getLandscapeHolder() == null) return;
		StageTextures textures = app.getLandscapeHolder().getStage().getTextures();
		// The sky atlas and the overcast texture may not be loaded yet; each is reloaded only when
		// present.
		TextureAtlas sky = textures.skyAtlasTask.getAtlas();
		if (sky != null) sky.getTexture().reload();
		if (textures.overcastTextureTask.getTexture() != null) textures.overcastTextureTask.getTexture().reload();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String type;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: type = TouchEvent.DOWN; break;
			case MotionEvent.ACTION_MOVE: type = TouchEvent.MOVE; break;
			case MotionEvent.ACTION_UP: type = TouchEvent.UP; break;
			case MotionEvent.ACTION_CANCEL: type = TouchEvent.CANCEL; break;
			// Only single-pointer actions map to touch events; others, such as a second finger's
			// down or up, return false.
			default: return false;
		}
		TouchEvent e = new TouchEvent(type, event.getX(), event.getY());
		Stage stage = renderer.getStage();
		stage.dispatchTouch(e);
		// The stage's display tree gets the touch before onTouchSignal listeners.
		onTouchSignal.dispatch(e);
		return true;
	}

	public void dispose() {
		renderer.dispose();
	}
}
