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
 * LandscapeInfoCollection. A photo landscape of the server gets its photo.jpg, mask.png and
 * manifest.json downloaded into its folder first (those it lacks).
 */
public class LandscapeManifestLoadTask extends WorkerTask {
	private final String landscapeId;
	private LandscapeInfo info;

	public LandscapeManifestLoadTask(String landscapeId) {
		this.landscapeId = landscapeId;
	}

	@Override
	protected void doStart() {
		// The known info is reused, so the manifest lands on the instance others already hold.
		info = LandscapeInfoCollection.geti().get(landscapeId);
		// A new info joins the collection only on success, in doFinish.
		if (info == null) info = new LandscapeInfo(landscapeId);
		super.doStart();
	}

	@Override
	protected void doRun() {
		try {
			for (String name : new String[] {"photo.jpg", "mask.png", "manifest.json"}) {
				File file = new File(info.getLocalPath(), name);
				// Only server landscapes download, and only files not in the folder yet; the rest
				// just read the manifest.
				if (!LandscapeInfo.isServerLandscape(landscapeId) || file.exists()) continue;
				try (InputStream in = OkHttpUtil.openStream(Uri.parse(landscapeId + "/" + name))) {
					if (in == null) throw new IOException("Can't download " + name + " of " + landscapeId);
					file.getParentFile().mkdirs();
					// a whole file or none: the organizer's card and the main screen may load it at once
					File part = File.createTempFile(name, ".part", file.getParentFile());
					Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
				}
			}
			// Read after the downloads, so a server landscape's manifest.json is already on the
			// device.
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
