/*
 * Shows a "Landscape - Preview" title with Select and Cancel buttons while the stage's
 * landscapePreview flag is set. Select stores the stage's current landscape id on the location's
 * info, unless it already equals the landscape the host model holds for that location. Cancel asks
 * the app controller to select the stored landscape again. Both clear the flag and refresh
 * visibility. Visibility is also refreshed on every landscape change and when the panel is added
 * to a stage.
 */
package yo.app.view.panel;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.Button;
import rs.lib.ui.Container;
import rs.lib.ui.UiManager;
import rs.lib.ui.layout.HorizontalLayout;
import rs.lib.ui.layout.Layout;
import rs.lib.ui.layout.VerticalLayout;
import rs.lib.util.RsUtil;

import yo.app.AppController;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.YoStage;

public class LandscapePreviewPanel extends Container {
    private StageView owner;
    /**
     * Any landscape change re-reads the preview flag, since the landscape change and the flag are
     * driven together.
     */
    private EventListener landscapeChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateVisibility();
        }
    };
    private EventListener selectListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            AppController controller = owner.getAppController();

            Location location = controller.getModel().getLocation();
            final LocationInfo info = location.getInfo();

            String locationId = location.getId();
            // The landscape stored for this location on the host model; selecting the one already
            // stored only ends the preview.
            String currentEarthLandscapeId = Host.getInstance().getModel().getLandscapeId(locationId);
            final YoStage stage = owner.yoStage;
            final LocationManager manager = location.getManager();
            final String landscapeId = stage.getLandscape().info.getId();

            // If the previewed landscape is already the stored one, nothing needs writing; the
            // preview just ends.
            if (RsUtil.equal(currentEarthLandscapeId, landscapeId)) {
                stage.landscapePreview = false;
                updateVisibility();
                return;
            }

            // The location info update and manager refresh are posted to the main thread in that
            // order: set id, apply info, then invalidate and apply the manager.
            RsSystem.getInstance().mainThread.post(new Runnable() {
                @Override
                public void run() {
                    info.setLandscapeId(landscapeId);
                    info.apply();
                    manager.invalidate();
                    manager.apply();
                }
            });

            // The preview ends immediately, without waiting for the posted write to run.
            stage.landscapePreview = false;
            updateVisibility();
        }
    };
    private EventListener cancelListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            YoStage stage = owner.yoStage;
            AppController controller = owner.getAppController();

            Location location = controller.getModel().getLocation();
            location.getInfo();
            String locationId = location.getId();
            String currentEarthLandscapeId = Host.getInstance().getModel().getLandscapeId(locationId);
            // Restores the landscape stored for the location, discarding the previewed one.
            controller.selectLandscape(currentEarthLandscapeId, false);
            stage.landscapePreview = false;
            updateVisibility();
        }
    };

    public LandscapePreviewPanel(StageView view) {
        super(createLayout(view));
        this.owner = view;
        YoStage stage = view.yoStage;
        Button textButton = new Button();
        textButton.setInteractive(false);
        textButton.init();
        String title = RsLocale.get("Landscape") + " - " + RsLocale.get("Preview");

        textButton.setText(title);
        textButton.apply();
        addChild(textButton);

        UiManager ui = view.stage.getUiManager();
        float scale = ui.dpiScale;

        HorizontalLayout rowLayout = new HorizontalLayout();
        // Select and Cancel sit in a centred row spaced 20 * scale apart, below the title.
        rowLayout.setGap(20 * scale);
        rowLayout.setAlign(Layout.ALIGN_CENTER);
        Container buttonRow = new Container(rowLayout);

        addChild(buttonRow);

        Button button = new Button();
        button.init();
        button.setText(RsLocale.get("Select"));
        buttonRow.addChild(button);
        button.onClick.add(selectListener);

        button = new Button();
        button.init();
        button.setText(RsLocale.get("Cancel"));
        buttonRow.addChild(button);
        button.onClick.add(cancelListener);

        buttonRow.apply();

        // Removed again in doDispose, so the stage does not keep calling into a disposed panel.
        stage.onLandscapeChange.add(landscapeChangeListener);
    }

    @Override
    public void doDispose() {
        owner.yoStage.onLandscapeChange.remove(landscapeChangeListener);
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        updateVisibility();
    }

    private static Layout createLayout(StageView stage) {
        UiManager ui = stage.stage.getUiManager();
        float scale = ui.dpiScale;
        VerticalLayout layout = new VerticalLayout();
        // The title and button row are stacked 20 * scale apart and stretched to the widest child.
        layout.setGap(20 * scale);
        layout.setAlign(Layout.ALIGN_START | Layout.ALIGN_END);
        return layout;
    }

    private void updateVisibility() {
        YoStage stage = owner.yoStage;
        stage.getLandscape();

        UiManager ui = owner.stage.getUiManager();
        float scale = ui.dpiScale;

        // Visibility depends only on the stage's landscapePreview flag.
        setVisible(stage.landscapePreview);

        invalidate();
        apply();
    }
}
