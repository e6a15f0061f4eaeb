/*
 * Lists the radar layers the app can request; each is tied to a backend code from RadarConstants,
 * a layer id, three feature flags and an analytics category.
 */
package yo.lib.radar.tile;

import yo.lib.radar.foreca.model.CapabilitiesData;

public enum RequestApi {
    /**
     * NWS has layer id 0 and every flag off: no capabilities data, no future frames and opaque
     * tiles.
     */
    NWS_RADAR(
            RadarConstants.NWS_API, 0, false, false, false, RadarConstants.CATEGORY_NWS_RADAR
    ),
    /**
     * All three Foreca layers share the same flags and category and differ only in their
     * CapabilitiesData layer id.
     */
    FORECA_PRECIP_FORECAST(
            RadarConstants.FORECA_API, CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST, true, true, true, RadarConstants.CATEGORY_FORECA_RADAR
    ),
    FORECA_EU_RADAR(
            RadarConstants.FORECA_API, CapabilitiesData.ID_EUROPE_RADAR_AND_PRECIP_FORECAST, true, true, true, RadarConstants.CATEGORY_FORECA_RADAR
    ),
    FORECA_NA_RADAR(
            RadarConstants.FORECA_API, CapabilitiesData.ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST, true, true, true, RadarConstants.CATEGORY_FORECA_RADAR
    );

    private boolean myHasCapabilities;
    private boolean myHasFuture;
    private int myApi;
    private int myLayerId;
    private boolean myTransparentTiles;
    private String myAnalyticsCategory;

    /**
     * Argument order matters because three are booleans: api, layerId, hasCapabilities, hasFuture,
     * transparentTiles, analyticsCategory; swapping two flags still compiles.
     */
    RequestApi(
            int api,
            int layerId,
            boolean hasCapabilities,
            boolean hasFuture,
            boolean transparentTiles,
            String analyticsCategory
    ) {
        myApi = api;
        myLayerId = layerId;
        myHasCapabilities = hasCapabilities;
        myHasFuture = hasFuture;
        myTransparentTiles = transparentTiles;
        myAnalyticsCategory = analyticsCategory;
    }

    public String getAnalyticsCategory() {
        return myAnalyticsCategory;
    }

    public boolean isTransparentTiles() {
        return myTransparentTiles;
    }

    public int getApi() {
        return myApi;
    }

    public int getLayerId() {
        return myLayerId;
    }

    public boolean hasCapabilities() {
        return myHasCapabilities;
    }

    public boolean hasFuture() {
        return myHasFuture;
    }

}
