/*
 * Holds the capabilities reply listing the image layers, with known layer ids as constants.
 * getImageData returns the first layer whose id matches, or null when the list is absent or
 * nothing matches.
 */
package yo.lib.radar.foreca.model;

import androidx.annotation.Nullable;

import java.util.List;

public class CapabilitiesData {
    public List<ImageData> images;

    public static final int ID_EUROPE_RADAR_AND_PRECIP_FORECAST = 5;
    public static final int ID_GLOBAL_PRECIP_FORECAST = 1;
    public static final int ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST = 10;

    @Nullable
    public ImageData getImageData(int id) {
        if (images == null) {
            return null;
        }
        for (ImageData imageData : images) {
            if (imageData.id == id) {
                return imageData;
            }
        }
        return null;
    }
}
