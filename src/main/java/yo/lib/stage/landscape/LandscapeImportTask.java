package yo.lib.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import rs.lib.RsSystem;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import yo.lib.model.server.LandscapeServer;

/**
 * Imports a landscape file (.yla, a zip holding manifest.json and the landscape's files) from a
 * content or file uri into the local landscapes (the folder "imported" of the landscape storage),
 * and makes it known to LandscapeInfoCollection under its new file:// id, getResultUri().
 */
public class LandscapeImportTask extends WorkerTask {
	private final Uri uri;
	private LandscapeInfo info;

	public LandscapeImportTask(Uri uri) {
		this.uri = uri;
	}

	@Override
	protected void doRun() {
		File dir = LandscapeServer.resolveFile("imported");
		String name = uri.getLastPathSegment();
		if (!name.endsWith(".yla")) name += ".yla";
		// getName drops any folders in the segment, so the file lands directly in dir.
		File file = new File(dir, new File(name).getName());
		try {
			dir.mkdirs();
			try (InputStream in = RsSystem.getInstance().getContext().getContentResolver().openInputStream(uri);
				 OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			}
			LandscapeInfo imported = new LandscapeInfo(Uri.fromFile(file).toString());
			imported.readManifest();
			imported.setLocalInfo(new LocalLandscapeInfo());
			info = imported;
		} catch (IOException e) {
			// A failed copy or a bad manifest deletes the copied file and leaves info null.
			file.delete();
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected void doFinish(TaskEvent e) {
		// doRun leaves the collection alone; the info is added here, on success only.
		if (info != null && isSuccess()) LandscapeInfoCollection.geti().put(info);
	}

	public Uri getResultUri() {
		// Null until the import has succeeded.
		return info == null ? null : Uri.parse(info.getId());
	}
}
