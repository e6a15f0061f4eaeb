/*
 * Fetches one radar tile as a bitmap from a URL built from the tile's x, y, zoom and time period,
 * running the download on the request's executor. On success the bitmap is re-encoded to PNG bytes
 * and stored as the result, and the shared success counter goes up. On error the request is marked
 * failed and no result is set. Both paths mark the request finished and then dispatch onFinished,
 * so listeners see the final state.
 */
package yo.lib.radar.nws;

import android.graphics.Bitmap;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.error.ANError;

import java.io.ByteArrayOutputStream;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class NWSTileRequest extends TileRequest {

    public static final String LOG_TAG = Constants.LOG_TAG + "::NWSTileRequest";

    public NWSTileRequest(TileParams tileParams) {
        super(tileParams);
    }

    @Override
    public void execute() {
        Logger.v(LOG_TAG, "execute: %s", myTileParams);
        AndroidNetworking.get(getUrl())
                .setExecutor(getExecutor())
                .build()
                .getAsBitmap(
                        new BitmapRequestListener() {
                            @Override
                            public void onResponse(Bitmap response) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value 70 has no effect. The
                                // stream is in memory, so no IO error can arise here.
                                response.compress(Bitmap.CompressFormat.PNG, 70, stream);
                                byte[] result = stream.toByteArray();

                                setResult(result);
                                setSuccess(true);
                                setFinished(true);
                                // The counter is incremented only here on the success path. The
                                // error path leaves it unchanged.
                                ourRequestCount.incrementAndGet();
                                onFinished.dispatch(null);
                            }

                            @Override
                            public void onError(ANError error) {
                                // The log shows the error code and the tile that failed. No result
                                // is set, so callers must check isSuccess before reading it.
                                Logger.v(LOG_TAG, "onError: response code=%d, request=%s", error.getErrorCode(), getTileParams());
                                setSuccess(false);
                                setFinished(true);
                                onFinished.dispatch(null);
                            }
                        }
                );
    }

    public String getUrl() {
        // The URL carries both the start and the end of the time period, from getFromTime and
        // geTillTime, along with the tile coordinates.
        return WeatherServiceUtils.buildUrlString(
                myTileParams.getX(),
                myTileParams.getY(),
                myTileParams.getZoom(),
                myTileParams.getTimePeriod().getFromTime(),
                myTileParams.getTimePeriod().geTillTime()
        );
    }
}
