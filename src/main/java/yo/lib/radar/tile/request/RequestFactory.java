/*
 * Builds radar requests from a RequestApi. Tile requests use the Foreca or the NWS implementation,
 * chosen by the API value, and every Foreca request shares one web client. A capabilities request
 * exists only for Foreca. It makes the client call on the manager's serial executor, then posts
 * onFinished to the handler.
 */
package yo.lib.radar.tile.request;

import android.os.Handler;

import yo.lib.radar.foreca.ForecaTileRequest;
import yo.lib.radar.foreca.api.ForecaWebClient;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.nws.NWSTileRequest;
import yo.lib.radar.tile.RadarConstants;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriodRequestParams;

public class RequestFactory {
    /**
     * One client instance serves every Foreca tile request and capabilities request built by this
     * factory.
     */
    private final ForecaWebClient myForecaClient = new ForecaWebClient();
    private RequestManager myRequestManager;
    private Handler myHandler;

    public TileRequest buildTileRequest(int mapTileX, int mapTileY, TimePeriodRequestParams requestParams) {
        // Tile coordinates come from the caller, while zoom and time period come from the params.
        // Tiles built from one params object therefore share both.
        TileParams tileParams = new TileParams(mapTileX, mapTileY, requestParams.getZoom(), requestParams.getTimePeriod());
        TileRequest tileRequest;
        RequestApi api = requestParams.getApi();
        // FORECA_API selects Foreca, which also needs the shared client and the layer id. Every
        // other value falls back to an NWS tile request.
        if (api.getApi() == RadarConstants.FORECA_API) {
            ForecaTileRequest request = new ForecaTileRequest(tileParams);
            tileRequest = request;
            request.setClient(myForecaClient);
            request.setLayerId(api.getLayerId());
        }
        else {
            tileRequest = new NWSTileRequest(tileParams);
        }

        // Set on both branches, so each tile request carries the API it was built from.
        tileRequest.setRequestApi(api);

        return tileRequest;
    }

    /**
     * Only FORECA_API is supported, and any other value throws. setRequestManager and setHandler
     * must be called first, or this method or the request's run will hit a null.
     */
    public Request buildCapsRequest(final RequestApi api) {
        int apiValue = api.getApi();
        Request request;
        switch (apiValue) {
            case RadarConstants.FORECA_API:
                request = new Request() {
                    @Override
                    public void execute() {
                        // The network call runs off the UI thread, on the executor assigned below.
                        getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                CapabilitiesData caps = myForecaClient.getCapabilities();
                                // A null capabilities result counts as failure. All three flags
                                // are set before onFinished is posted.
                                setResult(caps);
                                setSuccess(caps != null);
                                setFinished(true);
                                // onFinished is dispatched on the handler's thread, not on the
                                // worker thread.
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onFinished.dispatch(null);
                                    }
                                });
                            }
                        });
                    }
                };
                break;
            default:
                throw new RuntimeException("Not implemented " + api);
        }

        // Assigned after construction but before the caller can call execute, which needs it.
        request.setExecutor(myRequestManager.getExecutor());
        return request;
    }

    public void setRequestManager(RequestManager requestManager) {
        myRequestManager = requestManager;
    }

    public void setHandler(Handler handler) {
        myHandler = handler;
    }
}
