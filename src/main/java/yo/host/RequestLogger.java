/*
 * Keeps a rolling one-hour list of download requests reported by DownloadsMonitor. register
 * attaches the listener. Each event whose URL lacks "&background&" is recorded only when
 * DownloadPolicy allows downloading and remote config disallows aggressive background downloads;
 * entries older than an hour are then pruned, and in debug builds with at least four entries a
 * text summary is built.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.download2.DownloadsMonitor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.LibConfig;

public class RequestLogger {
    /**
     * Entries are appended in arrival order, so the oldest is first.
     */
    private ArrayList<RequestEntry> requests = new ArrayList();
    private EventListener requestListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            DownloadsMonitor.RequestRecord event = (DownloadsMonitor.RequestRecord) e;
            boolean shouldDownload = Host.getInstance().getDownloadPolicy().shouldDownload();
            String text = event.url;
            // A null URL counts as a non-background request and passes this check.
            if (text == null || !text.contains("&background&")) {
                RemoteConfigController imageCache = Host.getInstance().getImageCache();
                Date time = new Date();
                if (shouldDownload && !imageCache.isAggressiveBackgroundDownloadAllowed()) {
                    RequestEntry entry = new RequestEntry(time, text);
                    entry.tag = event.label;
                    requests.add(entry);
                }
                int i;
                // Drops entries older than one hour
                for (i = 0; i < requests.size(); i++) {
                    RequestEntry info = requests.get(i);
                    // 3600000 ms is one hour; for example, an entry 3600001 ms old is pruned.
                    if (info.time.getTime() + 3600000 < time.getTime()) {
                        requests.remove(0);
                        i--;
                    }
                }
                // Each summary line reads "description, time=H:M:S" with ", tag=..." appended when
                // a tag is set; fields are not zero-padded, e.g. 9:5:3.
                if (requests.size() >= 4 && LibConfig.debug) {
                    text = "";
                    for (i = 0; i < requests.size(); i++) {
                        RequestEntry info2 = requests.get(i);
                        String timeText = "" + info2.time.getHours() + ":" + info2.time.getMinutes() + ":" + info2.time.getSeconds();
                        String s = text + info2.description + ", time=" + timeText;
                        if (info2.tag != null) {
                            s = s + ", tag=" + info2.tag;
                        }
                        text = s + "\n";
                    }
                }
            }
        }
    };

    /**
     * The listener reads Host's download policy and image cache, so both must be set before any
     * request event arrives.
     */
    public void register() {
        DownloadsMonitor.getInstance().dispatcher.add(this.requestListener);
    }

    private static class RequestEntry {
        public String description;
        public String tag;
        public Date time;

        public RequestEntry(Date inTime, String desc) {
            this.time = inTime;
            this.description = desc;
        }
    }
}
