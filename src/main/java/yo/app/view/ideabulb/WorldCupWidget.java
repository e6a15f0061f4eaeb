/*
 * Shows a spinning soccer ball with a countdown label for a few days before a fixed tournament
 * period, and a dimmed ball during it. A 16 ms timer spins the ball and checks a deadline for a
 * one-time tooltip. Tapping starts an app task unless one is running, closes the tooltip and
 * records through AdScheduler that it was seen. refresh() recomputes visibility on each day change
 * and dispatches changed when it flips.
 */
package yo.app.view.ideabulb;

import java.util.Date;

import rs.lib.DeviceInfo;
import rs.lib.RsSystem;
import rs.lib.display.Image;
import rs.lib.display.Point;
import rs.lib.gl.Rectangle;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontFormat;
import rs.lib.font.TextField;
import rs.lib.gui.DisplayUtil;
import rs.lib.gui.DropShadow;
import rs.lib.gui.TouchHandler;
import rs.lib.locale.RsLocale;
import rs.lib.atlas.TextureAtlas;
import rs.lib.time.TimeUtils;
import rs.lib.ui.Tooltip;
import rs.lib.ui.UiManager;
import rs.lib.util.Timer;

import yo.app.AppController;
import yo.app.controller.LandscapeController;
import yo.app.hero.motion.AppTask;
import yo.app.view.panel.StageView;
import yo.host.model.options.AdConfig;
import yo.host.model.options.AdScheduler;
import yo.host.display.HostWidgetInfo;
import yo.lib.AppSession;
import yo.lib.model.location.moment.MomentModel;

