package yo.lib.stage.model;

import rs.lib.astro.SunCalculator;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;

/**
 * The daylight of the stage: the sun's elevation (degrees) at the moment and place.
 */
public class LightModel {
	/**
	 * Below this elevation, the end of civil twilight, it is dark for the eye.
	 */
	public static final double DARK_ELEVATION = -6;
	/**
	 * Starts at 90 so the stage is fully lit before the first update.
	 */
	public double sunElevation = 90;

	void update(MomentModel momentModel) {
		LocationInfo info = momentModel.location.getInfo();
		// Without location info the elevation keeps its last value.
		if (info == null) return;
		SunCalculator calculator = new SunCalculator();
		calculator.setDate(momentModel.moment.getGmt());
		sunElevation = calculator.getSunPosition(info.getEarthPosition()).elevation;
	}

	public boolean isDarkForHuman() {
		return sunElevation < DARK_ELEVATION;
	}

	/**
	 * How lit the landscape is: 1 by day, down to 0.2 at night, in between through twilight.
	 */
	public float getBrightness() {
		// (elevation + 12) / 18: 6 degrees and up gives 1, -6 gives 0.33, and from -8.4 down the
		// floor of 0.2 holds.
		return (float) Math.max(0.2, Math.min(1, (sunElevation + 12) / 18));
	}
}
