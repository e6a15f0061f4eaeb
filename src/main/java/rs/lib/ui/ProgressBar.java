package rs.lib.ui;

/**
 * A bar over a track, filled to the progress (0..100); its colours and alphas are state a
 * renderer would draw.
 */
public class ProgressBar extends Control {
	private int trackColor;
	private int barColor;
	private float trackAlpha = 1;
	private float barAlpha = 1;
	private float progress;

	public void setTrackColor(int color) {
		trackColor = color;
	}

	public void setBarColor(int color) {
		barColor = color;
	}

	public void setTrackAlpha(float alpha) {
		trackAlpha = alpha;
	}

	public void setBarAlpha(float alpha) {
		barAlpha = alpha;
	}

	public void setProgress(float value) {
		// Clamped to 0..100: -5 gives 0 and 150 gives 100; NaN passes through unchanged.
		progress = Math.max(0, Math.min(100, value));
	}
}
