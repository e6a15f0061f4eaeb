package yo.app.hero.motion;

import java.util.ArrayList;

import rs.lib.display.Image;
import rs.lib.display.Point;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.TextureRegion;
import rs.lib.time.Ticker;
import rs.lib.ui.Control;
import yo.app.AppController;
import yo.app.hero.AnimatedActor;
import yo.app.hero.HeroActor;
import yo.app.view.panel.StageView;
import yo.lib.AppSession;

/**
 * The ball game ("the pitch"): it covers the app's screen while it runs. Balls drop from the
 * top and fall under BallPhysics; the finger is the foot, followed by the VelocityTracker, and a
 * foot under a falling ball kicks it up with the kick sound, each kick counted in a rising
 * caption. A ball that falls below the ground is gone; when no ball is left the game stops.
 */
public class AppTask extends AnimatedActor {
	private static final int BALL_COUNT = 3;
	public float timeScale = 1;
	public final PhysicsProfile profile = new PhysicsProfile();
	public VelocityTracker tracker;
	private final ArrayList<BallPhysics> balls = new ArrayList<>();
	private final ArrayList<BallPhysics> gone = new ArrayList<>();
	private final Control foot = new Control();
	private Ticker ticker;
	private long lastTime;
	private int kickCount;

	private final EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The step is capped at 100 ms so a stall does not make balls jump. For example, a 250
			// ms gap counts as 100.
			long dt = Math.min(100, ticker.time - lastTime);
			lastTime = ticker.time;
			// Balls are updated over a copy. Balls that leave go through removeBall() and are
			// taken out after the loop.
			for (BallPhysics ball : new ArrayList<>(balls)) ball.update(dt);
			for (BallPhysics ball : gone) {
				balls.remove(ball);
				removeChild(ball.getSprite());
			}
			gone.clear();
			if (balls.isEmpty()) {
				// The game ends by itself only when no ball is left.
				finished = true;
				stopAnimation();
			}
		}
	};

	private final EventListener touchListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			// Lifting the finger parks the foot below the ground, where it cannot kick.
			if (TouchEvent.UP.equals(e.type) || TouchEvent.CANCEL.equals(e.type)) {
				parkFoot();
				return;
			}
			Point p = globalToLocal(new Point(e.x, e.y));
			tracker.addPoint(p.x, p.y);
		}
	};

	public AppTask(AppController app) {
		super(app);
		name = "appTask";
		setInteractive(true);
	}

	@Override
	protected void onStart() {
		StageView screen = app.getView().screen;
		// startTask() may already have added the task to the screen; it is added only if not.
		if (parent != screen) screen.addChild(this);
		setSize(screen.getWidth(), screen.getHeight());
		float scale = stage.getUiManager().dpiScale;
		tracker = new VelocityTracker(this, foot);
		// Forty density-scaled pixels; the same unit sets the caption's rise and the foot's
		// parking depth.
		tracker.scale = 40 * scale;
		foot.name = "foot";
		addChild(foot);
		parkFoot();
		TextureRegion texture = AppSession.current().engine.getTexture("soccer-ball");
		float radius = 25 * scale;
		for (int i = 0; i < BALL_COUNT; i++) {
			Image sprite = new Image(texture);
			sprite.name = "ball";
			sprite.setPivotX(texture.getWidth() / 2f);
			sprite.setPivotY(texture.getHeight() / 2f);
			addChild(sprite);
			BallPhysics ball = new BallPhysics(this, sprite);
			ball.setBaseScale(texture.getWidth() / 2f);
			ball.setScale(radius);
			// Spread evenly across the width. With 3 balls and width 400, x is 100, 200 and 300.
			ball.setX(getWidth() * (i + 1) / (BALL_COUNT + 1));
			// The first ball starts just above the top, and each next one a third of the height
			// higher, so they drop one after another.
			ball.setY(-radius - i * getHeight() / 3);
			balls.add(ball);
		}
		onMotion.add(touchListener);
		ticker = stage.ticker;
		lastTime = ticker.time;
		ticker.onTick.add(tickListener);
	}

	@Override
	protected void onStop() {
		ticker.onTick.remove(tickListener);
		onMotion.remove(touchListener);
		for (BallPhysics ball : balls) removeChild(ball.getSprite());
		balls.clear();
		if (parent != null) parent.removeChild(this);
	}

	public void removeBall(BallPhysics ball) {
		// A duplicate is ignored, so each ball is removed once.
		if (!gone.contains(ball)) gone.add(ball);
	}

	/**
	 * A kick: the count rises from the foot.
	 */
	public void onBounce() {
		kickCount++;
		HeroActor caption = new HeroActor(stage, this);
		caption.getSprite().setText("" + kickCount);
		caption.positionX = tracker.getX();
		// The caption starts one tracker.scale above the foot.
		caption.positionY = tracker.getY() - tracker.scale;
		caption.startAnimation();
	}

	/**
	 * Plays the sound at the volume, panned to the horizontal position x.
	 */
	public void playSound(String name, float volume, float x) {
		if (app.getSoundPlayer() == null) return;
		// Maps x to a pan from -1 to 1, clamped: x 0 gives -1, the middle gives 0, the right edge
		// gives 1. A zero width gives 0 rather than dividing by zero.
		float pan = getWidth() == 0 ? 0 : Math.max(-1, Math.min(1, 2 * x / getWidth() - 1));
		app.getSoundPlayer().play(name, volume, pan);
	}

	/**
	 * Without a finger the foot waits below the ground.
	 */
	private void parkFoot() {
		// Ten tracker.scale below the bottom edge. With a scale of 40, that is 400 px below.
		tracker.addPoint(getWidth() / 2, getHeight() + 10 * tracker.scale);
	}
}
