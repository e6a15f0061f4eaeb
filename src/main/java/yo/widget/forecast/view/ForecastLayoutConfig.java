package yo.widget.forecast.view;

/**
 * The layout ForecastViewController computes for its size: layouts, cell widths and counts.
 */
public class ForecastLayoutConfig {
	/**
	 * Plain values with no checks. Every field is 0 or false until the controller sets it.
	 */
	public boolean hasBackground;
	public int backgroundColor;
	public int layoutResId;
	public int liveDayCellLayoutId;
	public int dayCellLayoutId;
	public boolean hasTimeBar;
	/**
	 * Cells of the time bar.
	 */
	public int cellCount;
	/**
	 * Layout of a time bar cell.
	 */
	public int cellLayoutResId;
	public int cellWidth;
	public int liveCellWidth;
	public int dayCount;
	public int dayTint;
	public boolean fadeEnabled;
}
