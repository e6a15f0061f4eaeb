package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import rs.lib.RsError;
import rs.lib.download2.HttpDownloader;
import rs.lib.download2.InternetAccessLock;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;

/**
 * Downloads a url whose answer is a JSON array, on a worker thread, and finishes on the thread
 * that made the task. A retry downloads the url again.
 */
public class JsonDownloadTask extends Task {
	private final String myUrl;
	private JSONArray myJsonArray;
	private int mySerial;

	public JsonDownloadTask(String url) {
		myUrl = url;
	}

	@Override
	protected void doStart() {
		request();
	}

	@Override
	protected void doRetry(boolean manual) {
		request();
	}

	private void request() {
		// Each request gets a new serial. An older request's answer is dropped on arrival.
		final int serial = ++mySerial;
		// Read on the calling thread; the worker posts its finish back to it.
		final ThreadController owner = myThreadController;
		new Thread(new Runnable() {
			@Override
			public void run() {
				RsError error = null;
				JSONArray array = null;
				if (InternetAccessLock.isLocked()) {
					error = new RsError("internetAccessLocked", RsLocale.get("Update error"));
				} else {
					Request request = new Request.Builder().url(myUrl).build();
					// try-with-resources closes the response on every path.
					try (Response response = HttpDownloader.getSharedClient().newCall(request).execute()) {
						String text = response.body().string();
						// A non-2xx answer becomes httpError with its code, for example "HTTP
						// 404".
						if (response.isSuccessful()) array = new JSONArray(text);
						else error = new RsError("httpError", "HTTP " + response.code());
					} catch (IOException e) {
						error = new RsError(e.getClass().getName(), e, RsLocale.get("Connection error"));
					} catch (JSONException e) {
						error = new RsError("parseError", e, RsLocale.get("Update error"));
					}
				}
				final RsError resultError = error;
				final JSONArray result = array;
				Runnable finish = new Runnable() {
					@Override
					public void run() {
						// A cancelled task, or an answer a retry has replaced, is left.
						if (isFinished() || serial != mySerial) return;
						// Set on error too (null then), so getJsonArray is null after a failure.
						myJsonArray = result;
						if (resultError != null) errorFinish(resultError);
						else done();
					}
				};
				// With no thread controller, the finish runs on the worker thread.
				if (owner != null) owner.post(finish);
				else finish.run();
			}
		}, "JsonDownloadTask").start();
	}

	public String getUrl() {
		return myUrl;
	}

	/**
	 * The answer; null before success.
	 */
	public JSONArray getJsonArray() {
		return myJsonArray;
	}
}
