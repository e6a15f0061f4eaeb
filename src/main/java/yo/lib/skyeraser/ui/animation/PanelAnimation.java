package yo.lib.skyeraser.ui.animation;

import android.view.View;

import rs.lib.event.Signal;

/**
 * Opens a panel (fades it in while its section slides down into place) or closes it (fades it
 * out); onStartSignal and onFinishSignal tell the start and the end.
 */
public class PanelAnimation {
	private static final long DURATION_MS = 250;
	public Signal onStartSignal = new Signal();
	public Signal onFinishSignal = new Signal();
	private final View panel;

	public PanelAnimation(View panel) {
		this.panel = panel;
	}

	public void open(View section) {
		// Alpha goes to 0 before the panel turns visible, so it never shows at full opacity first.
		panel.setAlpha(0);
		panel.setVisibility(View.VISIBLE);
		onStartSignal.dispatch(null);
		if (section != null) {
			// The section starts 48 dp above its place, e.g. 96 px up at density 2.
			section.setTranslationY(-section.getResources().getDisplayMetrics().density * 48);
			section.animate().translationY(0).setDuration(DURATION_MS);
		}
		panel.animate().alpha(1).setDuration(DURATION_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				onFinishSignal.dispatch(null);
			}
		});
	}

	public void close() {
		onStartSignal.dispatch(null);
		// Close only fades to alpha 0; the panel's visibility stays VISIBLE.
		panel.animate().alpha(0).setDuration(DURATION_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				onFinishSignal.dispatch(null);
			}
		});
	}
}
