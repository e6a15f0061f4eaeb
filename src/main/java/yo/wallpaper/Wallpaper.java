package yo.wallpaper;

import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import yo.host.Host;

/**
 * The live wallpaper. The landscape renderer can't run here, so each engine fills its surface with
 * the app's sky colour; the host is told while a wallpaper engine runs.
 */
public class Wallpaper extends WallpaperService {
	private static final int SKY_COLOR = 0xff117eb1;
	private int myEngineCount;

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	private class WallpaperEngine extends Engine {

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Engines are counted so only the first start and the last stop reach the host, even
			// with several engines at once.
			if (myEngineCount++ == 0) Host.getInstance().onWallpaperStarted();
		}

		@Override
		public void onDestroy() {
			if (--myEngineCount == 0) Host.getInstance().onWallpaperStopped();
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Redrawn when shown; hiding draws nothing.
			if (visible) draw();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			draw();
		}

		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = holder.lockCanvas();
			// lockCanvas() can give null when the surface isn't ready; nothing is drawn then.
			if (canvas == null) return;
			canvas.drawColor(SKY_COLOR);
			holder.unlockCanvasAndPost(canvas);
		}
	}
}
