/*
 * One layer from the capabilities reply: its id, title, coverage and available times.
 */
package yo.lib.radar.foreca.model;

public class ImageData {
    public int id;
    public String title;
    public Extent extent;
    public TimesData times;
}
