package yo.app.hero.motion;

/**
 * Tuning of the ball physics (BallPhysics), in its velocity units (200 px/s each at time scale
 * 1).
 */
public class PhysicsProfile {
	/**
	 * The least horizontal speed a ball leaves a side wall with.
	 */
	public float minWallSpeed = 1;
	/**
	 * Factor of the rebound speed of a slow ball.
	 */
	public float kickStrength = 1;
	/**
	 * Chance (0..1) that a kick of a moving foot is boosted.
	 */
	public float kickChance = 0.5f;
	public float kickBoost = 1.3f;
	/**
	 * The horizontal speed a hit far off the foot's centre gives, and how fast it grows with the
	 * offset.
	 */
	public float spinScale = 2;
	public float spinDecay = 3;
	/**
	 * Random horizontal speed added to each kick (its full range).
	 */
	public float spinNoise = 0.5f;
}
