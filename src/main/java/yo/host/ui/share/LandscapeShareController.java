/*
 * open takes the landscape now on the main screen's stage and builds an ACTION_SEND intent for it.
 * It starts a chooser through the fragment and then fires onFinishSignal right away, not when the
 * user finishes sharing. dispose drops all listeners and the fragment, so open must not be called
 * after it.
 */
package yo.host.ui.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import yo.app.activity.MainFragment;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Shares the landscape of the main screen: a landscape file of the user's goes as the file, any
 * other as its name and address. onFinishSignal tells that the share menu is done.
 */
public class LandscapeShareController {
	public Signal onFinishSignal = new Signal();
	private MainFragment fragment;

	public LandscapeShareController(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void open() {
		LandscapeInfo info = fragment.getAppController().getView().screen.yoStage.getLandscape().info;
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (info.isEditable()) {
			File file = new File(info.getLocalPath());
			Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file) : FileProvider.getUriForFile(fragment.getActivity(), "yo.app.fileprovider", file);
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// Lets the receiving app read the content Uri.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			String name = info.getManifest() != null ? info.getManifest().getName() : info.getId();
			intent.setType("text/plain");
			// Server landscapes get their id after the name; for any other landscape the text is
			// the name alone.
			intent.putExtra(Intent.EXTRA_TEXT, LandscapeInfo.isServerLandscape(info.getId()) ? name + " " + info.getId() : name);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, RsLocale.get("Landscape"));
		fragment.startActivity(Intent.createChooser(intent, RsLocale.get("Share")));
		onFinishSignal.dispatch(null);
	}

	public void dispose() {
		onFinishSignal.removeAll();
		fragment = null;
	}
}
