package yo.host.notification.forecast;

/**
 * How the forecast strip of the notification looks: its layouts, cell widths, the number of
 * cells that fit, colours and icon set ("color" or "colorBright").
 */
public class ForecastNotificationConfig {
	/**
	 * Plain fields with no checks: each value is passed on as set, including a zero id, colour or
	 * width.
	 */
	public int layoutId;
	public int timeCellLayoutId;
	public int liveDayCellLayoutId;
	public int dayCellLayoutId;
	public boolean showHeader;
	public boolean showTimeCells;
	public boolean showDividers;
	public int dividerColor;
	public int textColor;
	public int secondaryTextColor;
	public int accentColor;
	public int backgroundColor;
	public int cellWidth;
	public int liveCellWidth;
	public int visibleItemCount;
	public String iconStyle;
}
