package yo.lib.model.weather;

import rs.lib.task.WorkerTask;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/**
 * Finds the cached entity of a request: in the memory cache (on the main thread), else in the
 * database (on a worker thread). The entity is null when neither has it.
 */
public class WeatherLoadFromCacheTask extends WorkerTask {
	private final WeatherRequest myRequest;
	private WeatherCacheEntity myEntity;

	public WeatherLoadFromCacheTask(WeatherRequest request) {
		myRequest = request;
	}

	@Override
	protected void doStart() {
		// The memory cache is read on the starting thread; a hit finishes without the worker.
		myEntity = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.getProviderId(), false);
		if (myEntity != null) {
			done();
			return;
		}
		// Starts doRun on the worker thread.
		super.doStart();
	}

	@Override
	protected void doRun() {
		// The database stores a null provider as "", so the query needs the same value.
		String providerId = myRequest.getProviderId() == null ? "" : myRequest.getProviderId();
		myEntity = WeatherDatabaseHolder.geti().getEntity(myRequest.locationId, myRequest.requestId, providerId);
	}

	public WeatherCacheEntity getEntity() {
		return myEntity;
	}
}
