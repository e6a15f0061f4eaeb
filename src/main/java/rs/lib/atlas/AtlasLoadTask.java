package rs.lib.atlas;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Iterator;

import rs.lib.RsError;
import rs.lib.bitmap.BitmapManager;
import rs.lib.gl.Rectangle;
import rs.lib.gl.Texture;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.WorkerTask;
import rs.lib.util.StreamUtil;

/**
 * Loads the atlas NAME from the assets: the image NAME.png and its frames NAME.json,
 * {"frames": {"rect name": {"x": .., "y": .., "w": .., "h": ..}, ...}}. It finishes on the
 * renderer's GL thread.
 */
public class AtlasLoadTask extends WorkerTask {
	/**
	 * 1: the files are read on a worker thread; 0: at once, on the starting thread.
	 */
	public int mode;
	private final String name;
	private TextureAtlas atlas;

	public AtlasLoadTask(PixiRenderer renderer, String name) {
		this.name = name;
		// Uses the renderer's controller, so the task finishes on its GL thread.
		myThreadController = renderer.getThreadController();
	}

	@Override
	protected void doStart() {
		if (mode == 1) {
			super.doStart();
			return;
		}
		// Mode 0 loads synchronously. Any RuntimeException, including I/O and JSON failures from
		// load(), ends the task with an error; Errors are not caught.
		try {
			doRun();
			done();
		} catch (RuntimeException e) {
			errorFinish(new RsError(e));
		}
	}

	@Override
	protected void doRun() {
		atlas = load(name, 1);
	}

	public TextureAtlas getAtlas() {
		return atlas;
	}

	/**
	 * Reads the atlas at the asset path (without extension), its image and rects scaled by scale.
	 */
	public static TextureAtlas load(String path, float scale) {
		try {
			BitmapManager bitmaps = BitmapManager.getInstance();
			Bitmap bitmap = bitmaps.loadAsset(path + ".png");
			// The scaled copy replaces the decoded bitmap, which is released (recycled only when
			// BitmapSettings.recycleEnabled is set).
			if (scale != 1) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
				bitmaps.release(bitmap);
				bitmap = scaled;
			}
			JSONObject frames;
			try (InputStream in = bitmaps.openAsset(path + ".json")) {
				frames = new JSONObject(StreamUtil.readString(in)).getJSONObject("frames");
			}
			LinkedHashMap<String, Rectangle> rects = new LinkedHashMap<>();
			// LinkedHashMap keeps the order in which keys() returns the frames.
			for (Iterator<String> it = frames.keys(); it.hasNext(); ) {
				String key = it.next();
				JSONObject r = frames.getJSONObject(key);
				// Rects are read as ints, then scaled. x 15 at scale 0.5 gives 7.5; fractions are
				// kept.
				rects.put(key, new Rectangle(r.getInt("x") * scale, r.getInt("y") * scale, r.getInt("w") * scale, r.getInt("h") * scale));
			}
			return new TextureAtlas(new Texture(bitmap), rects);
		} catch (IOException e) {
			// Checked failures are rethrown unchecked, so doRun() can call load() without
			// declaring them.
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("Bad atlas " + path, e);
		}
	}
}
