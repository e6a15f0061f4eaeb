package yo.app.view;

import yo.app.view.panel.StageView;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.phone.PhoneInspector;

/**
 * The inspector folder of a screen: made by createFolder() from the inspector and the
 * temperature indicator that the screen gives.
 */
public class InspectorController {
	private InspectorFolder folder;
	private TemperatureIndicator temperatureIndicator;

	public InspectorController(StageView screen) {
	}

	/**
	 * The folder, or null before createFolder().
	 */
	public InspectorFolder getFolder() {
		return folder;
	}

	public InspectorFolder createFolder(PhoneInspector inspector, TemperatureIndicator indicator) {
		// Replaces any earlier folder and indicator; getTemperatureIndicator() then returns the
		// indicator passed here.
		temperatureIndicator = indicator;
		folder = new InspectorFolder(inspector, indicator);
		return folder;
	}

	public TemperatureIndicator getTemperatureIndicator() {
		return temperatureIndicator;
	}

	public void dispose() {
		// Can run before createFolder() or more than once; afterwards both getters return null.
		if (folder != null) folder.dispose();
		folder = null;
		temperatureIndicator = null;
	}
}
