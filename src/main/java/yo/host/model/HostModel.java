package yo.host.model;

import java.util.HashSet;

import rs.lib.RsSystem;
import yo.app.R;
import yo.host.model.options.AdConfig;
import yo.host.model.options.DebugPrefs;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.DayInfo;
import yo.widget.DisplaySettings;

/**
 * The host's model: locations, favourite landscapes, widgets and purchases, loaded from the
 * options by its start task (HostModelInitializer); and the edition and store of the build.
 */
public class HostModel {
	public enum Edition {FREE, UNLIMITED}

	public enum Store {PLAY_STORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI}

	/**
	 * The edition is static, shared by every model; PurchaseState reads it too.
	 */
	public static Edition edition = Edition.FREE;
	/**
	 * Store pages are opened on the web, not in a store app.
	 */
	public static boolean useWebsiteLinks;
	/**
	 * The app runs under a test: no ads, no rate dialog, no locks of test content.
	 */
	public static boolean isUnderTest;
	/**
	 * The English names of the languages the app has texts in (assets lang/).
	 */
	public static String[] supportedLanguages = {"English"};

	/**
	 * The model runs without a network home: the home was fixed by the user.
	 */
	public boolean offline;
	private final LocationManager myLocationManager = new LocationManager();
	private final FavoriteLandscapes myFavoriteLandscapes = new FavoriteLandscapes();
	private final PurchaseState myPurchases = new PurchaseState();
	private final DayInfo myWidgetItems = new DayInfo();
	private final WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();
	private final Features myFeatures = new Features();
	private final DemoRegistry myDemoRegistry = new DemoRegistry();
	private final AnalyticsTracker myAnalyticsTracker = new AnalyticsTracker();
	/**
	 * This field is declared last. Field initializers run in order, so the initializer gets a
	 * model whose fields above are already set.
	 */
	private final HostModelInitializer myStartTask = new HostModelInitializer(this);

	/**
	 * This reads the edition only, unlike PurchaseState.isFree(), which also counts a payment.
	 */
	public static boolean isFree() {
		return edition == Edition.FREE;
	}

	/**
	 * The uri that opens this app.
	 */
	public static String getAppUri() {
		return "yoapp://main";
	}

	/**
	 * The crash report id of the edition.
	 */
	public static String getLicenseKey() {
		return isFree() ? "00000000000000000000000000000002" : "00000000000000000000000000000001";
	}

	private static String getStoreUrl(String packageName) {
		// The AMAZON store has its own page; every other store, BETA included, gets the default
		// page.
		if (AppConfig.store == Store.AMAZON) return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	/**
	 * The store page of this edition.
	 */
	public static String getEditionStoreUrl() {
		// The package is yo.app.free in the FREE edition and yo.app otherwise; getAppStoreUrl()
		// always gives yo.app.
		return getStoreUrl(isFree() ? "yo.app.free" : "yo.app");
	}

	/**
	 * The store page of the full app.
	 */
	public static String getAppStoreUrl() {
		return getStoreUrl("yo.app");
	}

	public HostModelInitializer getStartTask() {
		return myStartTask;
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	public FavoriteLandscapes getFavoriteLandscapes() {
		return myFavoriteLandscapes;
	}

	public PurchaseState getPurchases() {
		return myPurchases;
	}

	/**
	 * The settings of the home-screen widgets.
	 */
	public DayInfo getWidgetItems() {
		return myWidgetItems;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}

	public Features getFeatures() {
		return myFeatures;
	}

	public DemoRegistry getDemoRegistry() {
		return myDemoRegistry;
	}

	public AnalyticsTracker getAnalyticsTracker() {
		return myAnalyticsTracker;
	}

	/**
	 * Points the app's server at the debug server url option when set, else at the build's
	 * server setting (the string resource server_url).
	 */
	public void initServer() {
		String url = DebugPrefs.getServerUrl();
		// A null debug url means no override is set.
		if (url == null) url = RsSystem.getInstance().getContext().getString(R.string.server_url);
		YoServer.init(url);
	}

	/**
	 * The landscape shown for the location: the geo home's own, else the location's (or its
	 * city's); the default favourite landscape where that is the global one.
	 */
	public String getLandscapeId(String locationId) {
		String landscapeId = null;
		// For the home with geo location on, the geo info's landscape comes first; missing geo
		// info falls through.
		if (Location.ID_HOME.equals(locationId) && myLocationManager.isGeoLocationEnabled()) {
			GeoLocationInfo geoInfo = myLocationManager.getGeoLocationInfo();
			if (geoInfo != null) landscapeId = geoInfo.getLandscape();
		}
		if (landscapeId == null) {
			// Info is looked up by the resolved id; unknown info leaves the id null.
			LocationInfo info = LocationInfoCollection.geti().get(myLocationManager.resolveId(locationId));
			if (info != null) landscapeId = info.resolveLandscapeId();
		}
		// Both no landscape and the global one end with the favourites' default.
		if (landscapeId == null || LocationInfo.GLOBAL_LANDSCAPE_ID.equals(landscapeId)) {
			landscapeId = myFavoriteLandscapes.getDefaultId();
		}
		return landscapeId;
	}

	/**
	 * The (normalized) ids of the locations in use: the selected one, the home, the recent ones,
	 * the geo home and the widgets' locations. The set is new at each call.
	 */
	public HashSet<String> getUsedLocationIds() {
		// The set drops duplicates. For example, a home that is also selected and recent is
		// counted once.
		HashSet<String> ids = new HashSet<>();
		LocationManager lm = myLocationManager;
		addId(ids, lm.resolveId(lm.getSelectedId()));
		addId(ids, lm.resolveHomeId());
		for (String id : lm.getRecentLocations()) {
			addId(ids, lm.resolveId(id));
		}
		GeoLocationInfo geoInfo = lm.getGeoLocationInfo();
		// The geo location id is not resolved, but addId normalizes it like the others.
		if (geoInfo != null) addId(ids, geoInfo.getLocationId());
		for (DisplaySettings settings : myWidgetItems.getAll()) {
			addId(ids, lm.resolveId(settings.locationId));
		}
		return ids;
	}

	private static void addId(HashSet<String> ids, String id) {
		// Null ids are skipped. Normalizing makes two spellings of one id count once.
		if (id != null) ids.add(LocationUtil.normalizeId(id));
	}

	/**
	 * Features that the purchases open.
	 */
	public class Features {

		/**
		 * The hourly forecast (the forecast strip of the notification) is there.
		 */
		public boolean isHourlyWeatherAvailable() {
			// The purchases are read at each call, so the answer follows a later payment.
			return myPurchases.isUnlimited();
		}
	}

	/**
	 * Built-in landscapes that only show what the full version has.
	 */
	public class DemoRegistry {

		/**
		 * While the purchases are limited, the built-in landscapes are demos.
		 */
		public boolean isDemo(String landscapeId) {
			return myPurchases.isLimited();
		}
	}

	/**
	 * Rewards for the user's play, such as finding all eggs: an ad-free time.
	 */
	public class AnalyticsTracker {

		/**
		 * A reward means something while ads are shown.
		 */
		public boolean isRewardEnabled() {
			// Rewards are on only while the purchases are limited.
			return myPurchases.isLimited();
		}

		public void giveReward() {
			// This does not check isRewardEnabled() itself.
			AdConfig.giveReward();
		}
	}
}
