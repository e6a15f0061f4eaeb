package rs.lib.gui;

/**
 * Drop shadow of a text: colour, alpha, blur and offset.
 */
public class DropShadow {
	public int color;
	public float alpha;
	public float blurX;
	/**
	 * Blur and distance start at 0 and are set after construction.
	 */
	public float blurY;
	public float distance;

	public DropShadow(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}
}
