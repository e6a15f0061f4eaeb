package yo.host;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

public class DownloadPolicy {
    public Signal changed = new Signal();
    private EventListener activityStateListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            changed.dispatch(null);
        }
    };
    private EventListener ongoingNotificationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            changed.dispatch(null);
        }
    };

    public void register() {
        // Any change in activity state, or in the ongoing notification that shouldDownload reads,
        // is forwarded as a change in download policy.
        // Host.getInstance() and the activity tracker must already exist when this is called.
        Host.getInstance().getActivityTracker().stateChanged.add(this.activityStateListener);
        Host.getInstance().ongoingChanged.add(this.ongoingNotificationListener);
    }

    /**
     * Downloads are allowed only in the background (isBackground). They are vetoed when the
     * ongoing notification shows and the remote flag
     * "schedule_downloads_when_foreground_service_2" is false.
     */
    public boolean shouldDownload() {
        boolean background = Host.getInstance().getDownloadPolicy().isBackground();
        RemoteConfigController controller = Host.getInstance().getImageCache();
        if (background && Host.getInstance().isOngoingNotificationShown() && !controller.getBoolean("schedule_downloads_when_foreground_service_2")) {
            return false;
        }
        return background;
    }

    public boolean isBackground() {
        // Reports true only when the tracker state equals ActivityLifecycleTracker.STATE_BACKGROUND.
        return Host.getInstance().getActivityTracker().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }
}
