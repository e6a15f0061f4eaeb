package yo.lib.model.weather.cache;

import android.content.Context;

import androidx.room.Room;

/**
 * The weather cache database ("weather.db"). Its calls block, so they run off the main thread.
 */
public class WeatherDatabaseHolder {
	private static WeatherDatabaseHolder ourInstance;
	private final WeatherDatabase myDatabase;

	private WeatherDatabaseHolder(Context context) {
		// Room refuses queries on the main thread by default.
		myDatabase = Room.databaseBuilder(context, WeatherDatabase.class, "weather.db").build();
	}

	/**
	 * Opens the database of the app's context; called once at the app's start.
	 */
	public static synchronized void init(Context context) {
		// The application context keeps the database from holding an activity. geti() is null
		// before this.
		ourInstance = new WeatherDatabaseHolder(context.getApplicationContext());
	}

	public static WeatherDatabaseHolder geti() {
		return ourInstance;
	}

	/**
	 * The stored entity, or null; a null provider is stored as "".
	 */
	public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
		return myDatabase.weatherCacheDao().getEntity(locationId, requestId, providerId);
	}

	public void insertAll(WeatherCacheEntity[] entities) {
		myDatabase.weatherCacheDao().insertAll(entities);
	}

	public void deleteAll(WeatherCacheEntity[] entities) {
		myDatabase.weatherCacheDao().deleteAll(entities);
	}
}
