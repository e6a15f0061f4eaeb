/*
 * Builds a thumbnail in three passes over the landscape's photo.jpg: the first reads the EXIF
 * rotation, the second reads only the bounds, and the third decodes a subsampled bitmap. That
 * bitmap is turned, scaled to cover width by height, centre-cropped and written as PNG. An IO
 * failure removes any partial file and yields null.
 */
package yo.lib.system.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;

/**
 * Makes the thumbnail of a landscape on the device: its photo turned as its EXIF asks,
 * centre-cropped to the size, written as PNG into the folder, named after the landscape file.
 */
public class LandscapeThumbnailHelper {
	private final File dir;

	public LandscapeThumbnailHelper(File dir) {
		this.dir = dir;
	}

	/**
	 * The thumbnail file, or null when the landscape has no readable photo. Runs off the main
	 * thread.
	 */
	public File createThumbnail(String localPath, LandscapeInfo info, int width, int height) {
		File file = new File(dir, new File(localPath).getName() + ".png");
		try {
			int rotation;
			// Each pass opens a fresh stream, since reading consumes it.
			try (InputStream in = info.openFile("photo.jpg")) {
				rotation = ExifUtils.getRotation(in);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (InputStream in = info.openFile("photo.jpg")) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inJustDecodeBounds = false;
			// Subsamples by the smaller whole ratio, so the decoded size stays at least the
			// thumbnail's on both sides; a 4000x3000 photo for 200x200 gives min(20, 15) = 15,
			// which decodes to 266x200.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
			Bitmap photo;
			try (InputStream in = info.openFile("photo.jpg")) {
				photo = BitmapFactory.decodeStream(in, null, options);
			}
			if (photo == null) return null;
			// A quarter turn swaps the sides, so the fit is measured on the turned size; the
			// larger ratio makes the photo cover the whole thumbnail, e.g. 266x200 into 100x100
			// gives 0.5.
			boolean turned = rotation == 90 || rotation == 270;
			float photoWidth = turned ? photo.getHeight() : photo.getWidth();
			float photoHeight = turned ? photo.getWidth() : photo.getHeight();
			float scale = Math.max(width / photoWidth, height / photoHeight);
			Matrix matrix = new Matrix();
			// The order matters: first rotate about the bitmap's centre, then shift the turned
			// image back to the origin, then scale, then centre it so the overflow is cut evenly
			// from both sides.
			matrix.postRotate(rotation, photo.getWidth() / 2f, photo.getHeight() / 2f);
			matrix.postTranslate((photoWidth - photo.getWidth()) / 2f, (photoHeight - photo.getHeight()) / 2f);
			matrix.postScale(scale, scale);
			matrix.postTranslate((width - photoWidth * scale) / 2f, (height - photoHeight * scale) / 2f);
			Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			new Canvas(thumb).drawBitmap(photo, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
			photo.recycle();
			// The folder may not exist yet on the first thumbnail.
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			thumb.recycle();
			return file;
		} catch (IOException e) {
			Logger.log("LandscapeThumbnailHelper", "createThumbnail: %s, %s", localPath, e);
			file.delete();
			return null;
		}
	}
}
