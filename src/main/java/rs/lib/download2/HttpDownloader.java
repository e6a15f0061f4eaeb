/*
 * Downloads one URL into memory on a new thread. Events reach listeners through the thread
 * controller that was current when the downloader was constructed. `load` must run on the main
 * thread: it registers the start with `DownloadsMonitor`, counts the download, then starts
 * `worker`. The worker sends `onLoaderStart`, then either `onLoaderIOError`, or `onLoaderProgress`
 * per chunk followed by `onLoaderComplete`, after which `getData` returns the body. All
 * downloaders share one HTTP client with 10 s timeouts, which `OkHttpUtil` also uses.
 */
package rs.lib.download2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadUtil;
import rs.lib.util.RsUtil;

public class HttpDownloader extends EventDispatcher {
	public String label;
	private String url;
	public boolean manual;
	public Exception error;
	/**
	 * Captured at construction, so events go to the constructing thread's controller, not to the
	 * worker thread.
	 */
	private final ThreadController target = ThreadUtil.getCurrentController();
	/**
	 * The body length from the response header; it is -1 when the server does not send it, and it
	 * is passed on as the total in progress events.
	 */
	private int contentLength;
	private int bytesRead;
	private byte[] data;

	/**
	 * Built once per process in the static block; `getSharedClient` and `getClient` return the
	 * same instance.
	 */
	static private okhttp3.OkHttpClient client;
	static 
	{
		okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
		builder.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS);
		client = builder.build();
	}

	public static okhttp3.OkHttpClient getSharedClient() {
		return client;
	}
	
	public HttpDownloader()
	{
	}
	
	static public okhttp3.OkHttpClient	getClient()
	{
		return client;
	}

	
	public void dispose()
	{
	}
	
	/**
	 * Every path that returns from `run` decrements `runningDownloadCount` exactly once, balancing
	 * the increment in `load`.
	 */
	private Runnable worker = new Runnable(){
		public void run() {
			// onLoaderStart is sent even when the lock then aborts the download.
			dispatchEvent(new LoaderEvent("onLoaderStart"), target);
			if (InternetAccessLock.isLocked()) {
				LibConfig.runningDownloadCount -= 1;
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError("internetAccessLocked", "Update error")), target);
				return;
			}

			Request.Builder builder = new Request.Builder();
			try {
				// Malformed URLs throw here; the URL is attached to the crash report and an error
				// event is sent.
				builder.url(url);
			}
			catch (IllegalArgumentException e) {
				com.crashlytics.android.Crashlytics.setString("myUrl", url);
				com.crashlytics.android.Crashlytics.logException(e);
				LibConfig.runningDownloadCount -= 1;
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), target);
				return;
			}

			okhttp3.Request request = builder.build();
			try {
				try {
					// Blocks this worker thread until headers arrive, or until a timeout or I/O
					// failure.
					okhttp3.Response response = client.newCall(request).execute();
					if (response == null) {
						log("response null");
						RsError error = new RsError("error", "response null");
						LibConfig.runningDownloadCount -= 1;
						dispatchEvent(new LoaderEvent("onLoaderIOError", error), target);
						return;
					}

					handleResponse(response);
				}
				catch (SocketTimeoutException err) {
					Logger.log("timeout error...\n" + err);
					dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(err)), target);
				}
				catch (IOException ioError) {
					log("error=%s", ioError);
					dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(ioError)), target);
				}
				catch (Exception otherError) {
					log("error=%s", otherError);
					dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(otherError)), target);
				}
			}
			catch (Throwable thrown) {
                throw thrown;
			}
            LibConfig.runningDownloadCount -= 1;
            return;
        }

        private void	handleResponse(okhttp3.Response response)
        {
            InputStream in = null;
            ByteArrayOutputStream out = null;
            int code = response.code();
            boolean successful = response.isSuccessful();
            log("response code=%d, successful=%b", code, successful);
            try {
                // A non-2xx response is closed right away, so its connection is released and no
                // body is read.
                if (!successful) {
                    response.close();
                    dispatchError(new Exception("Http error: code=" + code));
                    return;
                }
                long length = response.body().contentLength();
                log("response contentLength=%d", length);
                // Narrowed to `int`, so bodies above `Integer.MAX_VALUE` bytes report a wrong
                // total.
                contentLength = (int)length;
                in = new BufferedInputStream(response.body().byteStream());
                out = new ByteArrayOutputStream();
                copyStream(in, out);
                // `data` is set before `onLoaderComplete` is dispatched, so listeners can read it
                // through `getData` in their handler.
                data = out.toByteArray();
                log("reading response data finished");
                dispatchEvent(new LoaderEvent("onLoaderComplete"), target);
            }
            catch (IOException ioe) {
                log("handle response error=%s", ioe);
                dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(ioe)), target);
            }
            finally {
                // Closing the buffered stream also closes the response body stream it wraps; close
                // failures are ignored.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException ioe) {}
                }
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException ioe){
                    }
            }
        }

        private void dispatchError(Exception exception)
        {
            dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(exception)), target);
        }


        private void log(String message, Object... args) {

        }
	};

	/**
	 * Throws `IllegalThreadStateException` unless called on the main thread. `url` is stored
	 * before the worker starts, and the worker reads it from there.
	 */
	public void load(String url) {
		if (RsSystem.getInstance().mainThread.getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException("Main thread expected");
		}

        this.url = url;
		// If the monitor throws for too many automatic requests, no thread is started and the
		// counters are not touched.
		DownloadsMonitor.getInstance().notifyStart(url, this.error, this.label, this.manual);

        LibConfig.totalDownloadCount += 1;
        LibConfig.runningDownloadCount += 1;

        try {
            new Thread(this.worker).start();
        }
        catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + LibConfig.runningDownloadCount +
                    ", total=" + LibConfig.totalDownloadCount + "\n" + Logger.dumpThreads() + "\ncaused by " + RsUtil.stackTraceToString(e));
        }
	}

	public byte[] getData() {
		return this.data;
	}

    /**
     * Copies in chunks of up to 4096 bytes, with one progress event per chunk. Example: a
     * 10000-byte body read in full chunks reports 4096, 8192, then 10000.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesInBuffer;
        while ((bytesInBuffer = in.read(buffer)) != -1) {
        	bytesRead += bytesInBuffer;
            out.write(buffer, 0, bytesInBuffer);
            dispatchEvent(new LoaderEvent("onLoaderProgress", bytesRead, contentLength), target);
        }
    }
}
