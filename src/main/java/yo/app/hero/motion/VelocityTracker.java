/*
 * Tracks a moving target, the foot that BallPhysics collides with. Each addPoint call moves the
 * target display object, appends a timestamped sample and recomputes velocity from the samples of
 * the last 150 ms. The velocity Point is reused and returned by reference. Its units match
 * BallPhysics velocities, so the AppTask's timeScale feeds into it.
 */
package yo.app.hero.motion;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.Point;

public class VelocityTracker {

	public boolean enabled =  true;

	/**
	 * Contact radius; BallPhysics adds it to the ball's scale to get the minimum centre distance.
	 */
	public float scale;

	private float x = 0;
	private float y = 0;
	
	private DisplayObject target;
	private Point velocity = new Point();
	
	private ArrayList<TimedPoint> points = new ArrayList<TimedPoint>();

	private AppTask pitch;
	
	public VelocityTracker(AppTask pitch, DisplayObject target) {
		this.target = target;
		this.pitch = pitch;
	}
	
	
	public void addPoint(float x,float y) { 
		// save points
		
		this.x = x;
		this.y = y;
		
		long time = System.currentTimeMillis();
		TimedPoint p = new TimedPoint(time, new Point(x, y));
		points.add(p);
		
		target.setX(x);
		target.setY(y);
		
		// compute velocity
		computeVelocity();
	}
	
	public void computeVelocity() {
		long time = System.currentTimeMillis();

		long maxTime = 150;

		// drop points older than maxTime
		while(points.size() != 0) {
			// Samples are appended in time order, so stale ones are always at the front.
			long dt = time - points.get(0).timeMillis;
			if(dt >= maxTime) {
				points.remove(0);
			} else {
				break;
			}
		}
		
		float vx = 0;
		float vy = 0;

		if(points.size() != 0) {
			long dtSum = 0;
			
			TimedPoint first = null;
			float sumX = 0;
			float sumY = 0;
			
			for(int i = 0; i < points.size(); i++) {
				TimedPoint cp = points.get(i);
				if(first != null) {
					// Consecutive differences telescope, so the sums equal newest minus oldest and
					// give an average over the whole span.
					sumX += (cp.point.x - first.point.x);
					sumY += (cp.point.y - first.point.y);
					dtSum += (cp.timeMillis - first.timeMillis);
				}
				first = cp;
			}
		
			// A span under 20 ms yields zero velocity.
			if(dtSum < 20) {
				// too short a time span to measure
				velocity.x = vx;
				velocity.y = vy;
				return;
			}
			
			vx = sumX/dtSum;
			vy = sumY/dtSum;
		}

		float v = 1000;
		// This reverses BallPhysics' 200 × timeScale per-second step. At timeScale 1, 1 px/ms
		// becomes 5 units.
		float f = v/(200 * pitch.timeScale);
		vx = vx * f;
		vy = vy * f;
		
		velocity.x = vx;
		velocity.y = vy;
	}	
	
	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Point getVelocity() {
		return velocity;
	}

	public DisplayObject getTarget() {
		return target;
	}
	
}