public class WorldCupWidget extends Widget {
	private TextField label;
	private Image ball;
	private float ballSize;
	private float spinSpeed = 0.004363323f;
	private Date worldCupStart;
	private Date worldCupEnd;
	private MomentModel momentModel;
	private Timer timer;
	private boolean shown;
	private AppController app;
	private EventListener onDayChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			refresh();
		}
		
	};
	private EventListener onFrame = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// The ball turns by spinSpeed on every timer tick.
			ball.setRotation(ball.getRotation() + spinSpeed);
			// hintTime is a one-shot deadline: it is reset to -1 before showing, so the tooltip
			// opens at most once per deadline, and only if the widget is visible.
			if (hintTime != -1 && System.currentTimeMillis() > hintTime) {
				hintTime = -1;
				if (isVisible()) {
					showHint();
				}
			}
		}
		
	};
	private final TouchHandler.Callback onTap = new TouchHandler.Callback() {

		@Override
		public void handle(TouchEvent e) {

			startGame();
			
		}
		
	};
	private long hintTime = -1;
	private TouchHandler touchHandler = new TouchHandler();
	private Tooltip hint;
	private Point tmpPoint = new Point();
	private EventListener onLayout = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if (hint == null) {
				return;
			}
			// If the parent is hidden the tooltip is disposed; otherwise it is moved to follow the
			// ball after each layout.
			if (!parent.isVisible() && hint != null) {
				hint.dispose();
				hint = null;
			}
			else {
				positionHint();
			}
			
		}
		
	};
	private EventListener onHintClosed = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Only a close by the user is recorded through AdScheduler. The reference is cleared
			// either way, so later code will not touch a closed tooltip.
			if (hint.closedByUser) {
				RsSystem.getInstance().mainThread.post(new Runnable() {
					
					@Override
					public void run() {
						AdScheduler.markShown();
					}
					
				});
				
			}
			hint = null;
		}
		
	};
	public WorldCupWidget(AppController app) {
		this.app = app;
		
		TextureAtlas resources = AppSession.current().engine;

		momentModel = this.app.getModel().getMomentModel();
		
		UiManager uiManager = this.app.getView().getStage().getUiManager();
		float scale = uiManager.scale;

		float size = 1.0f;
		
		// the ball
		ball = new Image(resources.getTexture("soccer-ball"));
		ball.name = "ball";
		// The pivot is the ball's centre, so its x and y give its centre and rotation spins it in
		// place.
		ball.setPivotX(ball.getWidth()/2);
		ball.setPivotY(ball.getHeight()/2);
		setInteractive(true);

		touchHandler.attach(this, onTap);
		minTouchWidth = minTouchHeight = 50 * scale;

		addChild(ball);
		
		FontFormat format = uiManager.theme.getFontFormat();
		
		TextField label = new TextField(format);
		label.setText("?");
		label.align = 0;
		DropShadow outline = new DropShadow(0x888888, 0.8f);
		outline.blurY = 2;
		outline.blurX = 2;
		label.setShadow(outline);
		addChild(label);
		this.label = label;
		
		addChild(this.label);
	
		// The ball is scaled so its height equals the font size. For example, a 24-size font and a
		// 96-high texture give 0.25.
		float ballScale = size * format.size / ball.getHeight();
		ball.setScaleX(ballScale);
		ball.setScaleY(ballScale);
		this.ballSize = ball.getWidth();
		
		
		
		timer = new Timer(16);

		// The constructor's fields are then overwritten by the setters. Date years count from 1900
		// and months from zero.
		worldCupStart = new Date(118, 0, 1);
		worldCupStart.setYear(2018 - 1900);
		worldCupStart.setMonth(6 - 1);
		worldCupStart.setDate(14);
		
		
		worldCupEnd = new Date();
		worldCupEnd.setYear(2018 - 1900);
		worldCupEnd.setMonth(7 - 1);
		worldCupEnd.setDate(14);
		
		momentModel.day.onChange.add(onDayChange);
	}
	
	@Override
	protected void doDispose() {
		momentModel.day.onChange.remove(onDayChange);
		touchHandler.dispose();
		
		if (hint != null) {
			hint.dispose();
			hint = null;
		}
		
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		timer.onTick.add(onFrame);
		timer.start();
		refresh();
		
		// The tooltip is scheduled one second after joining the stage, only when AdScheduler has
		// not marked it shown and ads are enabled.
		if (!AdScheduler.wasShown() && AdConfig.isEnabled()) {
			hintTime = System.currentTimeMillis() + 1000;
		}
		
		this.app.getView().screen.getOnAfterLayout().add(onLayout);
		
	}
	
	@Override
	protected void doStageRemoved() {
		app.getView().screen.getOnAfterLayout().remove(onLayout);
		timer.onTick.remove(onFrame);
		timer.stop();
	}
	
	@Override
	protected void doLayout() {
		
		
		float stageScale = app.getView().getStage().getUiManager().scale;
		float dx = 4 * stageScale;
		
		// Because of the centre pivot, this places the ball's left edge 8 * stageScale in. With
		// ballSize 40 and scale 1, the ball sits at (28, 20), the label at x = 28 + 20 + 4 = 52,
		// and the size is 48 + text width by 44.
		float x = ballSize/2 + stageScale * 8;
		float y = ballSize/2;
		int ix = (int)x;
		int iy = (int)y;
		ball.setX(ix);
		ball.setY(iy);
		
		label.setX((int)(ball.getX() + ballSize / 2 + dx));
		label.setY((int)(ball.getY() - label.getTextHeight() / 2));
		
		setSize(ballSize + 2 * dx + label.getTextWidth(), ballSize + dx);
		
	}
	
	@Override
	public void onUpdate() {
		refresh();
	}
	
	private void refresh() {
		Date today = TimeUtils.getNowShifted(momentModel.moment.getTimeZone());
		
		long daysFromStart = TimeUtils.daysBetween(worldCupStart, today);
		long daysFromEnd = TimeUtils.daysBetween(worldCupEnd, today);
		// The day offsets decide the state. With daysFromStart 2, inApproach is true: the ball is
		// opaque and the label shows "2". During the period the ball drops to 0.6 alpha and the
		// label is hidden.
		boolean inGame = daysFromStart <= 0 && daysFromEnd >= 0;
		boolean inApproach = daysFromStart > 0 && daysFromStart <= 3;
		boolean flipped = shown != (inGame || inApproach);
		shown = inGame || inApproach;

		
		boolean v = inApproach || inGame;
		ball.setVisible(v);
		String text = "" + daysFromStart + " days left to World Cup in Russia";
		if (v) {
			ball.setAlpha(1);
			if (inGame) {
				ball.setAlpha(0.6f);
			}
		}

		label.setVisible(inApproach);
		if (inApproach) {
			label.setText(""+daysFromStart);
		}
		
		invalidate();
		if (flipped) changed.dispatch(new WidgetEvent(this));
	}

	@Override
	public boolean isShown() {
		return shown;
	}

	private void startGame() {
		// Live wallpapers ignore taps.
		if (DeviceInfo.isLiveWallpaper) return;
		
		if (hintTime != -1) {
			hintTime = -1;
		}
		if (hint != null) {
			hint.setOpen(false);
		}

		LandscapeController controller = app.getController();
		// A new AppTask starts only if the controller has no current task.
		if (controller.getCurrentTask() == null) {
			controller.startTask(new AppTask(app));
		}
		RsSystem.getInstance().mainThread.post(new Runnable() {
			
			@Override
			public void run() {
				AdScheduler.markShown();
			}
		});
	}
	/**
	 * Show "Tap the ball to play" hint
	 */
	private void showHint() {
		// Any previous tooltip is disposed first, so only one exists at a time. The new one closes
		// itself after 5000 ms.
		if (hint != null) {
			hint.dispose();
		}
		hint = new Tooltip();
		hint.setAlign(Tooltip.ALIGN_DEFAULT);
		hint.setMargin(0);
		String hintText = RsLocale.get("Tap the ball to play");
		hint.setText(hintText);
		hint.setTimeout(5000);
		
		hint.init();
		StageView stageView = app.getView().screen;
		
		// The theme is cast to HostWidgetInfo to get its tooltip style.
		HostWidgetInfo widgetInfo = (HostWidgetInfo)app.getView().getStage().getUiManager().theme;
		
		hint.setStyle(widgetInfo.getTooltipStyle());
		
		stageView.addChild(hint);
		

		positionHint();
		
		hint.setOpen(true);
		// addOnce lets onHintClosed run only for this tooltip's first close.
		hint.onClose.addOnce(onHintClosed);

	}
	
	private void positionHint() {
		StageView stageView = app.getView().screen;
		
		// x and y are the ball's centre, so half its size is subtracted to get the top-left
		// corner.
		float x = ball.getX() - ball.getWidth()/2;
		float y = ball.getY() - ball.getHeight()/2;
		tmpPoint.set(x, y);
		
		// The corner is mapped to global and then to stage-view coordinates, reusing tmpPoint for
		// both steps.
		Point localPoint = DisplayUtil.localToGlobal(this, tmpPoint, tmpPoint);
		Point stagePoint = DisplayUtil.globalToLocal(stageView, localPoint, localPoint);
		
		Rectangle rect = new Rectangle(stagePoint.x, stagePoint.y, ball.getWidth(), ball.getHeight());
		
		hint.setTargetBounds(rect);
		
	}

}
