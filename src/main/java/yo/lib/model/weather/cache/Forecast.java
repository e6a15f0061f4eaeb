/*
 * Holds one provider's forecast as a linked chain of WeatherPoints and converts it to and from
 * cached JSON, where points sit under "intervals"/"interval" with a list-level "finish".
 * reflectJson reads the provider, link, update time and intervals. It sets each point's end to the
 * next point's start and takes the last point's end from "finish". toJson writes the same layout
 * back. Points come from a reusable pool whose tail index rises with every point built, and toJson
 * needs link and updateTime to be set, as reflectJson does.
 */
package yo.lib.model.weather.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.LibConfig;
import rs.lib.Logger;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtils;
import rs.lib.util.RsUtil;

import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.WeatherLink;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoValue;

public class Forecast {
    public String url;
    public List<WeatherPoint> points = new ArrayList<WeatherPoint>();
    public Date finish;
    public String providerId;
    public WeatherLink link;
    public YoDate updateTime;
    private TimeRange timeRange;
    private String finishDateString;

    /**
     * Writes the provider, link, update time, a fixed "intervals" format marker, the point list
     * and the url. The finish value is the string kept from the last reflectJson, not one
     * reformatted from the finish date.
     */
    public void toJson(JSONObject json) {
        YoValue provider = new YoValue(providerId, "id");
        JsonUtil.put(json, "provider", provider.toJson());
        JsonUtil.put(json, "link", link.toJson());
        JsonUtil.put(json, "updateTime", updateTime.toJson());
        JsonUtil.putString(json, "format", "intervals");
        JSONObject intervalsList = new JSONObject();
        JSONArray intervalJson = new JSONArray();
        pointsToJson(intervalJson);

        JsonUtil.putString(intervalsList, "finish", finishDateString);
        JsonUtil.put(intervalsList, "interval", intervalJson);
        JsonUtil.put(json, "intervals", intervalsList);
        JsonUtil.putString(json, "url", url);
    }

    /**
     * Each point is written with its original start text and its weather fields. Only the last
     * point also gets the finish string, which matches how reflectJson takes the chain's end from
     * the last interval.
     */
    private void pointsToJson(JSONArray intervalsJson) {
        int count = points.size();
        for (int i = 0; i < count; ++i) {
            WeatherPoint point = points.get(i);
            JSONObject pointJson = new JSONObject();
            JsonUtil.putString(pointJson, "start", point.getStartText());
            point.getWeather().toJson(pointJson);

            if (i == count - 1)
                JsonUtil.putString(pointJson, "finish", finishDateString);

            intervalsJson.put(pointJson);
        }
    }

