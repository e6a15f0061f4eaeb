/*
 * Builds the phone HUD over the stage view and lays it out. createChildren makes the panel
 * controllers and adds their views to the hud. doLayout stacks the panels top to bottom by
 * carrying a running y (hudY, then rowsY, then lastY), so each panel starts below the one before
 * it. The inspector folder, live button, ad banner and widget container are made on first layout.
 * Option changes post an invalidate through the thread controller. doBeforeChildrenDispose
 * disposes the controllers and drops the options listener.
 */
package yo.app.view.phone;

import rs.lib.Logger;
import rs.lib.RsSystem;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.AppController;
import yo.app.view.AppView;
import yo.app.view.ideabulb.WidgetContainer;
import yo.app.view.panel.StageView;
import yo.app.view.panel.HeaderController;
import yo.app.view.panel.ForecastController;
import yo.app.view.panel.HudContainer;
import yo.app.view.panel.LiveButtonController;
import yo.app.view.panel.SunPanelController;
import yo.app.view.panel.TimeBarController;
import yo.app.view.panel.TopRowController;
import yo.app.view.panel.BottomRowController;
import yo.app.view.panel.ExtraPanelController;
import yo.app.view.panel.AlertsController;
import yo.app.view.panel.CornerController;
import yo.host.model.options.AdConfig;
import yo.host.model.options.DebugPrefs;
import yo.host.model.options.DisplayOptions;
import yo.host.model.options.Options;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.phone.PhoneInspector;

