package yo.app.view.panel;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;

/**
 * A one-line label of the HUD that tells of the shown moment, laid out anew when the moment changes.
 */
public abstract class MomentLabelController {
	protected final MomentModel momentModel;
	private final TextField label = new TextField();
	protected final Control view = new Control() {
		@Override
		protected void doLayout() {
			// The font style is set before the text so the measured size is in that style.
			label.setFontStyle(stage.getUiManager().fontStyles.getSmallStyle());
			// Called at layout, never in the constructor, so a subclass's fields are set by the
			// time it runs.
			label.setText(formatText());
			setSize(label.getTextWidth(), label.getTextHeight());
			onLayout();
		}
	};
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			view.invalidate();
		}
	};

	protected MomentLabelController(StageView screen, String name) {
		momentModel = screen.getAppController().getModel().getMomentModel();
		view.name = name;
		view.addChild(label);
		// dispose() removes this listener; until then the model keeps the controller reachable.
		momentModel.onChange.add(momentListener);
	}

	protected abstract String formatText();

	/**
	 * Called once the label has its size.
	 */
	protected void onLayout() {
	}

	public Control getView() {
		return view;
	}

	public void dispose() {
		momentModel.onChange.remove(momentListener);
		view.dispose();
	}
}
