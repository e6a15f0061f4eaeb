package yo.lib.model.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import rs.lib.RsError;
import rs.lib.download2.HttpDownloader;
import rs.lib.download2.InternetAccessLock;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;

/**
 * Gets one JSON answer of the server on a worker thread and finishes on the thread that made the
 * task. Errors: an IOException gives its class name as the id (e.g.
 * "java.net.UnknownHostException"), an error answer {"error": {"id", "message"}} its own id,
 * a locked internet access "internetAccessLocked".
 */
public abstract class ServerRequestTask extends Task {
	private String myUrl;
	private String myText;
	private JSONObject myJson;
	/**
	 * Stays -1 until an answer carries a max-age.
	 */
	private int myMaxAgeSec = -1;
	private int mySerial;

	/**
	 * The url to get; called on the task's thread at each start and retry.
	 */
	protected abstract String createUrl();

	/**
	 * Takes the answer on the task's thread; the task is done afterwards.
	 */
	protected abstract void onAnswer(JSONObject json) throws RsError;

	@Override
	protected void doStart() {
		request();
	}

	@Override
	protected void doRetry(boolean manual) {
		request();
	}

	private void request() {
		myUrl = createUrl();
		// Each start or retry gets a new serial, so answers to earlier requests are dropped on
		// arrival.
		final int serial = ++mySerial;
		final String url = myUrl;
		// Taken on the starting thread so the answer can be posted back to it.
		final ThreadController owner = myThreadController;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network call runs on this new thread, not on the task's thread.
				final Answer answer = load(url);
				Runnable finish = new Runnable() {
					@Override
					public void run() {
						// A cancelled task, or an answer to a request a retry has replaced, is left.
						if (isFinished() || serial != mySerial) return;
						finishWith(answer);
					}
				};
				// Without a controller, the task finishes on the worker thread itself.
				if (owner != null) owner.post(finish);
				else finish.run();
			}
		}, "ServerRequestTask").start();
	}

	private void finishWith(Answer answer) {
		// The text and max-age are kept for error answers too; the json stays null for them.
		myText = answer.text;
		myMaxAgeSec = answer.maxAgeSec;
		myJson = answer.json;
		RsError error = answer.error;
		if (error == null) {
			try {
				// An RsError from onAnswer turns a good answer into an error finish.
				onAnswer(myJson);
			} catch (RsError e) {
				error = e;
			}
		}
		if (error != null) errorFinish(error);
		else done();
	}

	private static class Answer {
		String text;
		JSONObject json;
		int maxAgeSec = -1;
		RsError error;
	}

	private static Answer load(String url) {
		Answer answer = new Answer();
		if (InternetAccessLock.isLocked()) {
			answer.error = new RsError("internetAccessLocked", RsLocale.get("Update error"));
			return answer;
		}
		Request request = new Request.Builder().url(url).build();
		// try-with-resources closes the response even when reading fails.
		try (Response response = HttpDownloader.getSharedClient().newCall(request).execute()) {
			answer.text = response.body().string();
			String cacheControl = response.header("Cache-Control");
			// Only a header that starts with max-age is read. "max-age=600" gives 600; a header
			// with other directives first leaves -1.
			if (cacheControl != null && cacheControl.startsWith("max-age=")) {
				answer.maxAgeSec = Integer.parseInt(cacheControl.substring("max-age=".length()).trim());
			}
			// The body is parsed for both success and error answers; a body that is not JSON gives
			// "parseError".
			JSONObject json = new JSONObject(answer.text);
			if (response.isSuccessful()) {
				answer.json = json;
			} else {
				String id = JsonUtil.getString(json, "error/id");
				// An error answer without an id gives "httpError".
				answer.error = new RsError(id != null ? id : "httpError", JsonUtil.getString(json, "error/message"));
			}
		} catch (IOException e) {
			// The exception class name becomes the error id, e.g.
			// "java.net.SocketTimeoutException".
			answer.error = new RsError(e.getClass().getName(), e, RsLocale.get("Connection error"));
		} catch (JSONException | NumberFormatException e) {
			answer.error = new RsError("parseError", e, RsLocale.get("Update error"));
		}
		return answer;
	}

	public String getUrl() {
		return myUrl;
	}

	/**
	 * The answer as the server sent it.
	 */
	protected String getText() {
		return myText;
	}

	protected JSONObject getAnswer() {
		return myJson;
	}

	/**
	 * The max-age of the answer's Cache-Control header, -1 when it has none.
	 */
	protected int getMaxAgeSec() {
		return myMaxAgeSec;
	}
}
