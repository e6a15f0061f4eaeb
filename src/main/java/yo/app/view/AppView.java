package yo.app.view;

import rs.lib.display.ScreenInfo;
import rs.lib.display.Stage;
import rs.lib.pixi.PixiRenderer;
import yo.app.AppController;
import yo.app.view.phone.PhoneScreenController;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The app's view: the stage view (Android), the renderer's stage with the wait screen, and the
 * HUD screen over the landscape stage, made once the preload is done (createStageController()).
 * The HUD screen is known as stageController to the app controller and as screen to the rest.
 */
public class AppView {
	public StageView stageView;
	public WaitScreen waitScreen;
	/**
	 * After createStageController(), both fields hold the same object.
	 */
	public yo.app.view.panel.StageView stageController;
	public yo.app.view.panel.StageView screen;
	private final AppController app;
	private final ScreenInfo screenInfo = new ScreenInfo();

	public AppView(AppController app) {
		this.app = app;
	}

	public PixiRenderer getRenderer() {
		// Unlike getStage(), this fails when stageView is null.
		return stageView.getRenderer();
	}

	public Stage getStage() {
		return stageView == null ? null : stageView.getRenderer().getStage();
	}

	/**
	 * The screen the stage is shown on: its height and the display scale.
	 */
	public ScreenInfo getScreen() {
		// The scale is refreshed on every call, so the stage must exist by then.
		screenInfo.getMetrics().scale = getStage().getDisplayContext().getScale();
		return screenInfo;
	}

	/**
	 * Makes the HUD screen (the phone screen) and puts it on the stage, beneath the wait screen.
	 */
	public void createStageController() {
		PhoneScreenController controller = new PhoneScreenController(app);
		stageController = controller;
		screen = controller;
		Stage stage = getStage();
		// Index 0 puts the HUD screen beneath the wait screen and everything else on the stage.
		stage.addChildAt(controller, 0);
		controller.setSize(stage.getWidth(), stage.getHeight());
	}

	void onSizeChanged(int w, int h) {
		// The height is kept even before the HUD screen exists; the screen itself is resized only
		// once it is made.
		screenInfo.setHeight(h);
		if (screen != null) screen.setSize(w, h);
	}

	public void dispose() {
		if (screen != null) screen.dispose();
		// Both names for the HUD screen are cleared.
		screen = null;
		stageController = null;
		if (stageView != null) stageView.dispose();
	}
}
