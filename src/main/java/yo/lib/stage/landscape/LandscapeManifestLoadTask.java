package yo.lib.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import rs.lib.download2.OkHttpUtil;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;

/**
 * Reads the manifest of a landscape into its info, and makes the info known to
 * LandscapeInfoCollection. A photo landscape of the server gets its manifest.json downloaded into
 * its folder first.
 */
public class LandscapeManifestLoadTask extends WorkerTask {
	private final String landscapeId;
	private LandscapeInfo info;

	public LandscapeManifestLoadTask(String landscapeId) {
		this.landscapeId = landscapeId;
	}

	@Override
	protected void doStart() {
		info = LandscapeInfoCollection.geti().get(landscapeId);
		if (info == null) info = new LandscapeInfo(landscapeId);
		super.doStart();
	}

	@Override
	protected void doRun() {
		try {
			File manifest = new File(info.getLocalPath(), "manifest.json");
			if (LandscapeInfo.isServerLandscape(landscapeId) && !manifest.exists()) {
				try (InputStream in = OkHttpUtil.openStream(Uri.parse(landscapeId + "/manifest.json"))) {
					if (in == null) throw new IOException("Can't download the manifest of " + landscapeId);
					manifest.getParentFile().mkdirs();
					Files.copy(in, manifest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			info.readManifest();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (isSuccess()) LandscapeInfoCollection.geti().put(info);
	}
}
