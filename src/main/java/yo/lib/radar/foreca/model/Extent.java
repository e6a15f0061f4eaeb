/*
 * Holds one layer's longitude and latitude bounds and its zoom range.
 */
package yo.lib.radar.foreca.model;

public class Extent {
    public double minLon;
    public double minLat;
    public double maxLon;
    public double maxLat;
    public int minZoom;
    public int maxZoom;
}
