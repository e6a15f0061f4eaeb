/*
 * Puts a button and a progress bar in a padded vertical layout inside a panel, validates it, and
 * checks sizes and positions. It then sends down and up touches to the stage to check when a tap
 * counts as a click.
 */
package rs.lib.ui;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsSystem;
import rs.lib.display.Stage;
import rs.lib.display.TouchEvent;
import rs.lib.ui.layout.VerticalLayout;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private int clicks;

    private void tap(Stage stage, float x1, float y1, float x2, float y2) {
        stage.dispatchTouch(new TouchEvent(TouchEvent.DOWN, x1, y1));
        stage.dispatchTouch(new TouchEvent(TouchEvent.UP, x2, y2));
    }

    @Test
    public void layoutPlacesControlsAndTapsReachTheButtonUnderThem() {
        Stage stage = new Stage(RsSystem.getInstance().mainThread);
        VerticalLayout layout = new VerticalLayout();
        layout.setAlign(5);
        layout.setGap(4);
        layout.setPadding(10);
        Panel panel = new Panel(new Container(layout));
        panel.setX(100);
        panel.setY(50);
        Button button = new Button();
        button.init();
        button.setText("Retry");
        button.onClick.add(e -> clicks++);
        ProgressBar bar = new ProgressBar();
        bar.setHeight(8);
        panel.getContent().addChild(button);
        panel.getContent().addChild(bar);
        stage.addChild(panel);
        panel.validate();

        float w = button.getWidth(), h = button.getHeight();
        assertTrue(w > 0 && h > 0);
        assertEquals("stretched to the widest", w, bar.getWidth(), 0);
        // Top padding 10, plus the button height, plus the gap of 4.
        assertEquals(10 + h + 4, bar.getY(), 0);
        // The widest child plus 10 of padding on each side.
        assertEquals(w + 20, panel.getWidth(), 0);

        // Button centre in stage coordinates: panel offset, then padding, then half the button
        // size.
        float x = 100 + 10 + w / 2, y = 50 + 10 + h / 2;
        tap(stage, x, y, x, y);
        assertEquals(1, clicks);
        // Releasing a full button width to the right lands off the button, so no click.
        tap(stage, x, y, x + w, y);
        assertEquals("released off the button", 1, clicks);
        button.minTouchHeight = h + 40;
        // The press lands 15 px below the button's bottom edge, inside the touch height raised to
        // h + 40.
        tap(stage, x, 50 + 10 + h + 15, x, y);
        assertEquals("within the minimum touch area", 2, clicks);
        button.setVisible(false);
        // A hidden button ignores taps.
        tap(stage, x, y, x, y);
        assertEquals(2, clicks);
    }
}
