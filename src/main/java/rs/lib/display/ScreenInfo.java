package rs.lib.display;

/**
 * Height of the screen a stage is shown on, and its display metrics.
 */
public class ScreenInfo {
	public static class Metrics {
		/**
		 * 1 until a caller changes it.
		 */
		public float scale = 1;
	}

	private final Metrics metrics = new Metrics();
	/**
	 * 0 until setHeight is called.
	 */
	private int height;

	public Metrics getMetrics() {
		return metrics;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
