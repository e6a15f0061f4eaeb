/*
 * Carries a stage's previous and new landscape; YoStage.setLandscape dispatches it on
 * onLandscapeChange after attaching the new one.
 */
package yo.lib.stage;

import rs.lib.event.Event;
import yo.lib.stage.landscape.Landscape;

/**
 * The landscape of a stage changed.
 */
public class LandscapeChangeEvent extends Event {
	/**
	 * Null when the stage had no landscape before.
	 */
	public final Landscape oldLandscape;
	public final Landscape newLandscape;

	public LandscapeChangeEvent(Landscape oldLandscape, Landscape newLandscape) {
		super("landscapeChange");
		this.oldLandscape = oldLandscape;
		this.newLandscape = newLandscape;
	}
}
