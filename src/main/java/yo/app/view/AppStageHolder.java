package yo.app.view;

import yo.app.AppController;
import yo.host.display.StageHolder;
import yo.lib.stage.YoStage;

/**
 * The app's landscape stage: on the renderer of the app's stage view, showing the app model's
 * stage model.
 */
public class AppStageHolder extends StageHolder {
	private final AppController app;

	public AppStageHolder(AppController app) {
		this.app = app;
	}

	@Override
	protected YoStage createStage() {
		// The view's renderer and the model's stage model must exist before the stage is made.
		return new YoStage(app.getView().getRenderer(), app.getModel().getStageModel());
	}
}
