package yo.lib.system.gallery;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Reads the landscapes of a folder (its .yla files and landscape folders), newest first; those
 * that can't be read are left out.
 */
public class LocalLandscapeInfoLoader extends AsyncTaskLoader<List<LandscapeInfo>> {
	public File landscapeDir;

	public LocalLandscapeInfoLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<LandscapeInfo> loadInBackground() {
		List<LandscapeInfo> result = new ArrayList<>();
		File[] files = landscapeDir.listFiles();
		// A missing or unlistable folder gives an empty list rather than an error.
		if (files == null) return result;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		LandscapeInfoHelper helper = new LandscapeInfoHelper();
		for (File file : files) {
			// A plain file counts only with the .yla ending, but every folder is tried; an entry
			// whose manifest can't be read yields null and is dropped.
			if (file.isFile() && !file.getName().endsWith(".yla")) continue;
			LandscapeInfo info = helper.loadInfo(Uri.fromFile(file).toString());
			if (info != null) result.add(info);
		}
		return result;
	}
}
