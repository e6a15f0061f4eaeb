/*
 * Runs the egg hunt badge: an egg image with the number of eggs still missing, taken from the
 * stage's egg hunt model. An idea bulb overlaid on the egg lights up after 30 s without progress.
 * Tapping shows a hint dialog naming the landscape of the next missing egg, or a play-again dialog
 * once every egg is found. The egg model listener is only attached while the widget is on stage.
 * Dialogs and analytics are posted to the main thread, while restarting the model goes through the
 * GL controller.
 */
package yo.app.view.ideabulb;

import android.app.Dialog;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.DeviceInfo;
import rs.lib.DeviceProfile;
import rs.lib.RsSystem;
import rs.lib.display.Image;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.gui.DropShadow;
import rs.lib.gui.TouchHandler;
import rs.lib.locale.RsLocale;
import rs.lib.atlas.TextureAtlas;
import rs.lib.ui.Overlay;
import rs.lib.ui.OverlayContent;
import rs.lib.ui.Theme;
import rs.lib.util.Timer;

import yo.app.AppController;
import yo.app.view.panel.StageView;
import yo.host.Host;
import yo.lib.AppSession;
import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class EggHuntWidget extends Widget {
	public static boolean testMode = false;
	private final AppController app;
	private Image eggImage;
	private TextField countLabel;
	private EventListener onDayChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			refresh();
		}
		
	};

	/**
	 * This is the last known missing count. Change events that leave it unchanged are ignored, so
	 * the timer and overlay are reset only on real progress.
	 */
	private int missingEggs;
	private IdeaBulbController ideaBulb;
	private Timer timer;
	private EventListener onEggModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			
			int n = getEggModel().findMissingEggsCount();
			if (missingEggs == n) {
				return;
			}
			missingEggs = n;
			// Each new find restarts the 30 s timer, so the bulb lights only after a stretch with
			// no progress. When nothing is left the timer stays stopped.
			timer.stop();
			if (n != 0) {
				startTimer();
			}
			// Progress dims the bulb and closes any open hint overlay.
			ideaBulb.setActive(false);
			if (overlayOpen) {
				hideOverlay();
			}
			// A count of 0 grants the reward, shows the completion dialog and sends a completion
			// event. A count of 9 sends a first-egg event. Both are posted to the main thread,
			// where Android dialogs must be shown.
			if (n == 0) {
				RsSystem.getInstance().mainThread.post(new Runnable() {
					
					@Override
					public void run() {
						Host.getInstance().getModel().getAnalyticsTracker().giveReward();
						showCompletionDialog();
						Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
							.setCategory("eggHunt")
							.setAction("complete").build());
					}
				});
				
			}
			else if (n == 9) {
				RsSystem.getInstance().mainThread.post(new Runnable() {
					
					@Override
					public void run() {
						Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
							.setCategory("eggHunt")
							.setAction("firstEggFound").build());
					}
				});
			}
			refresh();
		}
		
	};
	

	private EventListener onEnabledChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			refresh();
		}
		
	};

	public EggHuntWidget(AppController app) {
		this.app = app;
		TextureAtlas resources = AppSession.current().engine;
		// The touch area is at least 48 dp in each direction, even though the egg image is
		// smaller.
		minTouchWidth = minTouchHeight = DeviceInfo.dpScale * 48;
		Image eggImage = new Image(resources.getTexture("egg"));
		// The egg is drawn at half scale, or 0.75 on tablets.
		float scale = DeviceProfile.isTablet ? 1.5f : 1;
		scale *= 0.5f;
		eggImage.setScaleX(scale);
		eggImage.setScaleY(scale);
		this.eggImage = eggImage;
		addChild(this.eggImage);
		Theme theme = this.app.getView().getStage().getUiManager().theme;
		TextField countLabel = new TextField(theme.getFontFormat());
		countLabel.setText("?");
		countLabel.align = 0;
		DropShadow outline = new DropShadow(0x888888, 0.8f);
		outline.blurY = 2;
		outline.blurX = 2;
		countLabel.setShadow(outline);
		addChild(countLabel);
		this.countLabel = countLabel;

		StageView stageView = this.app.getView().screen;
		YoStage stage = stageView.yoStage;
		// The bulb is animated by the stage model's ticker and scaled to match the egg, so it can
		// sit exactly over it.
		ideaBulb = new IdeaBulbController(stage.getModel().ticker);

		addChild(ideaBulb.bulb);
		float eggScale = this.eggImage.getScaleX();
		ideaBulb.bulb.setScaleX(eggScale);
		ideaBulb.bulb.setScaleY(eggScale);
		ideaBulb.setActive(false);

		// startTimer() resets this timer and sets its delay to 30000 ms before each start. Each
		// tick lights the bulb.
		timer = new Timer(16, 1);
		timer.onTick.add(onTimerTick);
		
		setInteractive(true);
		touchHandler.attach(this, onTap);

		// The egg model's general change listener is not attached here; it is added in
		// doStageAdded and removed in doStageRemoved.
		app.getModel().getMomentModel().day.onChange.add(onDayChange);
		getEggModel().onEnabledChange.add(onEnabledChange);
	}
	
	
	
	@Override
	protected void doDispose() {
		app.getModel().getMomentModel().day.onChange.remove(onDayChange);
		getEggModel().onEnabledChange.remove(onEnabledChange);
		// touchHandler was attached in the constructor, so it is disposed here, before the base
		// class disposal.
		touchHandler.dispose();
		super.doDispose();
	}
	
	@Override
	public void onUpdate() {
		refresh();
	}

	private void refresh() {
		app.getModel().getMomentModel();
		EggHuntModel model = getEggModel();
		boolean isEnabled = model.isEnabled();
		// isShown() returns wasEnabled, so the changed event fires only when the hunt's enabled
		// state flips. The container then adds or removes the widget.
		if (wasEnabled != isEnabled) {
			wasEnabled = isEnabled;
			WidgetEvent event = new WidgetEvent(this);
			changed.dispatch(event);
		}
		
		// The count label is hidden once all eggs are found.
		boolean v = missingEggs != 0;
		countLabel.setVisible(v);
		if (v) {
			countLabel.setText(""+missingEggs);
		}
		
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		float stageScale = stage.getUiManager().scale;
		eggImage.setX(0);
		eggImage.setY(-2.5f * stageScale);
		float eggWidth = eggImage.getWidth();
		float dx = 0 * stageScale;
		countLabel.setX(eggWidth + dx);
		// The label sits just right of the egg and is centred vertically on it.
		countLabel.setY(eggImage.getY() + eggImage.getHeight()/2 - countLabel.getTextHeight()/2);
		Image image = ideaBulb.bulb;
		image.setX(eggImage.getX());
		// The bulb shares the egg's left edge and vertical centre, so it covers the egg.
		image.setY(eggImage.getY() + eggImage.getHeight()/2 - image.getHeight()/2);
		// dx is zero, so the width is the egg width plus the label's text width.
		float width = eggImage.getWidth() + dx + countLabel.getTextWidth();
		setSize(width, eggImage.getHeight());
		super.doLayout();
	}
	
	private boolean wasEnabled = false;
	@Override
	public boolean isShown() {
		return wasEnabled;
	}
	
	
	@Override
	protected void doStageAdded() {
		EggHuntModel model = getEggModel();
		model.onChange.add(onEggModelChange);
		// missingEggs is seeded from the model, so the first change event compares against the
		// current count. The timer runs only if eggs remain.
		missingEggs = model.findMissingEggsCount();
		if (missingEggs  != 0) {
			startTimer();
		}
		refresh();
	}
	@Override
	protected void doStageRemoved() {
		getEggModel().onChange.remove(onEggModelChange);
		// Leaving the stage detaches the model listener, dims the bulb, stops the timer and closes
		// the overlay.
		ideaBulb.setActive(false);
		timer.stop();
		if (overlayOpen) {
			hideOverlay();
		}
	}
	private void startTimer() {
		timer.reset();
		// 1000 * 30 = 30000 ms without a new egg before the bulb lights.
		timer.setDelay(1000 * 30);
		timer.start();
	}

	private final TouchHandler touchHandler = new TouchHandler();
	private final TouchHandler.Callback onTap = new TouchHandler.Callback() {
		@Override
		public void handle(TouchEvent event) {
			// When no eggs are missing, a tap offers a restart instead of a hint.
			if (missingEggs == 0) {
				RsSystem.getInstance().mainThread.post(new Runnable() {

					@Override
					public void run() {
						showRestartDialog();
					}
					
				});
				return;
			}
			showHint();
		}
	};
	
	private boolean overlayOpen = false;
	private final EventListener onTimerTick = new EventListener() {

		@Override
		public void onEvent(Event e) {
			ideaBulb.setActive(true);
			
		}
		
	};
	private EventListener onOverlayClose = new EventListener() {

		@Override
		public void onEvent(Event e) {
			hideOverlay();
			
		}
		
	};
	private void showHint() {
		// The overlay and its close listener are set up only once while overlayOpen is true, so
		// repeated taps do not add the listener again.
		if (!overlayOpen) {
			showOverlay();
		}
		// The hint is computed before posting. A null hint shows ":(" as the message.
		final String hint = getNextHint();
		RsSystem.getInstance().mainThread.post(new Runnable() {
			public void run() {
				String title = RsLocale.get("Idea");
				String message = hint != null ? hint : ":(";
				AlertDialog.Builder b = new AlertDialog.Builder(app.getContext());
				b.setTitle(title)
					.setMessage(message)
					.setCancelable(true);
				Dialog dialog = b.create();
				dialog.show();
			}
		});
	}
	private String getNextHint() {
		// The hint is looked up for the landscape that is currently shown.
		String landscapeId = app.getView().screen.yoStage.getLandscape().info.getId();
		return getEggHint(landscapeId);
	}

	private void showOverlay() {
		overlayOpen = true;
		StageView stageView = app.getView().screen;
		Overlay overlay = stageView.getHud().getOverlayPanel().overlay;
		overlay.onClose.add(onOverlayClose);
		((OverlayContent)overlay.getContent()).open();
	}
	
	private void hideOverlay() {
		overlayOpen = false;
		StageView stageView = app.getView().screen;
		// The flag is cleared before this check, so the next showHint() will reopen the overlay
		// even when there is no HUD.
		if (stageView.getHud() == null) {
			return;
		}
		Overlay overlay = stageView.getHud().getOverlayPanel().overlay;
		overlay.onClose.remove(onOverlayClose);
		((OverlayContent)overlay.getContent()).close();
	}
	
	private void showCompletionDialog() {
		String title = RsLocale.get("Easter egg hunt");
		String message = RsLocale.get("You have found all the eggs!");
		message += "\n";
		message += RsLocale.get("Good job.");
		message += "\n";
		// The reward line is appended only when the analytics tracker reports the reward enabled.
		if (Host.getInstance().getModel().getAnalyticsTracker().isRewardEnabled()) {
			message += "\n" + RsLocale.get("Your reward") + " - " + RsLocale.format("No advertising for {0} days", new String[]{"7"});
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(app.getContext());
		b.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			;
		Dialog dialog = b.create();
		// Touching outside does not close this dialog; it closes with OK or, because it is
		// cancelable, with back.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}


	private void showRestartDialog() {
		String title = RsLocale.get("Easter egg hunt");
		String message = RsLocale.get("Play again?");
		AlertDialog.Builder b = new AlertDialog.Builder(app.getContext());
		b.setTitle(title)
			.setMessage(message)
			.setCancelable(true);
		b.setPositiveButton(RsLocale.get("Yes"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Host.getInstance().getAnalyticsTracker().send(new HitBuilders.EventBuilder()
						.setCategory("eggHunt")
						.setAction("restart").build());
					
					// The restart runs through glController, and myIsDisposed skips it if the
					// widget was disposed before the post ran.
					app.glController.post(new Runnable() {
						@Override
						public void run() {
							if (myIsDisposed) return;
							getEggModel().restart();
						}
						
					});

				}
			})
			;
		Dialog dialog = b.create();
		dialog.show();
	}
	
	private EggHuntModel getEggModel() {
		// The model is fetched through the current stage on each call rather than cached.
		return this.app.getView().screen.yoStage.getModel().eggHuntModel;
	}

	public String getEggHint(String landscapeId) {
		EggHuntModel model = getEggModel();
		Egg egg = model.findNextMissingEgg(landscapeId);
		// A null result here, or a missing landscape id, becomes the ":(" message in showHint().
		if (egg == null) return null;
		String eggLandscapeId = egg.landscapeId;
		if (eggLandscapeId == null) return null;
		String landscapeName = LandscapeInfoCollection.geti().get(eggLandscapeId).getManifest().getName();
		// The landscape's manifest name is localized before being inserted into the sentence.
		return RsLocale.format("Look for eggs in {0} landscape", new String[]{RsLocale.get(landscapeName)});
	}
}
