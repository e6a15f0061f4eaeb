/*
 * The helper keeps its own Location, set to the home location, and a MomentModel on it; start()
 * creates both, so it must run before createNotification() or any event. start() also registers
 * the channel on Android O and later, and subscribes to moment changes, option changes and taps on
 * forecast days. Each of these calls update(), which posts a freshly built notification only while
 * the host shows the ongoing notification. Constructing a helper makes it the instance that geti()
 * returns.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import yo.app.R;
import yo.host.Host;
import yo.host.model.options.NotificationPrefs;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;

/**
 * Drives the ongoing notification: the weather of the home location, now or on the forecast day
 * the user tapped in it. It builds the notification (WeatherNotification) for the
 * OngoingNotificationService, and replaces it while the service shows it, when the weather, the
 * day or the notification options change.
 */
public class NotificationHelper implements WeatherSource {
	/**
	 * update() posts under this id, so it replaces the notification shown with the same id.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "ongoing";
	private static NotificationHelper instance;

	private final Context myContext;
	private Location myLocation;
	private MomentModel myMomentModel;

	private final EventListener onChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	/**
	 * A tap on a forecast day of the notification shows that day in it; the first day (index 0) shows now.
	 */
	private final BroadcastReceiver itemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing or unparsable "date" extra also falls back to the live moment; apply()
			// then commits the change to the moment.
			int index = intent.getIntExtra("extra_item_id", 0);
			Date date = TimeUtils.parseDate(intent.getStringExtra("date"));
			if (index == 0 || date == null) {
				myMomentModel.moment.setLive();
			} else {
				myMomentModel.moment.setLocalDay(date);
			}
			myMomentModel.moment.apply();
		}
	};

	public NotificationHelper(Context context) {
		myContext = context;
		// The last helper constructed is the one geti() returns; nothing else is set up here, so
		// start() is still needed.
		instance = this;
	}

	/**
	 * The started helper of the process, or null.
	 */
	public static NotificationHelper geti() {
		return instance;
	}

	public void start() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android O on; IMPORTANCE_LOW makes the channel's
			// notifications silent.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, RsLocale.get("Weather"), NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}
		myLocation = new Location(Host.getInstance().getModel().getLocationManager(), RsSystem.getInstance().mainThread);
		myLocation.setId(Location.ID_HOME);
		myMomentModel = new MomentModel(myLocation);
		myMomentModel.onChange.add(onChange);
		// getLoaded() throws while the options are unread, so start() must run after
		// Options.load().
		Options.getLoaded().onChange.add(onChange);
		myContext.registerReceiver(itemReceiver, new IntentFilter("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED"));
		myLocation.weather.reload(false);
	}

	@Override
	public Location getLocation() {
		return myLocation;
	}

	@Override
	public ForecastWeather getForecastModel() {
		return myLocation.weather.forecast;
	}

	@Override
	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	/**
	 * The ongoing notification as the options ask for it.
	 */
	public Notification createNotification() {
		WeatherNotification weatherNotification = new WeatherNotification(this);
		weatherNotification.setBigContentEnabled(NotificationPrefs.isForecastVisible());
		// The forecast's day count is capped by the purchases' limit (-1 means no limit) and kept
		// at least 1. For example, 7 days with a limit of 3 give 3 items, and 0 days give 1.
		int dayCount = myLocation.weather.forecast.findForecastDayCount();
		int limit = Host.getInstance().getModel().getPurchases().getLimitedDaysCount();
		if (limit != -1) dayCount = Math.min(dayCount, limit);
		weatherNotification.setItemCount(Math.max(dayCount, 1));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext, CHANNEL_ID);
		weatherNotification.populateBuilder(builder);
		// The small icon populateBuilder chose is replaced by the app icon when the option is off
		// or when there is none (id 0).
		if (!NotificationPrefs.isTemperatureInStatusBar() || weatherNotification.getSmallIconId() == 0) {
			builder.setSmallIcon(R.drawable.notification_icon);
		}
		builder.setOngoing(true);
		builder.setShowWhen(false);
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		// VISIBILITY_SECRET keeps the notification off a secure lock screen.
		builder.setVisibility(NotificationPrefs.isShowOnLockScreen() ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);
		return builder.build();
	}

	private void update() {
		// While the ongoing notification isn't shown, changes are not posted; they take effect at
		// the next createNotification().
		if (!Host.getInstance().isOngoingNotificationShown()) return;
		NotificationManagerCompat.from(myContext).notify(NOTIFICATION_ID, createNotification());
	}
}
