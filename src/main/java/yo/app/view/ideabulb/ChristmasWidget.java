/*
 * Shows a holly image with a day count for a short window around a winter holiday, taking its
 * dates from the location's moment model. The constructor subscribes to moment and day changes,
 * and each relevant change calls refresh(). refresh() computes the day offset, sets which parts
 * are visible, and dispatches changed only when overall visibility flips, which lets a container
 * add or remove the widget.
 */
package yo.app.view.ideabulb;

import java.util.Date;

import rs.lib.display.Image;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.gui.DropShadow;
import rs.lib.atlas.TextureAtlas;
import rs.lib.time.TimeUtils;
import rs.lib.ui.Theme;

import yo.app.AppController;
import yo.lib.AppSession;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class ChristmasWidget extends Widget {
	public static boolean testMode = false;
	private Image holyImage;
	private TextField countLabel;
	private AppController app;
	private EventListener onMomentChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// The cast assumes the moment model always dispatches DataEvent carrying a
			// MomentModelDelta.
			MomentModelDelta delta = (MomentModelDelta)((DataEvent)e).data;
			// Only deltas flagged all trigger a refresh; partial moment changes are ignored.
			if (delta.all) {
				refresh();
			}
		}
		
	};
	private EventListener onDayChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			refresh();
		}
		
	};
	private float maxWidth;
	public ChristmasWidget(AppController app) {
		this.app = app;
		TextureAtlas resources = AppSession.current().engine;
		holyImage = new Image(resources.getTexture("holy"));
		addChild(holyImage);
		Theme theme = this.app.getView().screen.stage.getUiManager().theme;
		TextField countLabel = new TextField(theme.getFontFormat());
		countLabel.setText("?");
		countLabel.align = 0;
		DropShadow outline = new DropShadow(0x888888, 0.8f);
		outline.blurY = 2;
		outline.blurX = 2;
		countLabel.setShadow(outline);
		addChild(countLabel);
		this.countLabel = countLabel;
		// The label's text height, scaled by 0.89, becomes the size the holly image is fitted to.
		maxWidth = countLabel.getTextHeight()*0.89f;
		
		// For example, maxWidth 20 and an image height of 50 give 20 / 40 = 0.5, so the scaled
		// image is 25 high.
		float scale = maxWidth / (holyImage.getHeight() * 0.8f);
		holyImage.setScaleX(scale);
		holyImage.setScaleY(scale);

		MomentModel model = app.getModel().getMomentModel();
		model.onChange.add(onMomentChange);
		model.day.onChange.add(onDayChange);
		refresh();
	}
	
	@Override
	protected void doDispose() {
		MomentModel model = app.getModel().getMomentModel();
		model.day.onChange.remove(onDayChange);
		// These are the same listener objects added in the constructor, so removing them detaches
		// this widget from the model.
		model.onChange.remove(onMomentChange);
	}
	
	@Override
	protected void doLayout() {
		holyImage.setX(0);
		holyImage.setY(0);
		// The label is centred on a point 45% across the image and raised by 20% of its height.
		countLabel.setX(holyImage.getWidth() * 0.45f - countLabel.getTextWidth()/2);
		countLabel.setY(-holyImage.getHeight() * 0.2f);
		setSize(holyImage.getWidth(), holyImage.getHeight());
	}
	
	private void refresh() {
		MomentModel momentModel = app.getModel().getMomentModel();
		// The target date is built from the current clock with only month and day set, so its year
		// is the current year; in January it is last year's, whose day after comes on January 1.
		Date today = TimeUtils.getNowShifted(momentModel.moment.getTimeZone());
		if (testMode) {
			today = momentModel.moment.getLocalTime();
		}
		Date holy = new Date();
		// java.util.Date months are zero-based, so 11 selects December.
		holy.setMonth(11);
		holy.setDate(24);
		// CIS locations use the 31st instead of the 24th.
		if (momentModel.location.getInfo().isCis()) {
			holy.setMonth(11);
			holy.setDate(31);
		}
		if (today.getMonth() == 0) holy.setYear(today.getYear() - 1);
		
		long days = TimeUtils.daysBetween(holy, today);
		
		boolean v = testMode;
		// The holly shows for offsets from -1 to 7. For example, an offset of -1 shows the holly
		// without a count, and an offset of 3 shows both.
		v = (days >= -1 && days <= 7) || testMode;
		boolean flipped = visible != v;
		visible = v;
		holyImage.setVisible(v);
		
		// The count appears only for offsets 1 to 7, or always in test mode.
		v = (days > 0 && days <= 7) || testMode;
		
		countLabel.setVisible(v);
		if (v) {
			countLabel.setText(""+days);
		}
		invalidate();
		// Dispatching only on a flip means a container does not re-add or re-remove the widget on
		// every day change.
		if (flipped) changed.dispatch(new WidgetEvent(this));
	}
	
	private boolean visible = false;
	
	@Override
	public boolean isShown() {
		return visible;
	}
}