public class PhoneScreenController extends StageView {
	private EventListener changeListener = new EventListener() {
		public void onEvent(Event e) {
			// Defers invalidate to the view's thread controller instead of running it inside the
			// Options change event.
			PhoneScreenController.this.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					PhoneScreenController.this.invalidate();
				}
			});
		}
	};
	public PhoneScreenController(AppController app) {
		super(app);
	}

	@Override
	protected void createChildren() {
		this.addChild(this.yoStage);
		
		this.hud = new HudContainer(this);
		this.hud.name = "hud";
		this.addChild(this.hud);
		this.header = new HeaderController(this.app);
		this.forecast = new ForecastController(this.app);
		this.timeBar = new TimeBarController(this.app);
		this.extraPanel = new ExtraPanelController(this);
		this.inspector = new yo.app.view.InspectorController(this);
		this.sunPanel = new SunPanelController(this);
		this.liveButton = new LiveButtonController(this);
		this.alerts = new AlertsController(this);
		this.bottomRow = new BottomRowController(this);
		this.topRow = new TopRowController(this);
		this.corner = new CornerController(this);
		this.spacer = new DisplayObjectContainer();
		// The spacer goes in first; doLayout later inserts the inspector folder at the spacer's
		// index, so the folder sits before it in the hud's child order.
		this.hud.addChild(this.spacer);

		this.hud.addChild(this.header.getView());
		this.hud.addChild(this.forecast.getView());
		this.hud.addChild(this.timeBar.getView());
		this.hud.addChild(this.extraPanel.getView());
		// The hud uses mode 1 normally and mode 0 in stage-only display.
		int hudMode = !DisplayOptions.isStageOnly() ? 1 : 0;
		this.hud.getController().setMode(hudMode);
		Options.getInstance().onChange.add(this.changeListener);
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		// timeBar serves as the marker that the children exist. Every field it clears is nulled,
		// so a second call skips this block.
		if (this.timeBar != null) {
			this.header.dispose();
			this.header = null;
			this.forecast.dispose();
			this.forecast = null;
			this.timeBar.dispose();
			this.timeBar = null;
			this.extraPanel.dispose();
			this.extraPanel = null;
			this.inspector.dispose();
			this.inspector = null;
			this.sunPanel.dispose();
			this.sunPanel = null;
			this.liveButton.detach();
			this.liveButton = null;
			this.alerts.dispose();
			this.alerts = null;
			this.bottomRow.dispose();
			this.bottomRow = null;
			Options.getInstance().onChange.remove(this.changeListener);
		}
		// Runs whether or not the controllers were disposed above.
		super.doBeforeChildrenDispose();
	}

	@Override
	public void setSize (float w, float h) {
		super.setSize(w, h);
	}
	
	@Override
	protected void doLayout() {
		boolean rtl = RsLocale.isRtl;
		yo.app.model.AppModel model = this.app.getModel();
		AppView appView = app.getView();
		boolean stageOnly = DisplayOptions.isStageOnly();
		rs.lib.display.ScreenInfo device = appView.getScreen();
		float scale = device.getMetrics().scale;
		float w = getWidth();
		float h = getHeight();
		// With no size yet, layout logs and stops; nothing is positioned until both dimensions are
		// non-zero.
		if (w == 0 || h == 0) {
			Logger.log("AppPhoneScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
			return;
		}
		// dh and delimiterThickness stay zero, so they never change the sums below; at scale 2 the
		// gap mySpace is 8 and the side margin is 4.
		float dh = 0;
		float mySpace = scale * 4;
		float delimiterThickness = 0;
		float sideSpace = scale * 2;
		float hudX = 0;
		this.paddingTop = mySpace;
		this.paddingSide = sideSpace;
		if (this.backdrop.parent != null) {
			this.backdrop.setWidth(this.getWidth());
			this.backdrop.setHeight(this.getHeight());
		}
		rs.lib.ui.Control header = this.header.getView();
		// The header shows only in portrait and when enabled; at scale 2 it is 112 tall and pushes
		// hudY down by that much.
		boolean showHeader = this.stage.isPortrait() && DisplayOptions.isEnabled("header") ;
		if (header != null) {
			header.setVisible(showHeader);
		}
		float hudY = 0;

		if (showHeader) {
			float headerX = 0;
			headerX = (float)Math.floor(headerX);
			header.setX(headerX);
			float headerY = hudY;
			header.setY((float)Math.floor(headerY));
			header.setSize(w, (float)Math.floor(56 * scale));
			hudY += header.getHeight() + dh;
			hudY += delimiterThickness;
		}
		
		boolean showForecast = DisplayOptions.isEnabled("forecastPanel");
		rs.lib.ui.Control forecastPanel = this.forecast.getView();
		if (forecastPanel != null) forecastPanel.setVisible(showForecast);

		if (showForecast) {
			this.forecast.getPanel().setRoundTop(this.stage.isPortrait());
			forecastPanel.setWidth(w );
			// Validating after setting the width lets the getHeight below reflect the new width.
			forecastPanel.validate();
			float forecastX = 0 + hudX ;
			forecastX = (float)Math.floor(forecastX);
			forecastPanel.setX(forecastX);
			forecastPanel.setY((float)Math.floor(hudY));
			hudY += forecastPanel.getHeight() + dh;
		}
		boolean showTimeBar = DisplayOptions.isEnabled("timeBar") && this.stage.isPortrait();
		rs.lib.ui.Control timeBar = this.timeBar.getView();
		if (timeBar != null) {
			timeBar.setVisible(showTimeBar);
		}
		if (showTimeBar) {
			timeBar.setWidth(w);
			timeBar.validate();
			float timeBarX = 0 + hudX;
			timeBarX = (float)Math.floor(timeBarX);
			timeBar.setX(timeBarX);
			float timeBarY = hudY;
			timeBar.setY((float)Math.floor(timeBarY));
			hudY += timeBar.getHeight() + dh;
		}
		// lowerLinesY marks the bottom of the header, forecast and time bar, before the inspector
		// folder is added.
		int lowerLinesY = (int)hudY;
		InspectorFolder folder = this.inspector.getFolder();
		// The folder is made once, on the first layout, and inserted in front of the spacer.
		if (folder == null) {
			PhoneInspector phoneInspector = new PhoneInspector(model.getDataModel());
			phoneInspector.setInteractive(true);
			TemperatureIndicator indicator = new TemperatureIndicator(model.getDataModel());

			folder = this.inspector.createFolder(phoneInspector, indicator);
			int index = this.hud.children.indexOf(this.spacer);
			this.hud.addChildAt(folder, index);
		}
		if (this.myWasResized) {
			folder.wasRotated();
		}
		if (folder != null) folder.setVisible(true);
		this.inspector.getFolder().setInteractive(!stageOnly || this.stage.isPortrait());
		// The temperature indicator can expand only in portrait stage-only mode.
		boolean updateIndicator = this.stage.isPortrait() && stageOnly;
		TemperatureIndicator ti = this.inspector.getTemperatureIndicator();
		ti.setExpandable(updateIndicator);
		ti.validate();
		folder.setWidth(w);
		folder.setStageHorizontalMargin((int)(sideSpace));
		folder.validate();
		folder.setX(0 + hudX );
		float weatherY = hudY;
		folder.setY(weatherY + mySpace);
		weatherY = folder.getY() + folder.getHeight();
		// The top row starts at the folder's bottom while the folder is open, otherwise at hudY.
		float top = folder.isOpen() ? weatherY : hudY;
		
		if (RsSystem.hudOffsetEnabled) lowerLinesY += 70 * scale;

		this.hud.setLowerLinesY(lowerLinesY);
		
		// extraBottom starts at the folder's bottom. When the folder is closed it becomes the
		// extra panel's bottom: with hudY 100, mySpace 8 and a panel 50 tall, extraY is 108 and
		// extraBottom is 158.
		int extraBottom = (int)weatherY;
		float maxY = extraBottom;
		int topRowY = (int)(maxY + delimiterThickness + mySpace);

		rs.lib.ui.Control extra = this.extraPanel.getView();
		if (extra != null) {
			extra.setVisible(true);
		}
		extra.validate();
		float extraY = hudY + mySpace;
		if (!folder.isOpen()) {
			extraBottom = (int)(extraY + extra.getHeight());
			float extraH = extraBottom;
			if (extraH > maxY) maxY = extraH;
		}
		
		float extraX = 0;
		int liveRowY;
		if (stageOnly && folder.isOpen()) {
			// the panel is moved off screen to the left while the inspector is open
			extraX = 0 - hudX - extra.getWidth() - 30 * scale;
			// With the panel off screen, the live row starts directly below the folder.
			liveRowY = topRowY;
		} else {
			if (rtl) {
				// In right-to-left layouts the live row never sits above topRowY; left-to-right
				// follows the extra panel's bottom alone.
				liveRowY = Math.max(topRowY, (int)(extraBottom + delimiterThickness + mySpace));
				
			} else {
				liveRowY = (int)(extraBottom + delimiterThickness + mySpace);
			}
			extraX = sideSpace;
		}
		extra.setX((int)(extraX));
		extra.setY((int)(extraY));

		rs.lib.ui.Control topRowContainer = this.topRow.getView();
		if (topRowContainer.parent == null) {
			this.hud.addChild(topRowContainer);
		}
		this.topRow.setPosition((int)(w / 2), (int)(top));
		
		// Though named as a y, this value is the side margin used as the x for the live button,
		// the alerts and the bottom row.
		float liveButtonY = 0 + sideSpace;
		liveButtonY = (float)Math.floor(liveButtonY);
		rs.lib.ui.Control liveButton = this.liveButton.getButton();
		if (liveButton == null) {
			liveButton = this.liveButton.createButton();
			this.hud.addChild(liveButton);
		}
		liveButton.validate();
		// Right-to-left shows the button at the right edge and hides it just past that edge;
		// left-to-right shows it at the left margin and hides it at minus its width.
		if (rtl) {
			this.liveButton.setShownX((int)(getWidth() - liveButton.getWidth() - sideSpace));
			this.liveButton.setHiddenX((int)(getWidth()));
		} else {
			this.liveButton.setShownX((int)(liveButtonY));
			this.liveButton.setHiddenX(-(int)(liveButton.getWidth()));
		}
		
		this.liveButton.refresh();
		float liveY = liveRowY;
		liveButton.setY((int)(liveY));
		// rowsY is the larger of the live button's bottom plus a gap and the folder or extra panel
		// bottom.
		float d = (float)(int)(liveY + liveButton.getHeight() + mySpace);
		float rowsY;
		if (d > maxY) rowsY = d; else rowsY = maxY;
		rs.lib.ui.Control alerts = this.alerts.getView();
		if (alerts.isVisible()) {
			if (alerts.parent == null) {
				this.hud.addChild(alerts);
			}
			alerts.validate();
			float alertsX = liveButtonY;
			// Alerts take the side opposite the live button: the left margin in right-to-left,
			// otherwise right-aligned.
			alertsX = (float)(int)((rtl) ? alertsX : (getWidth() - alerts.getWidth() - sideSpace));
			alerts.setX(alertsX);
			float alertsY = topRowY ;
			alerts.setY(alertsY);
			// topRowY moves below the alerts, so the bottom row is stacked under them.
			topRowY = (int)(alertsY + alerts.getHeight() + mySpace);
			d = topRowY;
			if (d > rowsY) rowsY = d;
		}
		rs.lib.ui.Control bottomRow = this.bottomRow.getView();
		if (bottomRow.parent == null) {
			this.hud.addChild(bottomRow);
		}
		if (bottomRow.isVisible()) {
			bottomRow.validate();
			float bottomRowX = liveButtonY;
			// The bottom row is hidden past the edge it is aligned to.
			this.bottomRow.setShownX((int)((rtl) ? bottomRowX : (getWidth() - bottomRow.getWidth() - sideSpace)));
			this.bottomRow.setHiddenX((int)((rtl) ? -(bottomRow.getWidth()) : (getWidth())));
			float bottomRowY = topRowY;

			bottomRow.setY(bottomRowY );
			d = (float)(int)(bottomRowY + bottomRow.getHeight() + mySpace);
			if (d > rowsY) rowsY = d;
		}
		
		float lastY = rowsY;
		
		rs.lib.ui.Control sunPanel = this.sunPanel.view;
		if (sunPanel != null) {
			if (sunPanel.parent == null) {
				this.hud.addChild(sunPanel);
			}
			// The sun panel is laid out from rowsY, and lastY moves to its bottom.
			this.sunPanel.layout(rowsY);
			lastY = this.sunPanel.view.getHeight() + rowsY;
		}
		rs.lib.ui.Control footer = this.footer.getView();
		if (footer != null) {
			if (footer.isVisible()) {
				footer.setX(0);
				footer.setY(lastY);
				lastY += footer.getHeight() + mySpace;
			}
		}

		rs.lib.ui.Control footerExtra = this.footerExtra.getView();
		if (footerExtra != null) {
			if (footerExtra.isVisible()) {
				footerExtra.setX(0);
				// The extra footer gets an additional 12 * scale above it.
				footerExtra.setY(lastY + 12 * scale);
				lastY += footerExtra.getHeight() + mySpace;
			}
			
		}

		// Since dh and delimiterThickness are zero, the hud height equals rowsY.
		this.hud.setSize(this.getWidth(), delimiterThickness + dh + rowsY);

		boolean showAd = this.stage.isPortrait() && !AdConfig.isAdFree() && !DebugPrefs.isBannerHidden() && !RsSystem.bannerDisabled && !RsSystem.bannerBlocked;
		rs.lib.ui.Control ad = this.adBanner;
		// The banner is made once and added at index 0, behind the other children.
		if (showAd && ad == null) {
			this.adBanner = new yo.app.view.banner.AdBanner(this);
			ad = this.adBanner;
			ad.setHeight(22 * scale);
			this.addChildAt(ad, 0);
		}
		float adBannerHeight = 0;
		if (ad != null) {
			ad.setVisible(showAd);
		}
		if (showAd) {
			ad.setWidth(w);
			ad.validate();
			ad.setX(0);
			// The banner sits flush with the bottom; adBannerHeight stays 0 whenever it is hidden.
			ad.setY((float)Math.floor(h - ad.getHeight()));
			adBannerHeight = 0;
			adBannerHeight += ad.getHeight();
		}
		rs.lib.ui.Control corner = this.corner.getView();
		float screenTopY = 0;
		if (corner != null) {
			if (corner.isVisible()) {
				if (corner.parent == null) {
					this.addChild(corner);
				}
				if (corner.isVisible()) {
					corner.validate();
					float cornerX = (int)(w / 2 - corner.getWidth() / 2);
					float cornerY = lastY;
					// The corner goes a quarter of the way into the free space above the banner.
					// With h 1000, banner 44, lastY 600 and corner 56, the free space is 300 and
					// cornerY becomes 675. It is never placed above lastY + mySpace.
					cornerY += (h - adBannerHeight - cornerY - corner.getHeight()) * 1 / 4;
					float minY = lastY + mySpace;
					if (cornerY <= minY) cornerY = minY;
					corner.setX(cornerX);
					corner.setY((int)(cornerY));
					screenTopY = corner.getY();
					screenTopY += corner.getHeight();
				}
			} else {
				// An invisible corner is taken out of the display list, not just hidden.
				if (corner.parent != null) corner.parent.removeChild(corner);
			}
		}
		float widgetsY = 0;
		// Widgets are suppressed in landscape when the platform allows portrait widgets only, and
		// they also need the widget area enabled.
		boolean showWidgets = !(rs.lib.Platform.portraitWidgetsOnly && !this.stage.isPortrait().booleanValue()) && AdConfig.isWidgetAreaEnabled();
		WidgetContainer widgets = this.widgets;
		if (showWidgets && widgets == null) {
			widgets = new WidgetContainer(this.app);
			this.widgets = widgets;
			this.widgets.init();
			this.widgets.refreshWidgets();
			this.addChild(widgets);
		}
		if (widgets != null) {
			widgets.setVisible(showWidgets);
		}
		// The widget container is bottom-aligned just above the ad banner.
		if (showWidgets) {
			widgets.validate();
			widgetsY = 0;
			widgetsY += h;
			widgetsY -= adBannerHeight;
			widgetsY -= widgets.getHeight();
			widgets.setY(widgetsY);
		}

		YoStage host = appView.stageController.yoStage;
		// The sky's screen top is 200 * scale in portrait and 0 otherwise.
		host.getModel().getSkyModel().setScreenTopY((this.stage.isPortrait().booleanValue()) ? (200 * scale) : (0));
		this.yoStage.setHudDisclosureY((int)(273 * scale));
		float bottomY = device.getHeight();
		// The host stage spans the device height minus the banner, truncated to whole pixels.
		float hostHeight = (float)((int)(bottomY - 0 - adBannerHeight ));
		host.setBounds(0 + 0, 0 + 0, getWidth() - 0, (int)(hostHeight - 0));
		// The frame is resized to the stage view's current size.
		if (this.frame != null) {
			this.frame.setBounds(0, 0, this.yoStage.getWidth(), this.yoStage.getHeight());
		}
	}

	@Override
	public HeaderController getHeaderPanel() { return this.header; }
}
