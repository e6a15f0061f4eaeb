/*
 * Bundles the time period, zoom level and RequestApi for one period request; toString shows the
 * period's full time and the zoom but not the api.
 */
package yo.lib.radar.tile;

import java.util.Locale;

public class TimePeriodRequestParams {

	private final RequestApi myApi;
	private TimePeriod myTimePeriod;
	private int myZoom;

	public TimePeriodRequestParams(TimePeriod timePeriod, int zoom, RequestApi api) {
		myTimePeriod = timePeriod;
		myZoom = zoom;
		myApi = api;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s, zoom=%d", this.myTimePeriod, this.myZoom);
	}

	public TimePeriod getTimePeriod() {
		return myTimePeriod;
	}

	public int getZoom() {
		return myZoom;
	}

	public RequestApi getApi() {
		return myApi;
	}
}