    /**
     * A null json leaves the forecast unchanged, and url is replaced only when the key is present.
     */
    public void reflectJson(JSONObject json) {
        if (json == null) return;
        if (json.has("url")) {
            url = JsonUtil.getString(json, "url");
        }
        
        // In debug mode, reject unexpected cloud and precipitation intensity values
        if (LibConfig.debug) {
            // Validation runs on the raw intervals before any field other than url changes. It
            // throws a RuntimeException naming the value and the url, and a non-object entry ends
            // the check.
            JSONObject intervalsList = JsonUtil.getObject(json, "intervals", false);
            JSONArray intervals = JsonUtil.getArray(intervalsList, "interval", false);
            if (intervals != null) {
	            int length = intervals.length();
	            for (int i = 0; i < length; i++) {
	                JSONObject interval;
					try {
						interval = (JSONObject)intervals.get(i);
					} catch (JSONException exception) {
						Logger.error(exception);
						break;
					}
	                JSONObject sky = JsonUtil.getObject(interval, "sky/clouds", false);
	                String cloudValue = JsonUtil.getString(sky, "value");
	                if (cloudValue != null && !RsUtil.equal(cloudValue, "clear") && !RsUtil.equal(cloudValue, "fair") && !RsUtil.equal(cloudValue, "partlyCloudy") && !RsUtil.equal(cloudValue, "mostlyCloudy") && !RsUtil.equal(cloudValue, "overcast")) {
	                    throw new RuntimeException("unexpected cloud value, value=\"" + cloudValue + "\"\nurl=" + url);
	                }
	                JSONObject precipitation = JsonUtil.getObject(interval, "sky/precipitation", false);
	                if (precipitation == null) continue;
	                String intensityValue = JsonUtil.getString(precipitation, "intensity");
	                if (intensityValue == null || RsUtil.equal(intensityValue, "unknown") || RsUtil.equal(intensityValue, "heavy") || RsUtil.equal(intensityValue, "regular") || RsUtil.equal(intensityValue, "light")) continue;
	                throw new RuntimeException("unexpected intensity value, value=\"" + intensityValue + "\"\nurl=" + url);
	            }
            }
        }

        // Each call creates fresh link and update time objects, which replace the previous ones.
        JSONObject provider = JsonUtil.getObject(json, "provider");
        providerId = JsonUtil.getString(provider, "id");
        JSONObject linkJson = JsonUtil.getObject(json, "link");
        link = new WeatherLink();
        link.readJson(linkJson);
        updateTime = new YoDate();
        JSONObject updateTimeJson = JsonUtil.getObject(json, "updateTime");
        updateTime.reflectJson(updateTimeJson);
        JSONObject intervalsList = JsonUtil.getObject(json, "intervals", false);
        JSONArray intervals = JsonUtil.getArray(intervalsList, "interval", false);
        if (intervals == null) return;
        JSONObject interval = null;
        long tt0 = System.currentTimeMillis();

        WeatherPoint previous = null;
        ArrayList<WeatherPoint> list = new ArrayList<WeatherPoint>(); 
        int length = intervals.length();
        boolean isFirst = true;
        // Entries holding an "unknown" key are skipped. Each kept point closes the previous one:
        // its start is copied into the previous point's end, so the two don't share a Date, and
        // the previous point is linked to it.
        for (int i = 0; i < length; i++) {
            try {
				interval = (JSONObject)intervals.get(i);
			} catch (JSONException exception) {
				Logger.error(exception);
				// A non-object entry stops parsing, and the points read before it are kept.
				break;
			}
            String unknown = JsonUtil.getString(interval, "unknown");
            if (unknown != null) continue;
            WeatherPoint point = requestForecastPointFromNode(interval);
            if (previous != null) {
                previous.setEnd(TimeUtils.copyDate(point.getStart()));
                previous.setNext(point);
                if (isFirst) {
                    isFirst = false;
                }
            }
            list.add(point);
            previous = point;
        }

        boolean timing = LibConfig.profiling;

        // Without a known interval (none, or every one "unknown"), the previous points, timeRange
        // and finish are kept too.
        if (previous == null) return;

        // interval still holds the last entry fetched, which may be a skipped "unknown" entry, so
        // the final end comes from that entry's "finish".
        previous.setEnd(TimeUtils.parseDateTime(JsonUtil.getString(interval, "finish")));

        WeatherPoint first = list.get(0);
        // points is replaced only here, after at least one point has been built.
        this.points = list;

        // When a start or end is missing, the new points stay, but timeRange, finishDateString and
        // finish keep their old values.
        if (first.getStart() == null || previous.getEnd() == null) {
            Logger.severe("ForecastWeather.update(), start or end time is missing");
            return;
        }
        timeRange = new TimeRange(TimeUtils.copyDate(first.getStart()), TimeUtils.copyDate(previous.getEnd()));
        // finish is taken from the list-level "finish", separately from the last point's end.
        finishDateString = JsonUtil.getString(intervalsList, "finish");
        finish = TimeUtils.parseDateTime(finishDateString);
    }

    private WeatherPoint requestForecastPointFromNode(JSONObject json) {
        WeatherPoint point = requestForecastPoint();
        // A missing start aborts the whole parse with a RuntimeException.
        String startText = JsonUtil.getString(json, "start");
        if (startText == null) {
            throw new RuntimeException("start missing, n...\n" + JsonUtil.getObject(json));
        }
        point.setStartText(startText);
        point.setStart(TimeUtils.parseDateTime(startText));
        // A 1970 year signals a start time that parsed to the epoch, and it is rejected.
        // Date.getYear() counts from 1900, so 1970 is 70.
        if (point.getStart().getYear() == 70) {
            throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");
        }
        // Weather fields are read first. The precipitation amount then sets the rate and, only
        // when intensity is still null, derives one: 0.5 gives "light", while 0 leaves it null.
        point.getWeather().reflectJson(json);
        JSONObject precipitationJson = JsonUtil.getObject(json, "sky/precipitation", false);

        if (precipitationJson != null) {
            Precipitation precipitation = point.getWeather().sky.precipitation;

            JSONObject amountJson = JsonUtil.getObject(precipitationJson, "amount");

            if (amountJson != null && (JsonUtil.getString(amountJson, "value")) != null) {
                float rate = JsonUtil.getFloat(amountJson, "value");
                if (!Float.isNaN(rate)) {
                    if (precipitation.intensity == null) precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rate);
                    precipitation.rate = rate;
                }
            }
        }

        // apply() runs only after all fields, including the precipitation rate, are set.
        point.getWeather().apply();
        return point;
    }

    /**
     * Hands out the pooled point at the tail index and clears its next link, or creates and pools
     * a new point once the pool is used up. The tail advances on every call.
     */
    private WeatherPoint requestForecastPoint() {
        WeatherPoint point;
        if (myForecastPointCacheTail < myForecastPointCache.size()) {
            point = myForecastPointCache.get(myForecastPointCacheTail);
            point.setNext(null);
        } else {
            point = new WeatherPoint();
            myForecastPointCache.add(point);
        }
        myForecastPointCacheTail++;
        return point;
    }

    /**
     * Count of pooled points handed out so far; points already in the pool are reused before new
     * ones are made.
     */
    public int myForecastPointCacheTail = 0;
    public ArrayList<WeatherPoint> myForecastPointCache = new ArrayList<WeatherPoint>();
}
