package yo.lib.model.location;

import java.util.Date;

import rs.lib.astro.SunCalculator;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.util.RsUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;

/**
 * The location a screen or widget shows, with its weather. Its id may be ID_HOME, which the
 * manager resolves. It lives on its thread controller's thread: changes of the manager and of the
 * location infos arrive there, and onChange sends a DataEvent with a LocationDelta.
 */
public class Location {
	public static final String ID_HOME = "#home";
	public String name;
	public String clientItem;
	public final Signal onChange = new Signal();
	public LocationWeather weather;
	private final LocationManager myManager;
	private final ThreadController myThreadController;
	private String myId;
	private String myResolvedId;
	private boolean myIsTransient;
	private boolean myIsDisposed;

	public Location(LocationManager manager, ThreadController threadController) {
		myManager = manager;
		myThreadController = threadController;
		weather = new LocationWeather(this);
		manager.onChange.add(onManagerChange);
		LocationInfoCollection.geti().onChange.add(onInfoChange);
	}

	public void dispose() {
		myIsDisposed = true;
		myManager.onChange.remove(onManagerChange);
		LocationInfoCollection.geti().onChange.remove(onInfoChange);
		weather.dispose();
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	/**
	 * The city of a district id, else the id itself.
	 */
	public static String resolveCityId(String id) {
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info != null && info.getServerInfo().isDistrict()) return info.getServerInfo().getCityId();
		return id;
	}

	public String getId() {
		return myId;
	}

	/**
	 * Switches to another location; its weather is read anew.
	 */
	public void setId(String id) {
		// Setting the same id again sends nothing and keeps the weather.
		if (RsUtil.equal(myId, id)) return;
		myId = id;
		// The resolved id, not myId, is what getInfo and the info listener compare against.
		myResolvedId = myManager.resolveId(id);
		myIsTransient = findTransient();
		LocationDelta delta = new LocationDelta();
		delta.switched = true;
		delta.all = true;
		// The weather forgets the old place before it is read for the new one.
		weather.onLocationSwitch();
		weather.apply();
		onChange.dispatch(new DataEvent("change", delta));
	}

	public String getResolvedId() {
		return myResolvedId;
	}

	public LocationManager getManager() {
		return myManager;
	}

	public ThreadController getThreadController() {
		return myThreadController;
	}

	public LocationInfo getInfo() {
		return LocationInfoCollection.geti().get(myResolvedId);
	}

	public LocationInfo resolveCityInfo() {
		return LocationInfoCollection.geti().get(resolveCityId(myResolvedId));
	}

	/**
	 * True while the location is the home and the home is where the device is.
	 */
	public boolean isGeoLocation() {
		return ID_HOME.equals(myId) && myManager.isGeoLocationEnabled()
				&& myResolvedId != null && myResolvedId.equals(myManager.getLastGeoLocationId());
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return myManager.getGeoLocationInfo();
	}

	public String getProviderId(String requestId) {
		return myManager.getProviderId(myId, requestId);
	}

	public String resolveProviderId(String requestId) {
		return myManager.resolveProviderId(myId, requestId);
	}

	/**
	 * True while the location is the home and the home is still being detected from the IP
	 * address.
	 */
	public boolean isTransient() {
		return myIsTransient;
	}

	private boolean findTransient() {
		return ID_HOME.equals(myId) && myManager.isIpLocationDetectTaskPending();
	}

	/**
	 * Whether the sun is below the horizon at the location at the GMT time.
	 */
	public boolean isNightAtGmt(Date gmt) {
		SunCalculator calculator = new SunCalculator();
		calculator.setDate(gmt);
		// Needs the info of the resolved id to be in the collection, else getInfo() is null here.
		return calculator.getSunPosition(getInfo().getEarthPosition()).elevation < 0;
	}

	private final EventListener onManagerChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The check runs on the location's own thread, where its fields are used.
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					// The location may be disposed, or have no id yet, by the time the task runs.
					if (myIsDisposed || myId == null) return;
					LocationDelta delta = new LocationDelta();
					String resolvedId = myManager.resolveId(myId);
					boolean isTransient = findTransient();
					// Only a change of what the id resolves to re-reads the weather; a transient
					// change alone does not.
					if (!RsUtil.equal(resolvedId, myResolvedId)) {
						myResolvedId = resolvedId;
						delta.home = true;
						weather.onLocationSwitch();
						weather.apply();
					}
					if (isTransient != myIsTransient) {
						myIsTransient = isTransient;
						delta.transientLocation = true;
					}
					// No event when neither the resolution nor the transient state changed.
					if (delta.home || delta.transientLocation) onChange.dispatch(new DataEvent("change", delta));
				}
			});
		}
	};

	private final EventListener onInfoChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The delta is taken before posting; null means the whole collection changed.
			final LocationInfoDelta infoDelta = (LocationInfoDelta) ((DataEvent) e).data;
			myThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed || myResolvedId == null) return;
					LocationInfoDelta d = infoDelta;
					// A whole-collection change counts as a full change of this location.
					if (d == null) {
						d = new LocationInfoDelta(myResolvedId);
						d.all = true;
					} else if (!d.locationId.equals(myResolvedId) && !d.locationId.equals(resolveCityId(myResolvedId))) {
						return;
					}
					weather.onLocationInfoChange(d);
					weather.apply();
					LocationDelta delta = new LocationDelta();
					delta.info = true;
					onChange.dispatch(new DataEvent("change", delta));
				}
			});
		}
	};
}
