/*
 * A Control with eight TextFields, created once, which layout refills from the moment model's
 * current weather through the WeatherUtil formatters and stacks top-down. Any change of the moment
 * model only invalidates the control, so the lines are rebuilt on the next layout.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.WeatherUtil;

/**
 * The weather inspector of the phone: the details of the shown moment's weather, one a line
 * (sky, feels like, wind, humidity, pressure, dew point, visibility, update time).
 */
public class PhoneInspector extends Control {
	private final MomentModel momentModel;
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};

	public PhoneInspector(MomentModel momentModel) {
		this.momentModel = momentModel;
		name = "inspector";
		// There is one field for each entry of the lines array in doLayout, which reads the
		// children by position, so the two counts must match.
		for (int i = 0; i < 8; i++) addChild(new TextField());
		momentModel.onChange.add(momentListener);
	}

	@Override
	protected void doLayout() {
		Weather w = momentModel.weather;
		String[] lines = {WeatherUtil.formatDescription(w), WeatherUtil.formatFeelsLike(w), WeatherUtil.formatWindSpeed(w),
				WeatherUtil.formatHumidity(w), WeatherUtil.formatPressureValue(w), WeatherUtil.formatDewPoint(w),
				WeatherUtil.formatVisibility(w), WeatherUtil.formatUpdateTime(w)};
		float y = 0;
		float width = 0;
		for (int i = 0; i < lines.length; i++) {
			TextField field = (TextField) children.get(i);
			field.setFontStyle(stage.getUiManager().fontStyles.getSmallStyle());
			field.setText(lines[i]);
			field.setY(y);
			// Each line moves down by its own text height, so y ends as the total height.
			y += field.getTextHeight();
			width = Math.max(width, field.getTextWidth());
		}
		// Width never shrinks below what the parent set (InspectorFolder sets it to its inner
		// width) and grows to fit the widest line.
		setSize(Math.max(getWidth(), width), y);
	}

	@Override
	protected void doDispose() {
		momentModel.onChange.remove(momentListener);
		super.doDispose();
	}
}
