/*
 * Polls a condition between slices of main-looper time and real sleeps, and fails the test through
 * JUnit if the condition never holds.
 */
package yo.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper (and lets worker threads run) until a condition holds. */
public final class Loop {
    private Loop() {}

    public static void until(BooleanSupplier condition) {
        // 3000 rounds with 10 ms of real sleep each give about 30 s before giving up; the
        // condition is first checked only after one looper slice.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }
}
