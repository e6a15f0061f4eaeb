/*
 * Removes each listed landscape's local path on a background thread once the loader starts. It
 * then replaces its item list with only the landscapes whose removal succeeded. Callers set the
 * items before starting it, and the loader's result is the same list that getItems() returns
 * afterwards.
 */
package yo.lib.system.gallery;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Deletes the files of the given landscapes off the main thread; getItems() then tells the
 * landscapes that were deleted.
 */
public class DeleteLandscapesLoader extends AsyncTaskLoader<Object> {
	private List<LandscapeInfo> items = new ArrayList<>();

	public DeleteLandscapesLoader(Context context) {
		super(context);
	}

	public void setItems(List<LandscapeInfo> items) {
		this.items = items;
	}

	public List<LandscapeInfo> getItems() {
		return items;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public Object loadInBackground() {
		List<LandscapeInfo> deleted = new ArrayList<>();
		for (LandscapeInfo info : items) {
			// A landscape counts as deleted only when its top file or folder is gone.
			if (delete(new File(info.getLocalPath()))) deleted.add(info);
		}
		items = deleted;
		return deleted;
	}

	/**
	 * Works depth-first because a folder can be deleted only when it is empty; listFiles gives
	 * null for a plain file, which ends the recursion.
	 */
	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		return file.delete();
	}
}
