/*
 * Lays out the seasonal widgets in a row. refreshWidgets() updates each widget, subscribes to its
 * changed signal and adds those that report themselves shown. Each later changed event adds or
 * removes that widget according to isShown(). animate() slides the row in relation to the stage
 * view. Dispose unsubscribes and disposes every widget it created.
 */
package yo.app.view.ideabulb;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.DisplayUtil;
import rs.lib.gui.SlideAnimator;
import rs.lib.ui.Container;
import rs.lib.ui.layout.HorizontalLayout;

import yo.app.AppController;
import yo.app.view.panel.StageView;

public class WidgetContainer extends Container {
	private EventListener onWidgetChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			WidgetEvent e = (WidgetEvent)event;
			Widget w = e.widget;
			// The event carries its widget, so one listener serves all three.
			DisplayUtil.addOrRemoveChild(WidgetContainer.this, e.widget, w.isShown());
		}
		
	};
	private ArrayList<Widget> widgets = new ArrayList();
	private final AppController app;
	private SlideAnimator positioner;
	public WidgetContainer(AppController app) {
		super(WidgetContainer.createLayout());
		this.app = app;
		widgets.add(new ChristmasWidget(app));
		widgets.add(new EggHuntWidget(app));
		// List order sets the left-to-right order in the horizontal layout.
		widgets.add(new WorldCupWidget(app));
		
		positioner = new SlideAnimator(this);
	}
	
	@Override
	protected void doDispose() {
		// Widgets are owned here: each is unsubscribed and disposed, and the list is dropped.
		int N = widgets.size();
		for(int i = 0; i < N; i++) {
			Widget w = widgets.get(i);
			w.changed.remove(onWidgetChange);
			w.dispose();
		}
		widgets.clear();
		widgets = null;
		
		if (positioner.isRunning()) {
			positioner.cancel();
			positioner = null;
		}
		super.doDispose();
	}
	
	public void refreshWidgets() {
		
		int N = widgets.size();
		for (int i = 0; i < N; i++) {
			Widget w = widgets.get(i);
			// onUpdate() runs first, so isShown() below reflects the current date or model state.
			w.onUpdate();
			w.changed.add(onWidgetChange);	
			if (w.isShown()) {
				addChild(w);
			}
		}
		
	}
	
	
	public void animate(boolean toFill) {
		StageView stageView = app.getView().screen;
		setX(0);
		positioner.setTarget(stageView);
		// toFill selects direction 1; otherwise direction 2.
		positioner.setDirection(toFill ? 1 : 2);
		positioner.start();
	}
	
	private static HorizontalLayout createLayout() {
		return  new HorizontalLayout();
	}
}
