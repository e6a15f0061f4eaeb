package yo.lib.ui.screen.wait;

import rs.lib.animation.Animator;
import rs.lib.animation.ObjectAnimator;
import rs.lib.font.FontFormat;
import rs.lib.ui.Control;
import yo.lib.model.location.LocationManager;

/**
 * The screen over the stage while the app starts: it fills its stage and shows one page, the
 * progress page with the location being loaded. fadeOut() fades it away and hides it.
 */
public class WaitScreen extends Control {
	public interface FinishCallback {
		/**
		 * @param finished the fade ran to its end (it was not cancelled)
		 */
		void onFinish(boolean finished);
	}

	public FontFormat mediumFontStyle;
	public FontFormat smallFontStyle;
	public FontFormat temperatureFontStyle;
	private final LocationManager locationManager;
	private ProgressWaitPage progressPage;
	private Control page;
	private ObjectAnimator fadeAnimator;

	public WaitScreen(LocationManager locationManager) {
		this.locationManager = locationManager;
		name = "waitScreen";
	}

	/**
	 * The progress page, made on the first call.
	 */
	public ProgressWaitPage requestProgressPage() {
		// Made once but not added; setPage() puts it on screen.
		if (progressPage == null) progressPage = new ProgressWaitPage(this, locationManager);
		return progressPage;
	}

	/**
	 * The progress page, or null when none was requested yet.
	 */
	public ProgressWaitPage getProgressPage() {
		return progressPage;
	}

	public void setPage(ProgressWaitPage value) {
		// The same page again changes nothing.
		if (page == value) return;
		if (page != null) removeChild(page);
		page = value;
		if (value != null) addChild(value);
		invalidate();
	}

	public void fadeOut(final FinishCallback callback) {
		// Cancels a fade already running, so only one animator drives alpha.
		if (fadeAnimator != null) fadeAnimator.cancel();
		fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[]{0});
		fadeAnimator.setDuration(300);
		fadeAnimator.addListener(new Animator.AnimatorListener() {
			// Each fade's listener keeps its own flag.
			private boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Hidden before the callback runs, so the callback sees the screen invisible.
				setVisible(false);
				callback.onFinish(!cancelled);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		fadeAnimator.start();
	}

	@Override
	protected void doStageAdded() {
		// Size comes from the stage, so lay out once one is there.
		invalidate();
	}

	@Override
	protected void doLayout() {
		// Without a stage the size stays as it was.
		if (stage != null) setSize(stage.getWidth(), stage.getHeight());
		if (page != null) {
			// The page takes the screen's full size, then lays out.
			page.setSize(getWidth(), getHeight());
			page.validate();
		}
	}

	@Override
	protected void doDispose() {
		// Stops a fade still running when the screen goes away.
		if (fadeAnimator != null) fadeAnimator.cancel();
		super.doDispose();
	}
}
