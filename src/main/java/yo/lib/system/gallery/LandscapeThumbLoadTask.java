package yo.lib.system.gallery;

import android.os.AsyncTask;

import java.io.File;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Makes the thumbnail of a landscape in the background: execute(localPath, width, height); the
 * listener gets the file on the main thread.
 */
public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
	private LandscapeInfo info;
	private File thumbDir;
	private OnThumbResultListener listener;

	public interface OnThumbResultListener {
		void onThumbFileReady(File thumbFile);
	}

	public void setLandscapeInfo(LandscapeInfo info) {
		this.info = info;
	}

	public void setThumbDir(File thumbDir) {
		this.thumbDir = thumbDir;
	}

	public void setThumbResultListener(OnThumbResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected File doInBackground(String... params) {
		// params are localPath, width and height as strings; a non-number throws
		// NumberFormatException. The info and folder must be set before execute.
		return new LandscapeThumbnailHelper(thumbDir).createThumbnail(params[0], info, Integer.parseInt(params[1]), Integer.parseInt(params[2]));
	}

	@Override
	protected void onPostExecute(File file) {
		// Null means no thumbnail; the listener is then not called.
		if (file != null && listener != null) listener.onThumbFileReady(file);
	}
}
