package yo.lib.stage.model;

/**
 * The sky of the stage: where on the screen it starts showing (above that the HUD covers it).
 */
public class SkyModel {
	private float screenTopY;

	/**
	 * Stored as given; no range check.
	 */
	public void setScreenTopY(float value) {
		screenTopY = value;
	}
}
