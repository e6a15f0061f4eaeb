/*
 * Describes one weather fetch: a normalized location id, a request kind, an optional provider id
 * where null means the manager's default, flags for bypassing caches, and extra query parameters.
 * The constructor looks up the location and adds an "icao" parameter when the resolved station
 * code differs from the server's.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {
	
	public String requestId;
	public String locationId;
	public String stationId;
	public String clientItem;
	public boolean ignoreLocalCache = false;
	/**
	 * Unlike the other two flags this one defaults to true; ignoreServerCache also serves as the
	 * manual flag read by isManual.
	 */
	public boolean ignoreHttpCache = true;
	public boolean ignoreServerCache = false;
	public Map<String,String> params;
	public boolean background;
	private String myProviderId;

	public static final String ALL = "*";
	public static final String CURRENT = "current";
	public static final String FORECAST = "forecast";
	
	public static final String PROVIDER_DEFAULT = "default";
	public static final String PROVIDER_METAR = "metar";
	public static final String PROVIDER_OWM = "owm";
	public static final String PROVIDER_FORECA = "foreca";
	public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
	public static final String PROVIDER_METNO = "yrno";
	public static final String PROVIDER_NWS = "nws";
	public static final String PROVIDER_WUNDERGROUND = "wunderground";
	
	
	/**
	 * Both request kinds in order; the list is mutable.
	 */
	public static final List<String> WEATHER_REQUESTS = new ArrayList<String>(Arrays.asList(new String[]{CURRENT, FORECAST}));

	
	public WeatherRequest(String locationId, String requestId)
	{
		this.locationId = LocationUtil.normalizeId(locationId);
		this.requestId = requestId;
		// Goes through setProviderId so the null stored here follows the same path as later calls.
		setProviderId(null);
		stationId = null;
		params = new HashMap<String, String>();
		
		LocationInfo locationInfo = LocationInfoCollection.geti().get(this.locationId);
		if (locationInfo != null) {
			String icao = locationInfo.getResolvedIcao();
			if (icao == null) {
				Logger.error("icao is null for id=" + this.locationId + ", trace...\n" + RsUtil.currentStackTrace());
			}
			else {
				ServerLocationInfo sli = locationInfo.getServerInfo();
				// The parameter is added only when the resolved code differs from the server's own
				// code; a null resolved code is logged instead and no parameter is added.
				if (!locationInfo.getResolvedIcao().equals(sli.getIcao())) params.put("icao", locationInfo.getResolvedIcao());
			}
		}
	}
	
	public boolean isManual() {
		return ignoreServerCache;
	}

	
	@Override
	public String toString() {
		// Produces forms such as "A/current/metar", omitting the provider part when none is set.
		String s = locationId + "/" + requestId;
		if (myProviderId != null) s += "/" + myProviderId;
		if (stationId != null) s += ", stationId=" + stationId;
		if (ignoreServerCache) s += ", ignoreServerCache=" + ignoreServerCache;
		String params = Logger.formatMap(this.params);
		if (params != null && !"".equals(params)) s += "\nparams...\n" + params;
		return s;
	}
	
	/**
	 * An empty string is logged with a stack trace and stored as null, so null is the only value
	 * that means the default provider.
	 */
	public void setProviderId(String value) {
		if ("".equals(value)) {
			Logger.error("WeatherRequest.setProviderId(), providerId is empty string", "this=" + this + ", stack...\n" + RsUtil.currentStackTrace());
			value = null;
		}
		myProviderId = value;
	}
	
	/**
	 * Can be null
	 */
	public String getProviderId()
	{
		return myProviderId;
	}
	
}
