/*
 * Downloads one radar tile's bytes on the request's executor through the client given by
 * setClient, which must be set before execute runs. It then stores the result and the success and
 * finished flags, and dispatches onFinished. The layer is the global precipitation forecast unless
 * setLayerId picks another.
 */
package yo.lib.radar.foreca;

import yo.lib.radar.foreca.api.ForecaWebClient;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class ForecaTileRequest extends TileRequest {

	public static final String LOG_TAG = Constants.LOG_TAG + "::ForecaTileRequest";

	private ForecaWebClient myClient;
	private int myLayerId = CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST;

	private static volatile int ourRequestCounter;
	private boolean myIsTestingErrors = false;

	public ForecaTileRequest(TileParams tileParams) {
		super(tileParams);
	}

	@Override
	public void execute() {
		Logger.v(LOG_TAG, "execute: %s", myTileParams);
		// In error-testing mode, each call bumps a counter shared by all instances. A call whose
		// count comes out even waits one second and then reports failure with no result, so counts
		// 1 and 3 download while 2 and 4 fail.
		if (myIsTestingErrors) {
			ourRequestCounter++;
			if (ourRequestCounter % 2 == 0) {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
						setSuccess(false);
						setFinished(true);
						onFinished.dispatch(null);
					}
				});
				return;
			}
		}
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				byte[] result = myClient.getTile(
						myTileParams.getX(),
						myTileParams.getY(),
						myTileParams.getZoom(),
						myLayerId,
						myTileParams.getTimePeriod().getFromTime());

				setResult(result);
				// The client returns null on a login failure, an IO error or most error codes, and
				// that marks the request failed. The empty array from a 400 reply still counts as
				// success. The shared success count grows only on success.
				setSuccess(result != null);
				if (isSuccess())
				{
					ourRequestCount.incrementAndGet();
				}
				setFinished(true);
				onFinished.dispatch(null);
			}
		});
	}

	public void setClient(ForecaWebClient client) {
		myClient = client;
	}

	public void setLayerId(int layerId) {
		myLayerId = layerId;
	}
}
