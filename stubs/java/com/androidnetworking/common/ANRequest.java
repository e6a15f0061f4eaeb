/*
 * Small working replacement of Fast Android Networking (not served): a download request run on
 * the OkHttp client that AndroidNetworking was initialised with. Progress, completion and errors
 * are delivered on the main thread; a cancelled request delivers nothing more.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
	private static final Set<ANRequest> running = new HashSet<>();
	private static final Handler main = new Handler(Looper.getMainLooper());

	private final DownloadBuilder builder;
	private volatile DownloadProgressListener progressListener;
	private volatile boolean cancelled;
	private Call call;

	private ANRequest(DownloadBuilder builder) {
		this.builder = builder;
	}

	public static class DownloadBuilder {
		private final String url;
		private final String dirPath;
		private final String fileName;
		private final Request.Builder request = new Request.Builder();

		public DownloadBuilder(String url, String dirPath, String fileName) {
			this.url = url;
			this.dirPath = dirPath;
			this.fileName = fileName;
		}

		public DownloadBuilder setTag(Object tag) {
			request.tag(tag);
			return this;
		}

		public DownloadBuilder setPriority(Priority priority) {
			return this;
		}

		public DownloadBuilder addHeaders(String name, String value) {
			request.addHeader(name, value);
			return this;
		}

		public ANRequest build() {
			return new ANRequest(this);
		}
	}

	public void setDownloadProgressListener(DownloadProgressListener listener) {
		progressListener = listener;
	}

	public void startDownload(final DownloadListener listener) {
		Request request;
		try {
			request = builder.request.url(builder.url).build();
		} catch (IllegalArgumentException e) {
			deliver(listener, new ANError("badUrl", null, e));
			return;
		}
		synchronized (running) {
			running.add(this);
		}
		call = AndroidNetworking.getClient().newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call c, IOException e) {
				deliver(listener, new ANError("connectionError", null, e));
			}

			@Override
			public void onResponse(Call c, Response response) {
				if (!response.isSuccessful()) {
					deliver(listener, new ANError("responseFromServerError", response, null));
					return;
				}
				try {
					save(response);
					deliver(listener, null);
				} catch (IOException e) {
					deliver(listener, new ANError("connectionError", null, e));
				} finally {
					response.close();
				}
			}
		});
	}

	private void save(Response response) throws IOException {
		File dir = new File(builder.dirPath);
		dir.mkdirs();
		final long total = response.body().contentLength();
		long done = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = response.body().byteStream();
			 OutputStream out = new FileOutputStream(new File(dir, builder.fileName))) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled) throw new IOException("cancelled");
				out.write(buffer, 0, n);
				done += n;
				final long downloaded = done;
				main.post(new Runnable() {
					@Override
					public void run() {
						DownloadProgressListener l = progressListener;
						if (l != null && !cancelled) l.onProgress(downloaded, total);
					}
				});
			}
		}
	}

	private void deliver(final DownloadListener listener, final ANError error) {
		synchronized (running) {
			running.remove(this);
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) return;
				if (error == null) listener.onDownloadComplete();
				else listener.onError(error);
			}
		});
	}

	public void cancel(boolean forceCancel) {
		cancelled = true;
		if (call != null) call.cancel();
	}

	public void destroy() {
		cancel(true);
		progressListener = null;
	}

	public static void cancelAllRequests() {
		synchronized (running) {
			for (ANRequest r : running) {
				r.cancel(true);
			}
			running.clear();
		}
	}
}
