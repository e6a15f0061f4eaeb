package yo.app.view.panel;

import yo.lib.model.weather.WeatherUtil;

/**
 * The extra panel of the HUD: the sky of the shown moment in words.
 */
public class ExtraPanelController extends MomentLabelController {
	public ExtraPanelController(StageView screen) {
		super(screen, "extraPanel");
	}

	@Override
	protected String formatText() {
		// Read at each layout, which follows every moment change.
		return WeatherUtil.formatDescription(momentModel.weather);
	}
}
