/*
 * One process-wide instance holds the application context and opens and decodes asset files.
 * getInstance() returns null until init(), and a second init() replaces the instance.
 */
package rs.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the bitmaps of textures and atlases from the app's assets; init() once per process.
 */
public class BitmapManager {
	private static BitmapManager instance;
	private final Context context;

	private BitmapManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void init(Context context) {
		instance = new BitmapManager(context);
	}

	public static BitmapManager getInstance() {
		return instance;
	}

	public Bitmap loadAsset(String path) throws IOException {
		try (InputStream in = context.getAssets().open(path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream gives null for data it can't decode; this turns that into an
			// IOException.
			if (bitmap == null) throw new IOException("Can't decode " + path);
			return bitmap;
		}
	}

	public InputStream openAsset(String path) throws IOException {
		return context.getAssets().open(path);
	}

	public void release(Bitmap bitmap) {
		// Recycles only when the setting is on; otherwise the bitmap is left to the garbage
		// collector.
		if (BitmapSettings.recycleEnabled) bitmap.recycle();
	}
}
