package yo.host;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

public class DownloadPolicy {
    public Signal changed = new Signal();
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            changed.dispatch(null);
        }
    };
    private EventListener idleListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            changed.dispatch(null);
        }
    };

    public void register() {
        // Any change in activity state, or in the ongoing notification that shouldDownload reads,
        // is forwarded as a change in download policy.
        // Host.getInstance() and the activity tracker must already exist when this is called.
        Host.getInstance().getActivityTracker().stateChanged.add(this.eventListener);
        Host.getInstance().ongoingChanged.add(this.idleListener);
    }

    /**
     * Downloads are allowed only in the tracker state isForeground checks. They are vetoed when
     * the ongoing notification shows and the remote flag
     * "schedule_downloads_when_foreground_service_2" is false.
     */
    public boolean shouldDownload() {
        boolean foreground = Host.getInstance().getDownloadPolicy().isForeground();
        RemoteConfigController controller = Host.getInstance().getImageCache();
        if (foreground && Host.getInstance().isOngoingNotificationShown() && !controller.getBoolean("schedule_downloads_when_foreground_service_2")) {
            return false;
        }
        return foreground;
    }

    public boolean isForeground() {
        // Reports true only when the tracker state equals ActivityLifecycleTracker.STATE_BACKGROUND.
        return Host.getInstance().getActivityTracker().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }
}
