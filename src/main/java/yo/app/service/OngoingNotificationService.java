package yo.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import yo.host.Host;
import yo.host.notification.NotificationHelper;

/**
 * The foreground service that shows the ongoing weather notification while it runs; the host
 * starts and stops it as the notification options say.
 */
public class OngoingNotificationService extends Service {
	private boolean myIsDestroyed;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The foreground start waits for the host to load. If the service was destroyed meanwhile,
		// it is skipped.
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				if (myIsDestroyed) return;
				startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.geti().createNotification());
			}
		});
		// The system restarts a killed service with a null intent; the intent is not read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		myIsDestroyed = true;
		// true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
