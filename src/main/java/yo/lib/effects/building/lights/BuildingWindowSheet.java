package yo.lib.effects.building.lights;

import java.util.Random;

/**
 * The windows of a building: up to its capacity, each a rectangle with a lamp colour. Once
 * complete, each window has a fixed chance to be lit at night.
 */
public class BuildingWindowSheet {
	/**
	 * Share of the windows lit at night.
	 */
	private static final float LIT_SHARE = 0.6f;
	public int currentRoomCount;
	public final int[] colors;
	public final float[] rects;
	private final float[] chances;
	private final boolean[] lit;
	private int count;
	private boolean complete;
	private final Random random = new Random();

	public BuildingWindowSheet(int capacity) {
		colors = new int[capacity];
		// Four floats per window: x, y, w and h of window i start at rects[i * 4].
		rects = new float[capacity * 4];
		chances = new float[capacity];
		lit = new boolean[capacity];
	}

	public void addWindow(int color, float x, float y, float w, float h) {
		// A window beyond the capacity fails on the array bounds.
		if (complete) throw new IllegalStateException("BuildingWindowSheet is complete");
		colors[count] = color;
		rects[count * 4] = x;
		rects[count * 4 + 1] = y;
		rects[count * 4 + 2] = w;
		rects[count * 4 + 3] = h;
		count++;
	}

	public void complete() {
		complete = true;
		// Chances are drawn once, so the same windows light up every night.
		for (int i = 0; i < count; i++) chances[i] = random.nextFloat();
	}

	public int getWindowCount() {
		return count;
	}

	/**
	 * Lights the windows for the night, or puts them all out.
	 */
	void setNight(boolean night) {
		// With LIT_SHARE 0.6, a window with chance 0.42 is lit and one with 0.75 stays dark.
		for (int i = 0; i < count; i++) lit[i] = night && chances[i] < LIT_SHARE;
	}

	/**
	 * Someone in a random room switches the light on or off.
	 */
	void toggleRandomWindow() {
		// A sheet with no windows has nothing to toggle, and nextInt(0) would throw.
		if (count == 0) return;
		int i = random.nextInt(count);
		lit[i] = !lit[i];
		// Pins the chance to 0 or 1, so the next setNight keeps the toggled state: 0 stays lit, 1
		// stays dark.
		chances[i] = lit[i] ? 0 : 1;
	}

	public boolean isLit(int index) {
		return lit[index];
	}
}
