package rs.lib.color;

public class ColorUtil {

	/**
	 * Makes the transform mix each colour with rgb by amount (0: unchanged, 1: all rgb); alpha
	 * stays.
	 */
	public static void tint(float[] ct, int rgb, float amount) {
		ColorTransformUtil.identity(ct);
		float keep = 1 - amount;
		ct[0] = ct[6] = ct[12] = keep;
		// rgb 0xff0000 at amount 0.5 gives a red offset of 127.5 and offsets of 0 for green and
		// blue.
		ct[4] = ((rgb >> 16) & 0xff) * amount;
		ct[9] = ((rgb >> 8) & 0xff) * amount;
		ct[14] = (rgb & 0xff) * amount;
	}
}
