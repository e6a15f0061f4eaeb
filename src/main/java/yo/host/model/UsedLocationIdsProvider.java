package yo.host.model;

import java.util.Set;

import yo.host.Host;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * The ids of the locations the app uses, whose weather the cache keeps.
 */
public class UsedLocationIdsProvider extends WeatherCache.UsedLocationIdsProvider {

	@Override
	public Set<String> provideUsedLocationIds() {
		// The host's model must be set. Each call builds a new set from the current state.
		return Host.getInstance().getModel().getUsedLocationIds();
	}
}
