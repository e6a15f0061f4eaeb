/*
 * Returns 0.35, or 0.525 (0.35 times 1.5) on large-screen devices.
 */
package yo.app.activity.guide;

import rs.lib.DeviceFlags;

public class GuideScale {
    public static float getScale() {
        float result = 0.35f;

        if (DeviceFlags.largeScreen) {
            result *= 1.5f;
        }

        return result;
    }
}
