/*
 * Builds image request URLs for one map tile, based on a global location category. The United
 * States category queries a map export service under the NWS base URL for a time range. Every
 * other category queries a fixed WMS address at a single time. Both first turn the tile into a Web
 * Mercator bounding box in metres through getBounds. The category and the date format it needs are
 * static, so setCategory changes the URLs for every caller.
 */
package yo.lib.radar.tile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.lib.radar.tile.RadarConfig;
import yo.lib.radar.utils.Constants;

public class WeatherServiceUtils {

    public enum LocationCategory {
        CANADA("canada"),
        UNITED_STATES("usa"),
        OTHER("other"),
        EU("eu");

        private String myValue;

        LocationCategory(String formatName){
            myValue = formatName;
        }

        /**
         * Matches the stored lowercase value, ignoring case, not the constant name, so "usa"
         * returns UNITED_STATES. Unknown text returns null.
         */
        public static LocationCategory fromString(String text) {
            for (LocationCategory format : LocationCategory.values()) {
                if (format.myValue.equalsIgnoreCase(text)) {
                    return format;
                }
            }

            return null;
        }

        public String value() {
            return myValue;
        }
    }

    private static SimpleDateFormat ourDateFormat;
    /**
     * Half the Earth's circumference in Web Mercator metres. The projected world spans from the
     * first value to the second on both axes.
     */
    private static final double[] mercatorBounds = {-20037508.34789244, 20037508.34789244};
    private static final String BB_SEPARATOR = ",";
    private static LocationCategory ourCategory = LocationCategory.UNITED_STATES;

    protected static float[] getBounds(int x, int y, int zoom){

        // Width of one tile in metres: the full world width divided by 2^zoom, so zoom 1 gives
        // about 20037508.
        float delta = (float) (4.007501669578488E7 / Math.pow(2.0D, zoom));
        float[] bounds = new float[4];
        // x grows east from the west edge and y grows south from the north edge. The array order
        // is minX, maxX, minY, maxY.
        bounds[0] = (float) (mercatorBounds[0] + x * delta);
        bounds[1] = (float) (mercatorBounds[0] + (x + 1) * delta);
        bounds[2] = (float) (mercatorBounds[1] - (y + 1) * delta);
        bounds[3] = (float) (mercatorBounds[1] - delta * y);
        return bounds;
    }

    public static String buildUrlString(int x, int y, int zoom, long startTime, long endTime){

        float[] bounds = getBounds(x, y, zoom);
        String urlString = null;

        // Written as minX,minY,maxX,maxY. Zoom 1, x=0, y=0 gives -2.0037508E7,0.0,0.0,2.0037508E7,
        // because Float.toString switches to exponent notation at 10^7.
        String boundsString = Float.toString(bounds[0]) + BB_SEPARATOR + Float.toString(bounds[2])
                + BB_SEPARATOR + Float.toString(bounds[1]) + BB_SEPARATOR + Float.toString(bounds[3]);

        switch (ourCategory){
            case UNITED_STATES:
                String states = RadarConfig.geti().getNwsBaseUrl() + "arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?";
                String dpi = "dpi=" + Integer.toString(Constants.TILE_DPI);
                String bBoxSr = "102100";
                String imageSr = "102100";

                /* %2C is the URL-encoded "," separator */
                String size = "size=" + Integer.toString(Constants.TILE_SIZE) + "%2C" +
                        Integer.toString(Constants.TILE_SIZE);
                String format = "png32";
                String layers = "3";

                /* start + end */
                String time = "time=" + startTime + "%2C" + endTime + "";

                // The time parameter carries the whole range from start to end. The other branch
                // sends only the start.
                urlString = states + dpi +
                        "&transparent=true&format=" + format +
                        "&bbox=" + boundsString +
                        "&bboxSR=" + bBoxSr +
                        "&imageSR=" + imageSr +
                        "&" + size +
                        "&layers=show%3A" + layers +
                        "&f=image" +
                        "&" + time;
                break;
            default:
                // ourDateFormat is created by setCategory for every non-US category.
                Date date = new Date(startTime);
                String ca_time = ourDateFormat.format(date);
                // Colons in the timestamp are percent-encoded, so 08:30 becomes 08%3A30.
                ca_time = ca_time.replace(":", "%3A");
                ca_time = "TIME=" + ca_time;

                // Width and height are both the tile size, matching the square box that getBounds
                // returns.
                urlString = "http://geo.weather.gc.ca/geomet/?service=WMS&LAYERS=GDPS.ETA_RT&FORMAT=image%2Fpng&SRS=EPSG%3A900913&TRANSPARENT=TRUE&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&BBOX=" +
                        boundsString + "&WIDTH=" + Integer.toString(Constants.TILE_SIZE) + "&HEIGHT=" + Integer.toString(Constants.TILE_SIZE) + "&" + ca_time;

                break;
        }

        return urlString;
    }

    public static void setCategory(LocationCategory category) {
        ourCategory = category;

        // The US branch never formats dates, so no formatter is made for it. Switching back to US
        // keeps any earlier formatter.
        if(ourCategory != LocationCategory.UNITED_STATES){
            // The pattern uses HH, a 24-hour clock, so for example 13:05 UTC is formatted as 13:05.
            ourDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", new Locale("en"));
            ourDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }
}
