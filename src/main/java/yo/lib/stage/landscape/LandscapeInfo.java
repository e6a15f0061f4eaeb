package yo.lib.stage.landscape;

import android.net.Uri;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.RsSystem;
import rs.lib.util.StreamUtil;
import yo.lib.model.server.LandscapeServer;

/**
 * A landscape known by its id, of one of three kinds:
 * - built-in: an id NAMESPACE.NAME (no "://", not a path), shipped in the assets under
 *   landscape/NAME, where its name alone identifies it (normalizeUrl);
 * - a photo landscape of the landscape server: an http(s) url, downloaded into the folder
 *   LandscapeServer.resolveFile("landscape/SHORT_ID");
 * - a landscape file on the device: a path or a file:// url of a .yla zip or of a folder.
 * Each holds manifest.json (see LandscapeManifest); photo landscapes also photo.jpg and mask.png.
 */
public class LandscapeInfo {
	private final String id;
	private final String localPath;
	private LandscapeManifest manifest;
	private LocalLandscapeInfo localInfo;

	public LandscapeInfo(String id) {
		this(id, isNativeId(id) ? "landscape/" + normalizeUrl(id)
				: isServerLandscape(id) ? LandscapeServer.resolveFile("landscape/" + Uri.parse(id).getLastPathSegment()).getPath()
				: Uri.parse(id).getPath());
	}

	public LandscapeInfo(String id, String localPath) {
		this.id = id;
		this.localPath = localPath;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return id;
	}

	/**
	 * The asset folder of a built-in landscape, else the file or folder on the device.
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * The file or folder on the device, null for a built-in landscape.
	 */
	public String getResolvedLocalPath() {
		return isNative() ? null : localPath;
	}

	public LandscapeManifest getManifest() {
		return manifest;
	}

	public void setManifest(LandscapeManifest value) {
		manifest = value;
	}

	public boolean hasManifest() {
		return manifest != null;
	}

	/**
	 * Null while the landscape is not on the device.
	 */
	public LocalLandscapeInfo getLocalInfo() {
		return localInfo;
	}

	public void setLocalInfo(LocalLandscapeInfo value) {
		localInfo = value;
	}

	public boolean isNative() {
		return isNativeId(id);
	}

	/**
	 * A landscape file of the user's, which the photo editor can open.
	 */
	public boolean isEditable() {
		// An id starting with "#" is neither built-in nor a server one, so it counts as editable.
		return !isNative() && !isServerLandscape(id);
	}

	/**
	 * Opens a file of the landscape: in its asset folder, its zip, or its folder.
	 */
	public InputStream openFile(String name) throws IOException {
		// Asset paths have no leading slash, e.g. "landscape/forest/manifest.json".
		if (isNative()) return RsSystem.getInstance().getContext().getAssets().open(localPath + "/" + name);
		File file = new File(localPath);
		// A folder, or a path that does not exist yet, is read as a folder.
		if (!file.isFile()) return new FileInputStream(new File(file, name));
		final ZipFile zip = new ZipFile(file);
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			// No stream will own the zip here, so it is closed before throwing.
			zip.close();
			throw new IOException(name + " not found in " + localPath);
		}
		// Closing the stream also closes the zip, so callers close only the stream.
		return new java.io.FilterInputStream(zip.getInputStream(entry)) {
			@Override
			public void close() throws IOException {
				super.close();
				zip.close();
			}
		};
	}

	/**
	 * Reads the landscape's manifest.json into the info.
	 */
	public LandscapeManifest readManifest() throws IOException {
		try (InputStream in = openFile("manifest.json")) {
			manifest = LandscapeManifest.parse(StreamUtil.readString(in));
			return manifest;
		} catch (JSONException e) {
			// JSON errors become IOException, so callers handle one kind of failure; manifest
			// keeps its old value.
			throw new IOException("Bad manifest of " + id, e);
		}
	}

	static boolean isNativeId(String id) {
		return !id.contains("://") && !id.startsWith("/") && !id.startsWith("#");
	}

	/**
	 * The form in which two ids of one landscape are equal: a built-in landscape's name, else the
	 * id as it is.
	 */
	public static String normalizeUrl(String id) {
		if (id == null || !isNativeId(id)) return id;
		// The text after the last dot: "ns.forest" gives "forest"; with no dot lastIndexOf is -1
		// and the id stays whole.
		return id.substring(id.lastIndexOf('.') + 1);
	}

	/**
	 * Whether the id is a photo landscape of the landscape server.
	 */
	public static boolean isServerLandscape(String id) {
		// Any id starting with "http" counts, https included.
		return id != null && id.startsWith("http");
	}

	@Override
	public String toString() {
		return "LandscapeInfo[" + id + "]";
	}
}
