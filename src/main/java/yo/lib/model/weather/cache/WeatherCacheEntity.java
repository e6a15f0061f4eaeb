/*
 * Room row for one cached weather response, keyed by location id, request type and an internal
 * provider id in which the empty string stands for no provider; getProviderId turns it back into
 * null. Times are stored as strings, the response goes to the json column through
 * EntityTypeConverter, and expireAgeSec holds the HTTP max-age. needUpdate and getNextUpdateTime
 * decide when to download again from the last successful download plus a delay based on
 * expireAgeSec, while isExpired applies fixed windows of 1 h for current and 8 h for forecast. The
 * updated flag is not stored and lets the cache pick which rows to write.
 */
package yo.lib.model.weather.cache;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.TypeConverters;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.time.TimeUtils;
import rs.lib.util.RsUtil;

@Entity(tableName = "weather", primaryKeys = { "locationId", "requestId", "internalProviderId" },
        indices = @Index(value = { "locationId", "requestId", "internalProviderId" }, unique = true))
@TypeConverters({EntityTypeConverter.class})
public class WeatherCacheEntity implements Cloneable {

    private static final long CURRENT_WEATHER_AGE_EXPIRED_MS = ((long)1)*60*60*1000; // 1 hour
    private static final long FORECAST_WEATHER_AGE_EXPIRED_MS = ((long)8)*60*60*1000; // 8 hours

    // Delay used when expireAgeSec is -1, meaning the max-age header could not be parsed.
    private static final int DEFAULT_UPDATE_DELAY_SEC = 1800; // 30 min

    // Added to every known max-age, so the next update is scheduled a little after the server's
    // cache period ends.
    private static final int HTTP_CACHE_CAP_SEC = 65;

    @ColumnInfo(name = "locationId")
    @NonNull
    private String locationId = "";

    @ColumnInfo(name = "requestId")
    @NonNull
    private String requestId = "";

    // Primary key columns must be non-null, so a missing provider is kept as "".
    @ColumnInfo(name = "internalProviderId")
    @NonNull
    private String internalProviderId = "";

    @ColumnInfo(name = "stationId")
    private String stationId;

    // Seconds from the max-age header, capped at 86400 by the cache; -1 when unparseable, 0 if
    // never set.
    @ColumnInfo(name = "expireAgeSec")
    private int expireAgeSec;

    @ColumnInfo(name = "error")
    private RsError error;

    @ColumnInfo(name = "successfulDownloadTime")
    private String successfulDownloadTime;

    @ColumnInfo(name = "downloadTime")
    private String downloadTime;

    @ColumnInfo(name = "json")
    private WeatherResponse weatherResponse;

    // Not stored by Room; set when the entity changes and cleared when the cache collects it for
    // saving.
    @Ignore
    private boolean updated;

    public WeatherCacheEntity() {
    }

    @Ignore
    public WeatherCacheEntity(@NonNull String locationId, @NonNull String requestId, String providerId) {
        RsUtil.assertNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;
        RsUtil.assertNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;
        // A null provider is stored as "", matching getProviderId, which maps "" back to null.
        internalProviderId = (providerId == null) ? "" : providerId;
    }

