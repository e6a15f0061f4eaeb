/*
 * Shows a short text label that pops up at a set point, grows, fades in and then out, and is
 * removed from its container. The constructor builds a hidden TextField and adds it to the
 * container. startAnimation measures the text, centres its pivot and hooks a 16 ms timer. Each
 * tick recomputes alpha, position and scale from the wall-clock time elapsed since the start. On
 * the tick where progress passes 1, the listener unhooks itself, stops the timer and removes the
 * sprite, but it still applies that final frame.
 */
package yo.app.hero;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontFormat;
import rs.lib.font.TextField;
import rs.lib.display.Stage;
import rs.lib.util.Timer;

public class HeroActor {
	private DisplayObjectContainer container;
	private TextField sprite;
	private Timer timer;
	
	public int color = 0xffffff;	
	public float positionX = 200;
	public float positionY = 200;
	
	private long startTime;
	private long lastFrameTime;
	
	private long duration = 1000;
	private float progress;
	private float width;
	private float height;
	
	private float startScale = 1;
	private float endScale = 2;
	
	public HeroActor(Stage stage, DisplayObjectContainer container) {
		
		this.container = container;
		
		timer = new Timer(16);
		
		FontFormat format = stage.getFontFormat();
		TextField sprite = new TextField(format);
		sprite.setInteractive(false);
		
		 sprite.name = "hero";
		 sprite.align = 0;
		 sprite.setVisible(false);
		 sprite.setText("This is a test");
		 container.addChild(sprite);
		 this.sprite = sprite;
		
	}
	
	public void startAnimation() {
		
		width = sprite.getTextWidth();
		height = sprite.getTextHeight();

		sprite.setColor(color);
		
		// A centred pivot makes scaling grow around the middle, so positionX/positionY mark the
		// centre of the text.
		sprite.setPivotX(sprite.getTextWidth()/2);
		sprite.setPivotY(sprite.getTextHeight()/2);
		
		timer.onTick.add(tickListener);

		lastFrameTime = System.currentTimeMillis();
		startTime = System.currentTimeMillis();
		
		timer.start();
	}
	
	private void stopAnimation() {
		timer.onTick.remove(tickListener);
		timer.stop();
		if(!sprite.isDisposed()) {
			container.removeChild(sprite);
		
		}
	}
	
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			
			// The sprite stays hidden until the first tick has set its alpha, position and scale.
			sprite.setVisible(true);
			
			long t = System.currentTimeMillis();
			long previousFrameTime = lastFrameTime;
			lastFrameTime = t;

			// With the default duration of 1000 and 500 ms elapsed, progress is 0.5.
			progress = (float)(t - startTime) / (float)duration;
			
			if(progress > 1) {
				progress = 1;
				stopAnimation();
			}
			
			// fade in during the first 20%, fade out after 40%
			float alpha = 1;
			if(progress < 0.2f) {
				// Example: at progress 0.1, alpha = 1 - 0.1/0.2 = 0.5. At progress 0.7, alpha = 1
				// - 0.3/0.6 = 0.5. Between 0.2 and 0.4, alpha stays 1.
				alpha = 1 - (0.2f - progress)/0.2f;
			}
			else if(progress > 0.4f) {
				alpha = 1 - (progress - 0.4f)/0.6f;
			}
			sprite.setAlpha(Math.max(0, Math.min(1, alpha)));
			
			float x = positionX;
			float y = positionY;
			// With the defaults 1 and 2, the scale runs from 0.35 to 0.7.
			float s =  0.35f * (startScale + (endScale - startScale) * progress);
			
			sprite.setX(x);
			sprite.setY(y);
			sprite.setScaleX(s);
			sprite.setScaleY(s);
			
		}
	};

	public TextField getSprite() {
		return sprite;
	}

	public void setEndScale(float endScale) {
		this.endScale = endScale;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
