/*
 * Room database with one table of WeatherCacheEntity rows at schema version 1, exporting no
 * schema.
 */
package yo.lib.model.weather.cache;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {WeatherCacheEntity.class}, version = 1, exportSchema = false)
public abstract class WeatherDatabase extends RoomDatabase {
	public abstract WeatherCacheDao weatherCacheDao();
}
