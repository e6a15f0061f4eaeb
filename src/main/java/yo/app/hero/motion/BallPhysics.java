/*
 * Moves one ball sprite frame by frame. update applies gravity with drag, advances the position by
 * the AppTask's timeScale and bounces off the side walls. It asks the AppTask to remove the ball
 * once it falls below the bottom, tests contact with the tracked foot through applyKick, and eases
 * the size toward any target. applyKick pushes an overlapping falling ball back out and relaunches
 * it upward, adding the tracker's velocity, profile-driven boosts, sideways spin and random noise.
 * timeScale, profile and tracker are all read from the AppTask.
 */
package yo.app.hero.motion;

import rs.lib.ui.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point;
import rs.lib.physics.MathUtil;

public class BallPhysics {
	private DisplayObject sprite;
	
	private float scale = 0;
	/**
	 * -1 means no scale animation is pending.
	 */
	private float targetScale = -1;
	private float scaleSpeed = -1;
	private float baseScale = 0;
	
	private float x = 0;
	private float y = 0;
	private float velocityX = 0;
	private float velocityY = 0;

	private float accelX = 0;
	private float accelY = 0;

	private float spin = 0;
	private float mass = 1;

	private AppTask pitch;	

	private Point scratch = new Point();

	public BallPhysics(AppTask pitch, DisplayObject sprite) {
		this.sprite = sprite;
		this.pitch = pitch;
	}
	
	public void update(long dt) {
		float deltaSeconds = dt/1000f;

		// gravity with a drag term proportional to the squared vertical speed
		float m = mass * 9.8f;
		// y grows downward. When the ball is falling, c = -0.02·v², which weakens gravity.
		// Example: vy = 5 gives c = -0.5, so accelY = 4.9. When the ball is rising, c is positive
		// and gravity is strengthened.
		float c = velocityY * 0.02f * velocityY;
		if(velocityY > 0) {
			c = -c;
		}
		m = m + m * c;

		accelY = m/mass;
		
		velocityX += accelX * deltaSeconds;
		velocityY += accelY * deltaSeconds;
		
		float timeScale = pitch.timeScale;
		
		// One velocity unit moves the sprite 200 units per second at timeScale 1.
		x += velocityX * deltaSeconds * 200 * timeScale;
		y += velocityY * deltaSeconds * 200 * timeScale;
		
		Control stage = pitch;
		float groundY = stage.getY() + stage.getHeight();
		if(y - scale > groundY) {
			// Removal does not return, so the rest of this update still runs on the ball.
			pitch.removeBall(this);
		}
		
		PhysicsProfile profile = pitch.profile;
		
		// check horizontal bounds (stage bounds)
		if(x - scale < stage.getX()) {
			// At the left wall the speed is reflected and then raised to at least minWallSpeed. At
			// the right wall the floor is applied before negating, so the ball leaves leftward at
			// least that fast.
			x = stage.getX() + scale;
			velocityX = -velocityX;
			if(velocityX < profile.minWallSpeed) {
				velocityX = profile.minWallSpeed;
			}
		} else if(x + scale > stage.getX() + stage.getWidth()) {
			x = stage.getX() + stage.getWidth() - scale;
			if(velocityX < profile.minWallSpeed) {
				velocityX = profile.minWallSpeed;
			}
			velocityX = -velocityX;
		}

		applyKick();
		
		sprite.setX(x);
		sprite.setY(y);
		
		// turn
		float rot = sprite.getRotation() + spin;
		sprite.setRotation(rot);
		
		if(targetScale != -1) {
			// Example: dt = 16 gives a step of 0.32 per frame. The last step snaps exactly onto
			// the target and clears it.
			float scaleStep = scaleSpeed * dt;
			if(targetScale > scale) {
				setScale(scale + scaleStep);
				if(scale >= targetScale) {
					setScale(targetScale);
					targetScale = -1;
				}
			}
			else {
				setScale(scale - scaleStep);
				if(scale <= targetScale) {
					setScale(targetScale);
					targetScale = -1;
				}				
			}
				
		}
		
	}
	
	
	public void applyKick() {
		PhysicsProfile profile = pitch.profile;
		
		// vertical impact detection
		VelocityTracker tracker = pitch.tracker;
		
		float minDistance = tracker.scale + scale;
		float dx = x - tracker.getX();
		float dy = y - tracker.getY();

		float distance = (float) Math.sqrt( Math.pow(dx, 2) + Math.pow(dy, 2) );

		float distanceToGo = distance - minDistance;
		
		// No contact while the centres are at least the sum of both radii apart.
		if(distanceToGo >= 0) {
			// no collision
			return;
		}
		
		// Only a falling ball is kicked.
		if(velocityY <= 0) {// ball flying up or sideways
			return;
		}
		
		pitch.onBounce();

		// find out collision point and correct ball position
		x -= dx * distanceToGo/distance;
		y -= dy * distanceToGo/distance;
		
		// recompute angle
		dx = x - tracker.getX();
		dy = y - tracker.getY();
		distance = (float) Math.sqrt( Math.pow(dx, 2) + Math.pow(dy, 2) );
		
		// fake legs - impact point is on a leg center
		float cosFootImpactAngle1 = dy;
		if(cosFootImpactAngle1 > 0) {
			cosFootImpactAngle1 = 0;
		}
		
		cosFootImpactAngle1 = -cosFootImpactAngle1;
		
		float cosFootImpactAngle = dx/distance;
		if(cosFootImpactAngle1/distance < 0) {
			throw new Error("cosFootImpactAngle < 0");
		}
		
		float ballV = 1f;
		float resultV = profile.kickStrength * ballV;
		
		float projectionLength = (float) Math.sqrt( Math.pow(dx, 2) + Math.pow(cosFootImpactAngle1, 2) );

		boolean kicked = tracker.getVelocity().y > -0.5;
		
		// modify velocity
		float timeScale = pitch.timeScale;

		// absolute speed
		if(velocityY < 4) {
			velocityY = 4;
		}

		if(Math.abs(velocityY) < 5 ) {
			// maybe kick
			velocityY = (float) (velocityY * 1.2);

			if(kicked) {
				if(Math.random() < profile.kickChance) {
					velocityY *= profile.kickBoost;
				}
			}

			velocityY = (float) (velocityY * resultV);
		}
		
		// A ball whose centre is below the foot always gets a fixed speed of 8.
		if(y > tracker.getY()) {
			velocityY = 8;
		}
		
		// The sign is flipped to send the ball upward, and the foot's own vertical velocity is
		// added.
		velocityY = -velocityY;

		Point velocity = tracker.getVelocity();
		velocityY = velocityY + velocity.y;

		playKickSound(velocityY);

		float absAx = Math.abs(cosFootImpactAngle);
		// Grows toward spinScale as |dx/distance| rises. The sign follows the side of the foot
		// that was hit.
		float spinAmount = profile.spinScale * (float)(1 - Math.exp(-absAx * profile.spinDecay));
		if(cosFootImpactAngle < 0) {
			spinAmount = -spinAmount;
		}
		
		// This replaces the horizontal speed rather than adding to it.
		velocityX = (float) (spinAmount + profile.spinNoise * (Math.random() - 0.5 ));

		computeSpin();
	}

