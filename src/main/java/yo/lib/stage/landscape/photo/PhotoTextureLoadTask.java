/*
 * Builds a landscape texture from a photo and its mask, read from either a zip archive or a plain
 * directory. Work starts on the renderer's GL thread, and all decoding and compositing runs on a
 * new worker thread. The worker decodes photo.jpg and mask.png, makes the photo transparent
 * wherever the mask is opaque, and can soften that outline. It then converts the result into a
 * PixelBuffer and posts success or failure back through myThreadController. doFinish then hands
 * the buffer to the texture. When memory runs out, the whole decode is retried with a doubled
 * sample size.
 */
package yo.lib.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.RsError;
import rs.lib.Logger;
import rs.lib.DeviceInfo;
import rs.lib.e.BitmapUtil;
import rs.lib.e.PixelBuffer;
import rs.lib.gl.TextureUtil;
import rs.lib.RsSystem;
import rs.lib.u.BaseTexture;
import rs.lib.u.BaseTextureLoadTask;
import rs.lib.util.MemoryUtil;
import rs.lib.util.RsUtil;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class PhotoTextureLoadTask extends BaseTextureLoadTask {
	/**
	 * Working bitmaps owned by the worker thread between readPhoto/readMask and recycleBitmaps;
	 * each is recycled and nulled once consumed.
	 */
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	/**
	 * Alpha-only copy of the mask, kept after loading when createMaskBitmap8 is set and exposed
	 * through getMaskBitmap8.
	 */
	private Bitmap myMaskBitmap8;
	/**
	 * Produced on the worker thread and consumed in doFinish; whoever takes it nulls this field so
	 * it is either handed over or released exactly once.
	 */
	private PixelBuffer myPixelBuffer;
	private LandscapeInfo myLandscapeInfo;
	/**
	 * Exactly one of myZipFile and myLandscapeDir is used as the source by openInputStream; the
	 * zip takes precedence when non-null.
	 */
	private ZipFile myZipFile;
	private File myLandscapeDir;
	/**
	 * BitmapFactory subsampling factor, doubled after each out-of-memory attempt and copied to the
	 * texture on success.
	 */
	private int mySampleSize;
	private boolean myCleanAlphaForFirstPixelRow = false;
	/**
	 * Upper bound for the retry loop: a typical run tries 2, 4, 8, 16 and gives up once the factor
	 * would reach 32.
	 */
	public static final int MAX_SAMPLE_SIZE = 16;
	/**
	 * Divisor for the temporary downscale used to blur the cut-out edge; 2 halves each dimension.
	 */
	private static final int BLUR_FACTOR = 2;
	public boolean createMaskBitmap8 = false;

	public PhotoTextureLoadTask(BaseTexture texture, LandscapeInfo info) {
		super(texture);
		myLandscapeInfo = info;
		// Lets the base task offer a retry after a failure, which re-enters through doRetry.
		userCanRetryAfterError = true;
	}

	@Override
	protected void doStart() {
		// Only the renderer's thread may start the task, because completion is posted back through
		// the thread controller and must not race with the caller.
		if (myBaseTexture.getTextureManager().getRenderer().getThreadController().getThread() != Thread.currentThread()) {
			throw new IllegalStateException("GL thread expected");
		}
		load();
	}

	@Override
	protected void doRetry(boolean value) {
		// A retry starts a brand-new worker thread and repeats the whole load from scratch.
		load();
	}
	private void load() {
		// Incremented here and decremented inside the runnables posted by onBitmapsThreadError and
		// onBitmapsThreadSuccess.
		Logger.bitmapLoadingThreadCount++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadBitmaps();
				// The archive is only read while loading.
				IoUtils.closeSilently(myZipFile);
				myZipFile = null;
			}
		}).start();
	}

	@Override
	protected void doFinish (rs.lib.task.TaskEvent e){
		super.doFinish(e);
		// On success ownership of the pixel buffer passes to the texture, so the field is cleared
		// rather than released; on cancel or error the buffer is freed here instead.
		if (!isCancelled() && myError == null){
			myBaseTexture.setPixels(myPixelBuffer);
			myPixelBuffer = null;
			myBaseTexture.sampleSize = mySampleSize;
		} else if (myPixelBuffer != null){
			myPixelBuffer.release();
			myPixelBuffer = null;
		}
	}

	/**
	 * Expected to be called on background thread
	 */
	@WorkerThread
	private void loadBitmaps() {
		// A path naming a regular file is treated as a zip archive; anything else is treated as
		// the landscape directory.
		String landscapePath = myLandscapeInfo.getResolvedLocalPath();
		File manifestFile = new File(landscapePath);
		boolean isZipFile = manifestFile.isFile();

		try {
			if (isZipFile) {
				if (!manifestFile.exists()) {
					onBitmapsThreadError(new RsError("error", "file NOT found " + landscapePath));
					return;
				}
				myZipFile = new ZipFile(manifestFile.getAbsolutePath());
			} else {
				myLandscapeDir = manifestFile;
			}
		}
		catch (FileNotFoundException e) {
			onBitmapsThreadError(new RsError(e));
			return;
		} catch (IOException e) {
			onBitmapsThreadError(new RsError(e));
			return;
		}

		mySampleSize = 1;
		InputStream inputStream = null;
		try {
			inputStream = openInputStream("photo.jpg");
			if (inputStream == null){
				onBitmapsThreadError(new RsError("error", "Can't open photo.jpg"));
				return;
			}
			// Bounds-only decode reads just the image header to get the full photo size without
			// allocating pixels.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, o);
			IoUtils.closeSilently(inputStream);
			int displayWidth = DeviceInfo.getScreenWidth();
			int displayHeight = DeviceInfo.getScreenHeight();

			int imageWidth = o.outWidth;
			int imageHeight = o.outHeight;

			// Compares image width with the larger screen side, e.g. a 4000-pixel-wide photo on a
			// 1920x1080 screen gives floor(4000/1920) = 2 before RsUtil.toSampleSize normalises
			// it.
			mySampleSize = (int)Math.floor(imageWidth / (float)Math.max(displayWidth, displayHeight));
			mySampleSize = RsUtil.toSampleSize(mySampleSize);
		}
		catch (IOException e){
			IoUtils.closeSilently(inputStream);
			onBitmapsThreadError(new RsError(e));
			return;
		}

		// Each pass decodes photo and mask at the current sample size; an OutOfMemoryError falls
		// through to doubling it, while I/O and RsError failures end the task immediately.
		while (mySampleSize <= MAX_SAMPLE_SIZE) {
			try {
				myPictureBitmap = readPhoto();
				// Frees any mask left from an earlier pass before a new one is decoded.
				if (myMaskBitmap != null) {
					myMaskBitmap.recycle();
				}

				// The mask is scaled relative to the photo just decoded, so readPhoto must run
				// first.
				myMaskBitmap = readMask(myPictureBitmap, 0);
				if (myPictureBitmap == null) {
					throw new RuntimeException("myPictureBitmap is null");
				}

				Bitmap bitmap = renderLandscapeBitmap();
				if (bitmap == null) {
					throw new RuntimeException("landscapeBitmap is null, landscape.url=" + myLandscapeInfo.getUrl());
				}

				myPixelBuffer = TextureUtil.createPixelBuffer(bitmap);
				// The pixels now live in the PixelBuffer, so the composited bitmap can be freed
				// right away.
				bitmap.recycle();
				Logger.log("PhotoTextureLoadTask, new PixelBuffer, Display: " + DeviceInfo.getScreenWidth() + " : " + DeviceInfo.getScreenHeight() + ", mySampleSize=" + mySampleSize);


				break;
			}
			catch (IOException e) {
				onBitmapsThreadError(new RsError(e));
				return;
			}
			catch (RsError e) {
				onBitmapsThreadError(e);
				return;
			}
			catch (OutOfMemoryError e){
				//try harder to fit into memory
			}
			finally {
				// Runs on success and on every failure, freeing whatever decoded bitmaps are still
				// held so the next attempt starts with free memory.
				recycleBitmaps();
			}
			mySampleSize *= 2;
		}
		// Reached only when every sample size up to MAX_SAMPLE_SIZE ran out of memory.
		if (mySampleSize > MAX_SAMPLE_SIZE){
			onBitmapsThreadError(new RsError("error", rs.lib.locale.RsLocale.get("Landscape load error")));
			return;
		}
		// Only the first myPixelBuffer.getWidth() entries of the backing array are zeroed.
		if (myCleanAlphaForFirstPixelRow){
			// Relies on the pixel buffer being an IntBuffer backed by an accessible array.
			IntBuffer intBuffer = (IntBuffer) myPixelBuffer.getBuffer();
			int[] array = intBuffer.array();
			int count = myPixelBuffer.getWidth();
			for (int i=0;i<count;i++) {
				array[i] = 0;
			}

		}
		onBitmapsThreadSuccess();

	}

	private void onBitmapsThreadError(final RsError e){
		// Error delivery is posted to the controller's thread so errorFinish never runs on the
		// worker thread.
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				Logger.bitmapLoadingThreadCount--;
				errorFinish(e);
			}
		});
	}

	private void onBitmapsThreadSuccess(){
		// If the controller is disposed, nothing is posted and the task is not finished from here.
		if (myThreadController.isDisposed()) return;
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				Logger.bitmapLoadingThreadCount--;
				// The task may already have finished, for example when it was cancelled, so
				// finish() must not run twice.
				if (myIsFinished) return;
				finish();
			}
		});
	}

	private void recycleBitmaps(){
		if (myPictureBitmap != null){
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}
		if (myMaskBitmap != null){
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
	}

	@Nullable
	private InputStream openInputStream(String path) throws IOException {
		// Returns null rather than throwing when the entry or file does not exist; callers turn
		// that into their own error.
		if (myZipFile != null){
			ZipEntry entry = myZipFile.getEntry(path);
			if (entry == null) return null;
			return myZipFile.getInputStream(entry);
		}

		File file = new File(myLandscapeDir, path);
		if (!file.exists()) return null;
		return new FileInputStream(file);
	}

	/**
	 * Combine photo and mask into final texture bitmap
	 */
	private Bitmap renderLandscapeBitmap(){
		Bitmap photoBitmap = myPictureBitmap;
		String landscapeLocalPath = myLandscapeInfo.getLocalPath();

		int width = photoBitmap.getWidth();
		int height = photoBitmap.getHeight();
		// Guards the size before compositing; zero or negative dimensions are treated as fatal.
		if (width <= 0 || height <= 0){
			throw new RuntimeException("Unexpected bitmap dimensions, width=" + width + ", height=" + height + ", landscapeLocalPath=" + landscapeLocalPath);
		}

		boolean isMask = true;
		if (myMaskBitmap == null){
			isMask = false;
		}

		if (!isMask) return photoBitmap;
		// The photo is decoded as a JPEG, so alpha has to be enabled before the mask can cut into
		// it.
		photoBitmap.setHasAlpha(true);
		Canvas canvas = new Canvas();
		canvas.setBitmap(photoBitmap);
		Paint paint = new Paint();
		// DST_OUT keeps the photo scaled by one minus the mask alpha, so opaque mask pixels become
		// fully transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(myMaskBitmap, 0, 0, paint);
		if (createMaskBitmap8) {
			myMaskBitmap8 = myMaskBitmap.extractAlpha();
		}
		myMaskBitmap.recycle();
		myMaskBitmap = null;
		if (myLandscapeInfo.getManifest().isOutlineBlurRequired()) {
			Bitmap blur1 = null;
			Bitmap blur2;
			try {
				// Halving and then restoring the size with filtering yields a blurred copy whose
				// alpha edge is softened.
				blur1 = Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth() / BLUR_FACTOR, photoBitmap.getHeight() / BLUR_FACTOR, true);
				if (blur1 == null) {
					throw new OutOfMemoryError("blur1 is null");
				}
				blur2 = Bitmap.createScaledBitmap(blur1, photoBitmap.getWidth(), photoBitmap.getHeight(), true);
			} catch (OutOfMemoryError e) {
				// Frees the intermediate before rethrowing, so the caller's retry loop starts with
				// that memory available.
				if (blur1 != null) {
					blur1.recycle();
				}
				throw e;
			}
			blur1.recycle();


			canvas = new Canvas();
			paint = new Paint();

			canvas.setBitmap(blur2);
			// SRC_ATOP draws the sharp photo only where the blurred copy has alpha, keeping the
			// photo's colours inside the soft outline.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

			canvas.drawBitmap(photoBitmap, 0, 0, paint);

			photoBitmap.recycle();
			photoBitmap = blur2;
		}

		Bitmap bitmap = photoBitmap;
		// Clears the field so recycleBitmaps does not free the bitmap now returned to the caller.
		myPictureBitmap = null;
		return bitmap;
	}

	/**
	 * If reset fails, for example because no valid mark exists, the stream is closed and the same
	 * entry is reopened from its start.
	 */
	private InputStream resetStream(InputStream inputStream, String path) throws IOException {
		try {
			inputStream.reset();
			return inputStream;
		} catch (IOException e){
			IoUtils.closeSilently(inputStream);
			return openInputStream(path);
		}
	}

	private Bitmap readPhoto () throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inMutable is required because renderLandscapeBitmap draws into the decoded photo through
		// a Canvas.
		options.inSampleSize = mySampleSize;
		options.inMutable = true;
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			inputStream = openInputStream("photo.jpg");
			if (inputStream == null) {
				throw new IOException("Error opening stream for photo.jpg");
			}
			if (!inputStream.markSupported()) {
				//wrap inputStream with mark supported stream
				inputStream = new BufferedInputStream(inputStream);
			}
			// Reading EXIF consumes part of the stream, so it is rewound before the full decode.
			int orientation = ExifUtils.getRotation(inputStream);
			inputStream = resetStream(inputStream, "photo.jpg");
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			if (bitmap == null) {
				// A file that cannot be decoded is deleted from a directory source so it can be
				// fetched again; archive entries are left untouched.
				removeBrokenFile("photo.jpg");
				throw new IOException("Can't load photo");
			}
			return BitmapUtil.rotate(bitmap, orientation);
		} catch (OutOfMemoryError e){
			if (bitmap != null) bitmap.recycle();
			throw e;
		} finally {
			IoUtils.closeSilently(inputStream);
		}

	}

	public Bitmap readMask(Bitmap pictureBitmap, int orientation) throws IOException, RsError {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			inputStream = openInputStream("mask.png");
			if (inputStream == null) {
				throw new IOException("Error opening stream for mask.png");
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			if (!inputStream.markSupported()) {
				//wrap inputStream with mark supported stream
				inputStream = new BufferedInputStream(inputStream);
			}
			// Marks the start with a read limit of the currently available bytes so the stream can
			// be rewound after the header-only decode.
			inputStream.mark(inputStream.available());
			BitmapFactory.decodeStream(inputStream, null, o);
			int iw = o.outWidth;
			int ih = o.outHeight;

			inputStream = resetStream(inputStream, "mask.png");
			BitmapFactory.Options opt = new BitmapFactory.Options();
			boolean needsScale = false;
			// A mask at least as large as the photo is subsampled by a power of two, e.g. 4000
			// against 1000 gives 4 and 3000 against 1000 gives 2. A smaller mask is decoded at
			// full size and scaled up afterwards.
			if (ih >= pictureBitmap.getHeight() && iw >= pictureBitmap.getWidth()) {
				int sampleFactor = Math.round((float)iw / pictureBitmap.getWidth());
				opt.inSampleSize = toNearestPower2(sampleFactor, false);
			} else {
				opt.inSampleSize = 1;
				needsScale = true;
			}
			inputStream = resetStream(inputStream, "mask.png");
			bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
			// On a null decode the task ends with the error.
			if (bitmap == null) {
				removeBrokenFile("mask.png");
				RsError error = new RsError("error", rs.lib.locale.RsLocale.get("Landscape load error"));
				error.setDetails("BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + opt + ", landscape.url=" + myLandscapeInfo.getUrl());
				Logger.report("mask_decode_error", "url=" + myLandscapeInfo.getUrl());
				throw error;
			}
			Bitmap scaledBitmap;

			// a mask smaller than the photo is scaled up to the photo width
			float scale = 1;
			if (needsScale) {
				scale = ((float)pictureBitmap.getWidth() / (float)iw);
			}
			// Only a rotation or an upscale creates a second bitmap; a downscaled or equal-size
			// mask is returned as decoded.
			if (orientation == 0 && !(scale > 1.0f)) return bitmap; // no need to rotate or scale

			try {
				Matrix matrix = new Matrix();
				matrix.setRotate(orientation);
				matrix.postScale(scale, scale);
				scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				bitmap.recycle();
			}
			catch(NullPointerException e) {
				double memory = MemoryUtil.getAvailableMemoryMb();
				int[] displaySize = rs.lib.util.DisplayUtil.getScreenSize(RsSystem.getInstance().getContext());
				String extra = "available memory: " + memory + ";" +
								"display: w=" + displaySize[0] + "h=" + displaySize[1] + ";" +
								String.format("mySampleSize: %d", mySampleSize) + ";" +
								String.format("photo: w=%d, h=%d", pictureBitmap.getWidth(), pictureBitmap.getHeight()) + ";" +
								String.format("mask: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight()) + ";" +
								String.format("orientation: %d", orientation) + ";";
				Logger.report("NPE in readMask 2", extra);
				// Rethrown as OutOfMemoryError so loadBitmaps treats it like memory exhaustion and
				// retries with a larger sample size.
				throw new OutOfMemoryError("NPE in read mask");
			}
			return scaledBitmap;
		} catch (OutOfMemoryError e){
			if (bitmap != null) bitmap.recycle();
			throw e;
		} finally {
			IoUtils.closeSilently(inputStream);
		}
	}

	private void removeBrokenFile(String fileName){
		if (myZipFile != null) return;
		Logger.log("PhotoTextureLoadTask", "removeBrokenFile: %s", fileName);
		File file = new File(myLandscapeDir, fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	public static int toNearestPower2 (int x, boolean higherOnly) {
		// Non-positive input yields 1. Otherwise log2 is rounded down or up, e.g. x = 6 gives 4,
		// or 8 when higherOnly is true.
		if (x <= 0) return 1;
		double log = Math.log(x) / Math.log(2);
		int y = (int) Math.pow(2, higherOnly ? Math.ceil(log) : Math.floor(log));
		return y;
	}

	public void setCleanAlphaForFirstPixelRow(boolean v) {
		myCleanAlphaForFirstPixelRow = v;
	}

	public Bitmap getMaskBitmap8 () {
		return myMaskBitmap8;
	}

	/**
	 * Collects construction options and applies cleanAlphaForFirstPixelRow to each task it
	 * creates.
	 */
	public static  class Builder extends BaseTextureLoadTask.Builder {
		private final BaseTexture myTexture;
		private final LandscapeInfo myLandscapeInfo;
		public boolean cleanAlphaForFirstPixelRow = false;

		public Builder(BaseTexture texture, LandscapeInfo info) {

			myTexture = texture;
			myLandscapeInfo = info;
		}

		@Override
		public BaseTextureLoadTask create() {
			PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeInfo);
			task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
			return task;
		}

	}

}
