package yo.lib.effects.building.lights;

import rs.lib.astro.SunCalculator;
import rs.lib.color.ColorTransformUtil;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.util.Timer;
import yo.lib.model.location.LocationInfo;
import yo.lib.stage.model.LightModel;

/**
 * The lit windows of a building (its window sheet, of the given capacity). The windows are lit
 * while it is dark at the building's place and moment, and out by day; while playing, a light
 * goes on or off in some room every few seconds. Its colour transform is the air's.
 */
public class BuildingLights extends DisplayObject {
	/**
	 * While playing, one window is toggled every 4 seconds.
	 */
	private static final long TOGGLE_DELAY = 4000;
	public final BuildingWindowSheet windowSheet;
	private Moment moment;
	private LocationInfo locationInfo;
	private boolean night;
	private final Timer timer = new Timer(TOGGLE_DELAY);

	public BuildingLights(int capacity) {
		windowSheet = new BuildingWindowSheet(capacity);
		timer.onTick.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// By day the tick does nothing, so the windows stay out.
				if (night) windowSheet.toggleRandomWindow();
			}
		});
	}

	public void setMoment(Moment value) {
		moment = value;
		update();
	}

	public void setLocationInfo(LocationInfo value) {
		locationInfo = value;
		update();
	}

	public void setPlay(boolean play) {
		timer.setRunning(play);
	}

	public void updateAirColorTransform(float[] ct) {
		ColorTransformUtil.apply(this, ct);
	}

	private void update() {
		// Until both the moment and the location are set, night stays false and all windows stay
		// out.
		if (moment == null || locationInfo == null) return;
		SunCalculator calculator = new SunCalculator();
		calculator.setDate(moment.getGmt());
		// Night when the sun, at the moment's GMT time and the location's position, is below
		// LightModel.DARK_ELEVATION.
		night = calculator.getSunPosition(locationInfo.getEarthPosition()).elevation < LightModel.DARK_ELEVATION;
		// Recomputes every window from its chance, which overrides earlier toggles except those
		// pinned by toggleRandomWindow.
		windowSheet.setNight(night);
	}

	@Override
	protected void doDispose() {
		// Stops the timer so no tick reaches the sheet after disposal.
		timer.dispose();
	}
}