	private void computeSpin() {
		// rotation per frame in radians, proportional to the horizontal speed
		float spinSpeedMultiplier = 40;
		// Example: velocityX = 1 gives 40° ≈ 0.698 rad added to the rotation per update.
		spin = (float) ((spinSpeedMultiplier * velocityX) * Math.PI/180);
	}

	private void playKickSound(float speed) {
		speed = Math.abs(speed);
		
		// Speed is passed through MathUtil.map with the range 4–7 to 0.1–0.7, then multiplied by
		// 20.
		float volume = MathUtil.map(speed, 4, 7, 0.1f, 0.7f);
		volume *= 20;
		
		pitch.playSound("soccer_kick", volume, x);
	}
	
	public void setX(float v) {
		this.x = v;
		sprite.setX(v);
	}
	
	public void setY(float v) {
		this.y = v;
		sprite.setY(v);
	}

	/**
	 * scale is an absolute radius, and the sprite factor is scale/baseScale. setBaseScale must
	 * come first: with baseScale 0, the factor is infinite or NaN.
	 */
	public void setScale(float value) {
		if(this.scale == value) {
			return;
		}
		
		this.scale = value;
		float sz = this.scale/baseScale;
		sprite.setScaleX(sz);
		sprite.setScaleY(sz);
	}
	
	public void setBaseScale(float v) {
		this.baseScale = v;
	}
	
	public float getBaseScale() {
		return baseScale;
	}
	
	/**
	 * NaN animates back to baseScale. Any other value targets baseScale × value.
	 */
	public void animateScaleTo(float value) {
		float trgScale = baseScale;
		if(!Float.isNaN(value)) {
			trgScale = baseScale * value;
		}
		
		targetScale = trgScale;
		scaleSpeed = 0.02f;
	}
	
	public DisplayObject getSprite() {
		return sprite;
	}

	public void reset() {
	}
	
}
