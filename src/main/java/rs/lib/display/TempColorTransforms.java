package rs.lib.display;

/**
 * Scratch colour transforms, to fill and hand on at once; each use overwrites them.
 */
public class TempColorTransforms {
	private static final TempColorTransforms instance = new TempColorTransforms();
	/**
	 * Shared by every caller without a lock. Use them on one thread, and fill and hand on in one
	 * step.
	 */
	public final float[] first = new float[20];
	public final float[] second = new float[20];
	public final float[] third = new float[20];

	public static TempColorTransforms getInstance() {
		return instance;
	}
}
