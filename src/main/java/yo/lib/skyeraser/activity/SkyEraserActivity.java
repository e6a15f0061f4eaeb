/*
 * onCreate picks the mode from the intent action and leaves either photoUri or info set. Every
 * later step branches on whether info is null: openPhoto reads from the picked uri or from the
 * landscape's photo.jpg, save either writes a new zip or rewrites the manifest, and
 * finishWithLandscape either builds a new LandscapeInfo or reuses the old one. The view is built
 * in code: the photo scaled to the screen width, a name field, and Cancel and Save buttons. On
 * success, save registers the landscape in LandscapeInfoCollection before returning the result.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.Enumeration;

import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadTask;
import rs.lib.util.StreamUtil;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.system.gallery.LandscapeInfoHelper;
import yo.lib.utils.ExifUtils;

/**
 * The photo landscape editor, as plain as its callers need. Opened with ACTION_OPEN_NEW_PHOTO and
 * a photo uri, it makes a new landscape of the user's (LandscapeStorage kind 1, ID.yla: the photo
 * turned as its EXIF asks, a plain mask whose upper half, the sky, is erased, and a manifest with
 * the name typed); opened with a landscape id (createIntent), it renames that landscape. Save
 * answers RESULT_OK with the landscape id as data, "extra_has_changes", "param_landscape_updated"
 * and the "extra_params" it was given; back answers RESULT_CANCELED.
 */
public class SkyEraserActivity extends AppCompatActivity {
	/**
	 * onCreate compares the action with this string; any other action means the intent data is a
	 * landscape id.
	 */
	public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
	/**
	 * Limit on the longer side of the stored photo, reached through readPhoto's power-of-two
	 * sampling.
	 */
	private static final int MAX_PHOTO_SIZE = 2048;
	/**
	 * Set only in new-photo mode; info is set only in rename mode.
	 */
	private Uri photoUri;
	private LandscapeInfo info;
	private EditText nameView;
	/**
	 * Non-null while a save runs, so further taps on Save are ignored.
	 */
	private ThreadTask<Boolean> saveTask;

	/**
	 * The id travels as the intent data, and onCreate reads it back with getDataString.
	 */
	public static Intent createIntent(Context context, String landscapeId) {
		Intent intent = new Intent(context, SkyEraserActivity.class);
		intent.setData(Uri.parse(landscapeId));
		return intent;
	}

