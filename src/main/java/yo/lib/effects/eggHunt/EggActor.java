package yo.lib.effects.eggHunt;

import rs.lib.color.ColorTransformUtil;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point;
import rs.lib.display.TempColorTransforms;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.TouchHandler;
import yo.lib.stage.landscape.Landscape;

/**
 * An egg of the hunt lying in a landscape, an egg-sized shape of the vector art. It shows while
 * the hunt is on and the egg is not found; a tap on it finds it. Its colour follows the light at
 * its distance.
 */
public class EggActor extends DisplayObject {
	private static final float WIDTH = 40;
	private static final float HEIGHT = 52;
	/**
	 * Read by update() for the light colour; a new value shows only at the next update.
	 */
	public float distance;
	private final Egg egg;
	private final Landscape landscape;
	private final EggHuntModel model;
	private final TouchHandler touchHandler = new TouchHandler();

	public EggActor(Egg egg, Landscape landscape) {
		this.egg = egg;
		this.landscape = landscape;
		this.model = landscape.getStageModel().eggHuntModel;
		// Records where the egg lies, so findNextMissingEgg can point to this landscape.
		egg.landscapeId = landscape.info.getId();
		setInteractive(true);
		touchHandler.attach(this, new TouchHandler.Callback() {
			@Override
			public void handle(TouchEvent e) {
				model.setFound(EggActor.this.egg);
			}
		});
		// All three listeners are removed again in doDispose. A stage model change re-reads the
		// light colour at the egg's distance.
		model.onChange.add(updateListener);
		model.onEnabledChange.add(updateListener);
		landscape.getStageModel().onChange.add(updateListener);
		// Sets visibility and colour right away, before any signal has fired.
		update();
	}

	/**
	 * Places the egg at a point of the landscape's vector art, in the container's space.
	 */
	public void setLandscapeVectorCoordinates(DisplayObjectContainer container, float vx, float vy) {
		float s = landscape.getVectorScale();
		Point p = toLocal(container, new Point(vx * s, vy * s));
		setX(p.x);
		setY(p.y);
	}

	private Point toLocal(DisplayObject ob, Point p) {
		// Recurses up to the landscape content, then converts down one parent at a time. A chain
		// that never meets the content ends at null and keeps the point as given there.
		if (ob == landscape.getContent() || ob == null) return p;
		return ob.parentToLocal(toLocal(ob.parent, p));
	}

	@Override
	protected float getLocalWidth() {
		return WIDTH;
	}

	@Override
	protected float getLocalHeight() {
		return HEIGHT;
	}

	private final EventListener updateListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private void update() {
		// Hidden while the hunt is off or once the egg is found.
		setVisible(model.isEnabled() && !egg.found);
		// A shared scratch array, filled and applied at once and not kept.
		float[] ct = TempColorTransforms.getInstance().first;
		landscape.getStageModel().findColorTransform(ct, distance);
		ColorTransformUtil.apply(this, ct);
	}

	@Override
	protected void doDispose() {
		touchHandler.dispose();
		model.onChange.remove(updateListener);
		model.onEnabledChange.remove(updateListener);
		landscape.getStageModel().onChange.remove(updateListener);
	}
}
