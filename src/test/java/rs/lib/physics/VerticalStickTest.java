/*
 * Drives a VerticalStick through simulated time on Robolectric's main looper. It checks that the
 * target's rotation swings toward the bias in steps, settles and stops notifying, and that a bias
 * beyond maxAngle is held at that limit.
 */
package rs.lib.physics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class VerticalStickTest {
    private int changes;
    private float maxSeen;

    private void run(int seconds) {
        // Advances the paused main looper's clock, so time-driven updates run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void swingsItsTargetAndSettles() {
        final DisplayObject target = new DisplayObject();
        VerticalStick stick = new VerticalStick(target);
        stick.changed.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                changes++;
                maxSeen = Math.max(maxSeen, target.getRotation());
            }
        });
        stick.setBias(30);
        run(1);
        assertTrue(changes > 5);
        // After one second the rotation is still between 0 and 29 degrees; the bias is in degrees,
        // the rotation in radians.
        assertTrue("on its way", maxSeen > 0 && maxSeen < Math.toRadians(29));
        run(20);
        assertEquals(Math.toRadians(30), target.getRotation(), 0.03);
        int settled = changes;
        run(5);
        // Five more seconds bring no change events once settled.
        assertEquals("stops ticking once settled", settled, changes);

        stick.dispose();
        stick = new VerticalStick(target);
        stick.reset();
        stick.maxAngle = 20;
        stick.setBias(-60);
        run(20);
        // A bias of -60 with maxAngle 20 stops at -20 degrees.
        assertEquals("held at the lower limit", Math.toRadians(-20), target.getRotation(), 0.01);
    }
}