	public static void startForResult(Activity activity, String landscapeId, int requestCode) {
		activity.startActivityForResult(createIntent(activity, landscapeId), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String name;
		if (ACTION_OPEN_NEW_PHOTO.equals(intent.getAction())) {
			photoUri = intent.getData();
			name = getDisplayName(photoUri);
		} else {
			String id = intent.getDataString();
			info = LandscapeInfoCollection.geti().get(id);
			// A collection entry without a manifest is loaded again through the helper; if there
			// is still no info, the activity closes before building any view.
			if (info == null || !info.hasManifest()) info = new LandscapeInfoHelper().loadInfo(id);
			if (info == null) {
				finish();
				return;
			}
			name = info.getManifest().getName();
		}
		setTitle(RsLocale.get("Photo landscape"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView photoView = new ImageView(this);
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		photoView.setBackgroundColor(Color.DKGRAY);
		// A null bitmap, when the photo can't be read, leaves the image view empty.
		photoView.setImageBitmap(readPhoto(getResources().getDisplayMetrics().widthPixels));
		// Height 0 with weight 1 gives the photo all the space above the name field and the
		// buttons.
		root.addView(photoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		nameView = new EditText(this);
		nameView.setSingleLine(true);
		nameView.setHint(RsLocale.get("Name"));
		nameView.setText(name);
		root.addView(nameView);
		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(RsLocale.get("Cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button save = new Button(this);
		save.setText(RsLocale.get("Save"));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private void save() {
		if (saveTask != null) return;
		final String name = nameView.getText().toString().trim();
		// Only used for a new landscape; a rename never removes anything.
		final boolean removeSource = getIntent().getBooleanExtra("param_remove_source", false);
		// Either the existing landscape's local path, or a new ID.yla in the user folder (kind 1)
		// named photo_ plus the current milliseconds. It is fixed before the task starts, so
		// doFinish reports the same file.
		final File file = info != null ? new File(info.getLocalPath()) : new LandscapeStorage(this).getFile("photo_" + System.currentTimeMillis(), 1);
		saveTask = new ThreadTask<Boolean>() {
			@Override
			protected void doRun() {
				try {
					if (info == null) {
						writeNewLandscape(file, name);
						if (removeSource) removeSource();
						setResult(true);
					} else {
						setResult(rename(file, name));
					}
				} catch (IOException | JSONException e) {
					// Checked exceptions are rethrown unchecked so that they can leave doRun.
					throw new RuntimeException(e);
				}
			}

			@Override
			protected void doFinish(TaskEvent e) {
				// Cleared on every outcome, so Save can be tried again after an error.
				saveTask = null;
				if (!isSuccess()) {
					android.widget.Toast.makeText(SkyEraserActivity.this, RsLocale.get("Error"), android.widget.Toast.LENGTH_LONG).show();
					return;
				}
				// In rename mode the existing info is reused, and this id only matters for a new
				// landscape.
				finishWithLandscape(Uri.fromFile(file).toString(), getResult());
			}
		};
		saveTask.start();
	}

	private void finishWithLandscape(String id, boolean changed) {
		LandscapeInfo result = info;
		if (result == null) {
			result = new LandscapeInfo(id);
			// A new landscape gets a fresh LandscapeInfo with empty local info.
			result.setLocalInfo(new LocalLandscapeInfo());
		}
		try {
			// The manifest is read again only when something was written; an unchanged rename
			// keeps the info as it was.
			if (changed) result.readManifest();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Registered so that callers looking up the returned id find it.
		LandscapeInfoCollection.geti().put(result);
		Intent data = new Intent();
		data.setData(Uri.parse(result.getId()));
		data.putExtra("extra_has_changes", changed);
		data.putExtra("param_landscape_updated", changed);
		Bundle params = getIntent().getBundleExtra("extra_params");
		if (params != null) data.putExtra("extra_params", params);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The photo as shown, no wider than maxWidth; null when it can't be read.
	 */
	private Bitmap readPhoto(int maxWidth) {
		try {
			int rotation;
			// The stream is opened three times, once each for the EXIF rotation, the size and the
			// decoding, because each read uses the stream up.
			try (InputStream in = openPhoto()) {
				rotation = ExifUtils.getRotation(in);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (InputStream in = openPhoto()) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Example: a 4000 x 3000 photo with maxWidth 2048 needs 4000 / 2 = 2000, so sample
			// size 2 and a 2000 x 1500 bitmap; with maxWidth 1080 it goes to 4 and 1000 x 750. The
			// longer side is compared whatever the orientation.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxWidth) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap;
			try (InputStream in = openPhoto()) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}
			// The rotation is applied after decoding; 90 or 270 degrees swaps width and height.
			if (bitmap == null || rotation == 0) return bitmap;
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (IOException e) {
			// Any read error gives null; the preview then shows nothing, and writeNewLandscape
			// turns it into an IOException.
			return null;
		}
	}

	private InputStream openPhoto() throws IOException {
		InputStream in = info != null ? info.openFile("photo.jpg") : getContentResolver().openInputStream(photoUri);
		// A null stream from the resolver becomes an IOException, so callers handle it with the
		// other read errors.
		if (in == null) throw new IOException("Can't open " + photoUri);
		return in;
	}

	/**
	 * The zip of manifest.json, photo.jpg and mask.png; the mask is opaque (erased) over the upper
	 * half of the photo.
	 */
	private void writeNewLandscape(File file, String name) throws IOException, JSONException {
		Bitmap photo = readPhoto(MAX_PHOTO_SIZE);
		if (photo == null) throw new IOException("Can't read the photo " + photoUri);
		// The mask matches the rotated photo and starts fully transparent; the white rectangle
		// over rows 0 to height / 2 (0 to 768 for a 1536-pixel-high photo) marks the erased sky.
		Bitmap mask = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		new Canvas(mask).drawRect(0, 0, mask.getWidth(), mask.getHeight() / 2f, paint);
		JSONObject manifest = new JSONObject();
		manifest.put("name", name);
		file.getParentFile().mkdirs();
		// The entries are written in the order manifest.json, photo.jpg at JPEG quality 90, then
		// mask.png.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("manifest.json"));
			zip.write(manifest.toString().getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
			zip.putNextEntry(new ZipEntry("mask.png"));
			mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
		} catch (IOException e) {
			// The partly written zip is deleted so that no broken landscape file is left, and then
			// the error is passed on.
			file.delete();
			throw e;
		}
	}

	private void removeSource() {
		// A file uri is deleted from the file system; any other scheme goes through the content
		// resolver.
		if ("file".equals(photoUri.getScheme())) {
			new File(photoUri.getPath()).delete();
		} else {
			getContentResolver().delete(photoUri, null, null);
		}
	}

	/**
	 * Writes the name into the manifest of the landscape (its folder or its zip); false when the
	 * name is the same.
	 */
	private boolean rename(File file, String name) throws IOException, JSONException {
		JSONObject manifest;
		try (InputStream in = info.openFile("manifest.json")) {
			manifest = new JSONObject(StreamUtil.readString(in));
		}
		// The same name writes nothing and returns false, so the result reports no changes.
		if (name.equals(manifest.optString("name"))) return false;
		manifest.put("name", name);
		byte[] bytes = manifest.toString().getBytes("UTF-8");
		// A landscape kept as a folder has its manifest.json overwritten in place.
		if (file.isDirectory()) {
			try (OutputStream out = new FileOutputStream(new File(file, "manifest.json"))) {
				out.write(bytes);
			}
			return true;
		}
		// A zip is rebuilt in a temporary file next to it, new manifest first and then every other
		// entry copied unchanged, and then renamed over the original.
		File temp = new File(file.getPath() + ".tmp");
		try (ZipFile source = new ZipFile(file); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
			zip.putNextEntry(new ZipEntry("manifest.json"));
			zip.write(bytes);
			for (Enumeration<? extends ZipEntry> entries = source.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().equals("manifest.json")) continue;
				// The new entry takes only the name, so the stream compresses the data afresh
				// instead of reusing the source entry's sizes.
				zip.putNextEntry(new ZipEntry(entry.getName()));
				try (InputStream in = source.getInputStream(entry)) {
					byte[] buffer = new byte[16384];
					for (int n; (n = in.read(buffer)) != -1; ) zip.write(buffer, 0, n);
				}
			}
		}
		if (!temp.renameTo(file)) throw new IOException("Can't write " + file);
		return true;
	}

	/**
	 * The name of the picked file without its extension, "Photo" when the provider gives none.
	 */
	private String getDisplayName(Uri uri) {
		String name = null;
		if ("file".equals(uri.getScheme())) {
			name = uri.getLastPathSegment();
		} else {
			try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
			} catch (RuntimeException e) {
				// A provider that fails the query is treated like one that gives no name.
				name = null;
			}
		}
		if (name == null || name.isEmpty()) return RsLocale.get("Photo");
		int dot = name.lastIndexOf('.');
		// Example: "IMG_0042.jpg" gives "IMG_0042", "a.b.jpg" gives "a.b", and ".hidden" is kept
		// whole because its only dot is at index 0.
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
