/*
 * Small working replacement of Fast Android Networking (not served): a download or a bitmap
 * request run on the OkHttp client that AndroidNetworking was initialised with. Download progress,
 * completion and errors are delivered on the main thread; a bitmap request runs and answers on the
 * executor its builder names. A cancelled request delivers nothing more.
 */
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
	private static final Set<ANRequest> running = new HashSet<>();
	private static final Handler main = new Handler(Looper.getMainLooper());

	private final DownloadBuilder builder;
	private final GetRequestBuilder getBuilder;
	private volatile DownloadProgressListener progressListener;
	private volatile boolean cancelled;
	private volatile Call call;

	private ANRequest(DownloadBuilder builder) {
		this.builder = builder;
		this.getBuilder = null;
	}

	private ANRequest(GetRequestBuilder getBuilder) {
		this.builder = null;
		this.getBuilder = getBuilder;
	}

	public static class GetRequestBuilder {
		private final String url;
		private Executor executor;

		public GetRequestBuilder(String url) {
			this.url = url;
		}

		public GetRequestBuilder setExecutor(Executor executor) {
			this.executor = executor;
			return this;
		}

		public ANRequest build() {
			return new ANRequest(this);
		}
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

		/**
		 * The priority is dropped here, whereas Fast Android Networking uses it to order queued
		 * requests.
		 */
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

	/**
	 * Fetches the url on the builder's executor and decodes the answer; the listener is called
	 * there too.
	 */
	public void getAsBitmap(final BitmapRequestListener listener) {
		synchronized (running) {
			running.add(this);
		}
		getBuilder.executor.execute(new Runnable() {
			@Override
			public void run() {
				if (cancelled) return;
				ANError error;
				try {
					call = AndroidNetworking.getClient().newCall(new Request.Builder().url(getBuilder.url).build());
					try (Response response = call.execute()) {
						Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
						if (bitmap != null) {
							if (finish()) listener.onResponse(bitmap);
							return;
						}
						error = new ANError(response.isSuccessful() ? "parseError" : "responseFromServerError", response, null);
					}
				} catch (IOException | IllegalArgumentException e) {
					error = new ANError("connectionError", null, e);
				}
				if (finish()) listener.onError(error);
			}
		});
	}

	/**
	 * Takes the request off the running ones; false when it was cancelled.
	 */
	private boolean finish() {
		synchronized (running) {
			running.remove(this);
		}
		return !cancelled;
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
