/*
 * Shows a bulb image tinted with a fixed light colour and, while subscribed to the ticker,
 * re-tints it on every tick with an intensity taken from the wall clock so that it pulses.
 * setActive switches the tick subscription and the bulb's visibility together.
 */
package yo.app.view.ideabulb;

import rs.lib.color.ColorUtil;
import rs.lib.display.Image;
import rs.lib.event.Event;
import rs.lib.atlas.TextureAtlas;

import yo.lib.AppSession;

public class IdeaBulbController {
	private static int STATE_IDLE = 1;
	private static int STATE_PULSING = 2;
	public Image bulb;
	private rs.lib.time.Ticker ticker;
	private rs.lib.event.EventListener pulseListener = new rs.lib.event.EventListener() {
		public void onEvent (Event e) {
			if (IdeaBulbController.this.state == STATE_PULSING) {
				// light intensity swings between 0.2 and 0.55 over a 2 second cycle
				float t = (float)(System.currentTimeMillis() % 2000) / 2000.0f;
				// At t = 0.25 the intensity is 0.25 * 0.7 + 0.2 = 0.375; the tint peaks at t = 0
				// and dips at t = 0.5.
				float k = (float)(Math.abs(t - 0.5) * 0.7f + 0.2f);
				ColorUtil.tint(IdeaBulbController.this.bulb.requestColorTransform(), 1406915, k);
				IdeaBulbController.this.bulb.applyColorTransform();
			}
		}
	};
	private int state;
	private boolean active;
	
	public IdeaBulbController (rs.lib.time.Ticker ticker) {
		this.state = STATE_IDLE;
		this.active = true;
		this.ticker = ticker;
		TextureAtlas engine = AppSession.current().engine;
		this.bulb = new Image(engine.getTexture("idea-bulb"));
		this.bulb.setColorLight(1406915);
		this.state = STATE_PULSING;
		this.subscribe();
	}
	
	public void setActive (boolean value) {
		// Returning on an unchanged value keeps the listener from being added to the ticker twice.
		if (this.active == value) return;
		this.active = value;
		if (value) this.subscribe(); else this.unsubscribe();
		this.bulb.setVisible(value);
		// The listener ignores its event argument, so this reapplies the tint at once without
		// waiting for the next tick.
		this.pulseListener.onEvent(null);
	}

	private void subscribe () {
		this.ticker.onTick.add(this.pulseListener);
		
	}
	
	private void unsubscribe() {
		this.ticker.onTick.remove(this.pulseListener);
	}

}
