/*
 * A Control with one TextField that is refilled on each layout pass. Every change of the moment
 * model, and every change of the expandable flag, only invalidates the control, so the text and
 * size are recomputed lazily; the control takes the text's measured size.
 */
package yo.lib.ui;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The temperature of the shown moment, in the main font; an expandable indicator shows a "+"
 * after it, telling that a tap opens more.
 */
public class TemperatureIndicator extends Control {
	private final MomentModel momentModel;
	private final TextField label = new TextField();
	private boolean expandable;
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};

	public TemperatureIndicator(MomentModel momentModel) {
		this.momentModel = momentModel;
		name = "temperatureIndicator";
		label.name = "temperature";
		addChild(label);
		momentModel.onChange.add(momentListener);
	}

	public void setExpandable(boolean value) {
		// An equal value returns early, which avoids a needless layout.
		if (expandable == value) return;
		expandable = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		// The font style comes from the stage, so it is set during layout rather than in the
		// constructor.
		label.setFontStyle(stage.getUiManager().fontStyles.getMainStyle());
		label.setText(WeatherUtil.formatTemperature(momentModel.weather, false) + (expandable ? " +" : ""));
		setSize(label.getTextWidth(), label.getTextHeight());
	}

	@Override
	protected void doDispose() {
		// Without removing the listener, the moment model would keep invalidating a disposed
		// control.
		momentModel.onChange.remove(momentListener);
		super.doDispose();
	}
}
