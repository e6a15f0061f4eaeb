/*
 * Opens a streaming GET through the shared downloader client. It returns `null` when access is
 * locked, when the response is missing or not successful, or on a malformed URL or I/O failure;
 * these failures are logged.
 */
package rs.lib.download2;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import rs.lib.Logger;

public class OkHttpUtil {
	public static InputStream openStream (Uri uri) {
		log("fromOKHttp: uri=%s", uri);
		InputStream is = null;
		try {
			okhttp3.OkHttpClient client = HttpDownloader.getSharedClient();
			URL url = new URL(uri.toString());
			okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
			// The lock is checked after the request is built, so a malformed URL is still logged
			// while locked.
			if (InternetAccessLock.isLocked()) {
				return null;
			}

			okhttp3.Response response = client.newCall(request).execute();
			if (response == null) {
				log("fromOKHttp: response null");
				return null;
			}

			// On success the caller owns the body stream, and closing it releases the response.
			if (response.isSuccessful()) {
				is = response.body().byteStream();
			}
			else {
				log("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
				response.close();
				return null;
			}

		} catch (MalformedURLException e) {
			Logger.logException(e);
		}
		catch (IOException e) {
			Logger.logException(e);
		}

		return is;
	}

	private static void log(String message, Object... args) {
		Logger.log(String.format("OkHttpUtil: " + message, args));
	}
}
