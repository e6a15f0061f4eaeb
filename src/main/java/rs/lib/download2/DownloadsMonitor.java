/*
 * Records the start of every download, hands each record to `dispatcher` listeners, and keeps a
 * one-minute sliding window of recent starts. `notifyStart` adds each new record to the window
 * only after pruning it. Automatic requests are then counted per URL after the `no_cache`
 * parameter is removed. An 11th automatic start for the same URL in the window throws. A manual
 * start clears the count for every URL. One shared instance comes from `getInstance`.
 */
package rs.lib.download2;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Logger;
import rs.lib.util.RsUtil;

public class DownloadsMonitor {
	private static DownloadsMonitor instance;
	public rs.lib.event.Signal dispatcher;
	/**
	 * Records in start order, so index 0 is always the oldest; pruning depends on this order.
	 */
	private ArrayList<RequestRecord> requests = new ArrayList<>();
	
	public static class RequestRecord extends rs.lib.event.Event {
		public String url;
		public Date time;
		public boolean manual;
		public Exception error;
		public String label;

		public RequestRecord(String url) {
			// A `null` type: the record is dispatched as is, not looked up by event name.
			super(null);
			this.url = url;
		}
	}

	public DownloadsMonitor() {
		this.dispatcher = new rs.lib.event.Signal();
	}

	public void notifyStart(String uri, Exception error, String label, boolean manual) {
		int i;
		DownloadsMonitor.RequestRecord info;
		Logger.log("DownloadsMonitor.notifyStart(), url=" + uri + ", manual=" + manual);
		// The `no_cache` parameter is removed so that cache-busting variants of one URL count as
		// the same URL.
		info = new DownloadsMonitor.RequestRecord(this.stripNoCache(uri));
		info.time = new Date();
		info.manual = manual;
		info.label = label;
		info.error = error;
		// Listeners receive the record before pruning or the rate check, so they see it even if
		// this call then throws.
		this.dispatcher.dispatch(info);
		// drop records older than a minute
		for (i = 0; i < 1000; ++i) {
			final DownloadsMonitor.RequestRecord oldest;
			long time;
			if (this.requests.size() == 0) {
				break;
			}

			oldest = this.requests.get(0);
			time = info.time.getTime() - oldest.time.getTime();
			// Pruning stops at the first record from the last 60 s; a record dated in the future
			// (negative difference) is also dropped.
			if (time <= 60000 && time >= 0) {
				break;
			}

			this.requests.remove(0);
		}

		// Reached only when 1000 removals ran without emptying the window or reaching a recent
		// record.
		if (i == 1000) {
			Logger.report("Too many iterations", "");
		}

		if (!manual) {
			// count how many
			int count = 0;
			int size = this.requests.size();
			for (int j = 0; j < size; ++j) {
				DownloadsMonitor.RequestRecord record = this.requests.get(j);
				// A manual record anywhere in the window restarts counting, so only automatic
				// starts after the last manual one count.
				if (record.manual) {
					count = 0;
				}
				else if (RsUtil.equal(record.url, info.url)) {
					count += 1;
				}
			}

			// 10 earlier automatic requests for the url make this one the 11th within a minute.
			if (count < 10) {
				this.requests.add(info);
				return;
			}

			String details = "uri=" + info.url + "\nlast stack...\n" + RsUtil.stackTraceToString(info.error) + "\nlog...\n" + Logger.getLogText();
			throw new IllegalStateException("more than 10 requests per minute\n" + details);
		}

		this.requests.add(info);
	}

	/**
	 * Removes one `&no_cache=` parameter and its value: "a?x=1&no_cache=7&y=2" gives "a?x=1&y=2".
	 * The parameter must be followed by another `&`, otherwise this throws.
	 */
	private String stripNoCache(String url) {
		int start;
		int end;
		String result;

		start = url.indexOf("&no_cache=");
		if (start == -1) {
			return url;
		}

		result = url.substring(start + "&no_cache=".length());
		end = result.indexOf("&");
		if (end == -1) {
			throw new IllegalStateException("& missing, url=" + url);
		}

		return url.substring(0, start) + result.substring(end);
	}

	/**
	 * Created on first call and reused after that.
	 */
	public static DownloadsMonitor getInstance() {
		if (DownloadsMonitor.instance == null) {
			DownloadsMonitor.instance = new DownloadsMonitor();
		}

		return DownloadsMonitor.instance;
	}
}
