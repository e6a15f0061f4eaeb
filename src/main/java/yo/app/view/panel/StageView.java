package yo.app.view.panel;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.ui.Control;
import yo.app.AppController;
import yo.app.view.InspectorController;
import yo.app.view.ideabulb.WidgetContainer;
import yo.lib.stage.YoStage;

/**
 * The HUD screen: the landscape stage (yoStage) with the HUD over it, filling the stage view.
 * A subclass builds the HUD in createChildren() and lays it out in doLayout(); both run on the
 * stage's thread once yoStage is set and the screen is on the stage (the HUD's getters build it
 * when asked first). The footers are the
 * landscape panel (load progress, retry) and the landscape preview panel (select, cancel).
 * onAfterLayout tells of each layout.
 */
public class StageView extends Control {
	/**
	 * A HUD part that a screen places below its rows.
	 */
	protected static class Footer {
		private final Control view;

		Footer(Control view) {
			this.view = view;
		}

		public Control getView() {
			return view;
		}
	}

	protected AppController app;
	public YoStage yoStage;
	protected HudContainer hud;
	protected HeaderController header;
	protected ForecastController forecast;
	protected TimeBarController timeBar;
	protected ExtraPanelController extraPanel;
	protected InspectorController inspector;
	protected SunPanelController sunPanel;
	protected LiveButtonController liveButton;
	protected AlertsController alerts;
	protected BottomRowController bottomRow;
	protected TopRowController topRow;
	protected CornerController corner;
	protected DisplayObjectContainer spacer;
	protected float paddingTop;
	protected float paddingSide;
	/**
	 * A layer over the whole screen, laid out while it is attached; none is attached on the phone
	 * screen.
	 */
	protected Control backdrop = new Control();
	/**
	 * The screen's size changed since its last layout.
	 */
	protected boolean myWasResized;
	protected Footer footer;
	protected Footer footerExtra;
	protected Control adBanner;
	protected WidgetContainer widgets;
	/**
	 * The stage of a framed second view; none on the phone screen.
	 */
	protected YoStage frame;
	private final Signal onAfterLayout = new Signal();
	private boolean laidOut;

	public StageView(AppController app) {
		this.app = app;
		name = "screen";
	}

	@Override
	protected void doInit() {
		createChildren();
		// createChildren() must set hud, or the addChild calls below fail; the footers go after
		// the HUD's own children.
		footer = new Footer(new LandscapePanel(yoStage));
		hud.addChild(footer.getView());
		footerExtra = new Footer(new LandscapePreviewPanel(this));
		hud.addChild(footerExtra.getView());
	}

	protected void createChildren() {
	}

	@Override
	public void setSize(float w, float h) {
		// Only a size change after the first layout counts as a resize; the first size never does.
		if (laidOut && (w != getWidth() || h != getHeight())) myWasResized = true;
		super.setSize(w, h);
	}

	@Override
	public void validate() {
		super.validate();
		// myWasResized stays true during super.validate(), so the layout can read it, and is
		// cleared before onAfterLayout listeners run.
		laidOut = true;
		myWasResized = false;
		onAfterLayout.dispatch(null);
	}

	public Signal getOnAfterLayout() {
		return onAfterLayout;
	}

	public AppController getAppController() {
		return app;
	}

	public HudContainer getHud() {
		init();
		return hud;
	}

	public HeaderController getHeaderPanel() {
		// Unlike the other getters it does not call init(), so it is null until the HUD is built.
		return header;
	}

	public TopPanel getTopPanel() {
		init();
		return getHeaderPanel().getView();
	}

	public LocationButtonHost getLocationButton() {
		return getTopPanel();
	}

	public TimeBarController getTimeBar() {
		init();
		return timeBar;
	}

	/**
	 * The forecast panel.
	 */
	public Panel getPanel() {
		init();
		return forecast.getPanel();
	}

	/**
	 * 1 shows the HUD, 0 hides it (stage only).
	 */
	public void setMode(int mode) {
		// Any mode but 1 hides the HUD.
		hud.setVisible(mode == 1);
	}

	public String getLiveLabel() {
		return RsLocale.get("LIVE");
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Set to null after dispose so a second dispose skips them.
		if (topRow != null) topRow.dispose();
		topRow = null;
		if (corner != null) corner.dispose();
		corner = null;
	}
}
