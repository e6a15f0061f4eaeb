package yo.lib.model.location.moment;

import rs.lib.astro.SunCalculator;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

/**
 * A location at a moment: the weather of that moment (the observation when live, else the
 * forecast interval of the moment), its day and whether it is night. It follows the location,
 * its weather and the moment on the location's thread; apply() sends the gathered changes on
 * onChange as a DataEvent with a MomentModelDelta.
 */
public class MomentModel {
	public final Location location;
	public final Moment moment = new Moment();
	public final Weather weather = new Weather();
	public final DayModel day = new DayModel();
	public final Signal onChange = new Signal();
	private MomentModelDelta myDelta;

	public MomentModel(Location location) {
		this.location = location;
		// These listeners tie the model to the location until dispose() removes them.
		location.onChange.add(onLocationChange);
		location.weather.onChange.add(onWeatherChange);
		moment.onChange.add(onMomentChange);
		// The first apply() sends a change with all set, so listeners added later miss it.
		invalidateAll();
		apply();
	}

	public void dispose() {
		location.onChange.remove(onLocationChange);
		location.weather.onChange.remove(onWeatherChange);
		moment.onChange.remove(onMomentChange);
	}

	/**
	 * Whether the sun is below the horizon at the moment.
	 */
	public boolean isNight() {
		LocationInfo info = location.getInfo();
		// Without location info it never counts as night.
		if (info == null) return false;
		SunCalculator calculator = new SunCalculator();
		calculator.setDate(moment.getGmt());
		return calculator.getSunPosition(info.getEarthPosition()).elevation < 0;
	}

	public MomentModelDelta requestDelta() {
		if (myDelta == null) myDelta = new MomentModelDelta();
		return myDelta;
	}

	public void invalidateAll() {
		requestDelta().all = true;
	}

	/**
	 * Brings the weather and the day to the moment and sends the changes.
	 */
	public void apply() {
		MomentModelDelta delta = myDelta;
		if (delta == null) return;
		// The delta is cleared before dispatching, so changes made by listeners gather in a new
		// delta and run a nested apply().
		myDelta = null;
		LocationInfo info = location.getInfo();
		// The time zone is set before the local time is read for the day.
		if (info != null) moment.setTimeZone(info.getTimeZone());
		if (delta.all || delta.moment || delta.weather || delta.location != null) updateWeather();
		// update() is false for the same day at the same info, so day.onChange fires only on a
		// real change.
		if (day.update(moment.getLocalTime(), info)) {
			delta.day = true;
			day.onChange.dispatch(null);
		}
		onChange.dispatch(new DataEvent("change", delta));
	}

	private void updateWeather() {
		Weather source = null;
		// A live moment uses the observation when there is one; otherwise it uses the forecast
		// interval that holds the moment's GMT.
		if (moment.isLive() && location.weather.current.have()) source = location.weather.current.weather;
		if (source == null) source = location.weather.forecast.findWeatherForGmt(moment.getGmt());
		// When neither has weather, the weather is cleared so the old weather is not kept.
		if (source != null) weather.setContent(source);
		else weather.clear();
	}

	private final EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The event data must be a LocationDelta; any other type fails the cast.
			requestDelta().location = (LocationDelta) ((DataEvent) e).data;
			apply();
		}
	};

	private final EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			requestDelta().weather = true;
			apply();
		}
	};

	private final EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			requestDelta().moment = true;
			apply();
		}
	};
}
