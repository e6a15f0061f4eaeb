package yo.lib.model.location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LocationConstants {
	/**
	 * GeoNames ids of the European countries the Foreca radar covers.
	 */
	private static final Set<String> FORECA_RADAR_COUNTRIES = new HashSet<>(Arrays.asList(
			"2635167", // United Kingdom
			"2963597", // Ireland
			"2782113", // Austria
			"3077311", // Czechia
			"2921044", // Germany
			"3017382", // France
			"2802361", // Belgium
			"2750405", // Netherlands
			"2658434", // Switzerland
			"2623032", // Denmark
			"3144096", // Norway
			"2661886", // Sweden
			"660013", // Finland
			"453733", // Estonia
			"458258", // Latvia
			"597427", // Lithuania
			"798544", // Poland
			"3175395", // Italy
			"2510769", // Spain
			"2264397" // Portugal
	));

	/**
	 * Takes a bare GeoNames country id, the first element of a server path, not one with "gn:".
	 */
	public static boolean isForecaRadarCountry(String countryId) {
		return FORECA_RADAR_COUNTRIES.contains(countryId);
	}
}
