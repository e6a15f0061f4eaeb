package yo.app.view.panel;

import rs.lib.animation.ObjectAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The bottom row of the HUD: when the weather was observed (or the forecast issued). It slides
 * in (to its shown x) while the moment is live and out (to its hidden x) otherwise, as the LIVE
 * button does the other way round.
 */
public class BottomRowController {
	private final MomentModel momentModel;
	private final TextField label = new TextField();
	private final Control view = new Control() {
		@Override
		protected void doLayout() {
			label.setFontStyle(stage.getUiManager().fontStyles.getSmallStyle());
			label.setText(WeatherUtil.formatUpdateTime(momentModel.weather));
			setSize(label.getTextWidth(), label.getTextHeight());
		}
	};
	/**
	 * No values yet; slide() gives it a single end value each time.
	 */
	private final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "x", new float[0]);
	private int shownX;
	private int hiddenX;
	/**
	 * Starts as if live; the first change to a non-live moment slides it out.
	 */
	private boolean shown = true;
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			view.invalidate();
			boolean live = momentModel.moment.isLive();
			// Slides only when liveness flips; other moment changes only lay the text out again.
			if (live == shown) return;
			shown = live;
			slide();
		}
	};

	public BottomRowController(StageView screen) {
		momentModel = screen.getAppController().getModel().getMomentModel();
		view.name = "bottomRow";
		view.addChild(label);
		animator.setDuration(500);
		momentModel.onChange.add(momentListener);
	}

	public Control getView() {
		return view;
	}

	public void setShownX(int value) {
		shownX = value;
		// A new x is applied at once only when the row rests at that end; during a slide the
		// running target stays.
		if (shown && !animator.isRunning()) view.setX(value);
	}

	public void setHiddenX(int value) {
		hiddenX = value;
		if (!shown && !animator.isRunning()) view.setX(value);
	}

	public void dispose() {
		animator.cancel();
		momentModel.onChange.remove(momentListener);
		view.dispose();
	}

	private void slide() {
		// A slide under way is cut off, so the new one heads for the other end from where the view
		// is now.
		animator.cancel();
		animator.setFloatValues(new float[]{shown ? shownX : hiddenX});
		animator.start();
	}
}
