package yo.lib.effects.building.lights;

import java.util.Random;

public class BlFactory {
	/**
	 * RGB values without alpha, each picked with equal chance.
	 */
	private static final int[] DISTANT_WINDOW_COLORS = {0xFFE9A8, 0xFFD27F, 0xFFF3D6, 0xE6EEFF, 0xFFC36B};
	private static final Random random = new Random();

	/**
	 * The light colour of a far window, one of a few warm and cold lamp colours.
	 */
	public static int randomiseDistantWindowColor() {
		return DISTANT_WINDOW_COLORS[random.nextInt(DISTANT_WINDOW_COLORS.length)];
	}
}