    @NonNull
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(@NonNull String locationId) {
        RsUtil.assertNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(@NonNull String requestId) {
        RsUtil.assertNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;
    }

    @NonNull
    public String getInternalProviderId() {
        return internalProviderId;
    }

    public void setInternalProviderId(@NonNull String providerId) {
        RsUtil.assertNotNull(providerId, "providerId can NOT be null");
        this.internalProviderId = providerId;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    // True when there was no successful download or it is older than the window for the request
    // type; any request id other than "current" or "forecast" throws. Example: a current entry
    // downloaded 61 minutes ago is expired.
    public boolean isExpired() {
        Date now = TimeUtils.getNow();
        Date givenTime = getSuccessfulDownloadTimeAsDate();
        if (givenTime == null) {
            return true;
        }

        long delta;
        if("current".equals(requestId)) {
            delta = CURRENT_WEATHER_AGE_EXPIRED_MS;
        } else {
            if("forecast".equals(requestId)) {
                delta = FORECAST_WEATHER_AGE_EXPIRED_MS;
            } else {
                throw new IllegalStateException("Unexpected requestId=" + requestId);
            }
        }

        return (now.getTime() - givenTime.getTime()) > delta;
    }

    // True when there was no successful download or the next update time has passed.
    public boolean needUpdate() {
        Date updateTime = getNextUpdateTime();
        if (updateTime == null) {
            return true;
        }
        Date gmt = TimeUtils.getNow();
        return gmt.getTime() > updateTime.getTime();
    }

    /**
     * Returns the successful download time shifted by the update delay derived from
     * {@link #getExpireAgeSec()}, or null if there was no successful download.
     */
    @Nullable
    public Date getNextUpdateTime() {
        Date time = null;

        if (successfulDownloadTime == null) {
            return null;
        }
        time = TimeUtils.parseDateTime(successfulDownloadTime);

        // Example: expireAgeSec 600 gives a delay of 665 s, so the next update falls 665 s after
        // the successful download; an unset 0 gives 65 s.
        long ageSec = getUpdateDelaySec(getExpireAgeSec());
        long ageMs = ageSec*1000;

        Date nextTime = new Date();
        nextTime.setTime(time.getTime()+ageMs);

        return nextTime;
    }

    public String getDownloadTime() {
        return this.downloadTime;
    }

    @Nullable
    public Date getDownloadTimeAsDate() {
        if (TextUtils.isEmpty(downloadTime)) return null;
        return TimeUtils.parseDateTime(downloadTime);
    }

    @Override
    public Object clone() {
        // Goes through getProviderId so the constructor turns null back into ""; the response
        // object is shared with the copy rather than duplicated, and the updated flag starts
        // false.
        WeatherCacheEntity result = new WeatherCacheEntity(locationId, requestId, getProviderId());
        result.weatherResponse = weatherResponse;
        result.downloadTime = downloadTime;
        result.setSuccessfulDownloadTime(successfulDownloadTime);
        result.setExpireAgeSec(expireAgeSec);
        result.setError(error);
        result.setStationId(stationId);
        return result;
    }

    @Override
    public String toString() {
        return super.toString()+String.format(": location=%s, request=%s, provider=%s, hasJson=%b", locationId, requestId, internalProviderId, weatherResponse != null);
    }

    public int getExpireAgeSec() {
        return expireAgeSec;
    }

    public void setExpireAgeSec(int ageSec) {
        this.expireAgeSec = ageSec;
    }

    @Nullable
    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    /** Returns last successful download time in string format */
    public String getSuccessfulDownloadTime() {
        return successfulDownloadTime;
    }

    public Date getSuccessfulDownloadTimeAsDate() {
        if (TextUtils.isEmpty(successfulDownloadTime)) return null;
        return TimeUtils.parseDateTime(successfulDownloadTime);
    }

    public void setSuccessfulDownloadTime(String time) {
        this.successfulDownloadTime = time;
    }

    public void setSuccessfulDownloadTime(Date successfulDownloadTime) {
        this.successfulDownloadTime = EntityTypeConverter.downloadTimeToString(successfulDownloadTime);
    }

    // A time more than 1 s ahead of now is reported and replaced by now in ISO form. Example: a
    // time 5 s in the future is stored as the current time, while one 0.5 s ahead is kept.
    public void setDownloadTime(String newDownloadTime) {
        Date gmt = TimeUtils.getNow();

        Date date = TextUtils.isEmpty(newDownloadTime) ? null : TimeUtils.parseDateTime(newDownloadTime);

        //up to 1 second ahead is tolerated
        if(date != null && date.getTime() > gmt.getTime() + 1000) {
            String correctedTime = TimeUtils.formatIsoDateTime(gmt);
            Logger.report("WeatherCacheEntity.setDownloadTime(). Download time is in the future", "gmt=" + gmt + ", downloadTime=" + date + ", downloadTimeString=" + newDownloadTime + ", correctedTime=" + correctedTime + ", trace...\n" + RsUtil.currentStackTrace());
            this.downloadTime = correctedTime;
        } else {
            this.downloadTime = newDownloadTime;
        }
    }

    public void setDownloadTime(Date date) {
        String dateString = EntityTypeConverter.downloadTimeToString(date);
        setDownloadTime(dateString);
    }

    public WeatherResponse getWeatherResponse() {
        return weatherResponse;
    }

    public void setWeatherResponse(WeatherResponse weatherResponse) {
        this.weatherResponse = weatherResponse;
    }

    @Nullable
    public String getProviderId() {
        return "".equals(internalProviderId) ? null : internalProviderId;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public interface Callback {
        void run(WeatherCacheEntity entity);
    }

    // -1 maps to 1800 s; any other value gets 65 s added. Example: 300 gives 365.
    public static long getUpdateDelaySec(long maxAgeSec) {
        if(maxAgeSec == -1) return DEFAULT_UPDATE_DELAY_SEC;
        if(maxAgeSec == -1) return DEFAULT_UPDATE_DELAY_SEC;
        return maxAgeSec + HTTP_CACHE_CAP_SEC;
    }

}
