/*
 * Room type converters that store cached weather data as strings and read it back: weather
 * responses, JSON objects, RsError values and download times. Null maps to null in each direction,
 * and empty strings read back as null.
 */
package yo.lib.model.weather.cache;

import androidx.room.TypeConverter;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.time.TimeUtils;
import rs.lib.util.RsUtil;

public class EntityTypeConverter {
	private static final String KEY_ID = "id";
	private static final String KEY_MESSAGE = "message";

	@TypeConverter
	public static WeatherResponse weatherResponseFromString(String value) {
		return WeatherResponse.weatherResponseFromString(value);
	}

	@TypeConverter
	public static String stringFromWeatherResponse(WeatherResponse weatherResponse) {
		return (weatherResponse == null) ? null : weatherResponse.toJsonString();
	}

	@TypeConverter
	public static JSONObject jsonFromString(String data) {
		// Malformed JSON is logged and read back as an empty object, not as null.
		if (TextUtils.isEmpty(data)) {
			return null;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logException(e);
			return new JSONObject();
		}
		return jsonObject;
	}

	@TypeConverter
	public static String jsonToString(JSONObject json) {
		if (json == null) {
			return null;
		}

		return json.toString();
	}

	@TypeConverter
	public static RsError fromString(String data) {
		// Reads the object written by errorToString; a missing key or malformed text gives null
		// without logging.
		if (TextUtils.isEmpty(data)) {
			return null;
		}

		RsError error;
		try {
			JSONObject json = new JSONObject(data);
			String id = json.getString(KEY_ID);
			String message = json.getString(KEY_MESSAGE);
			error = new RsError(id, message);
		}
		catch (JSONException exception) {
			return null;
		}

		return error;
	}

	@TypeConverter
	public static String errorToString(RsError error) {
		if (error == null) {
			return null;
		}

		Map<String, Object> json = new HashMap<String, Object>();
		json.put(KEY_ID, error.getId());
		json.put(KEY_MESSAGE, error.getMessage());
		return new JSONObject(json).toString();
	}

	@TypeConverter
	public static Date downloadTimeFromString(String isoDate) {
		// An unparseable string gives null.
		Date date = TimeUtils.parseDateTime(isoDate);
		if (date == null) {
			return null;
		}

		long now = TimeUtils.getNow().getTime();
		long time = date.getTime();
		long deltaSec = (now - time)/1000;

		// A download time in the future is logged with a negative delta and replaced by new
		// Date(), the system clock, rather than TimeUtils.getNow().
		if (time > now) {
			Logger.severe("WeatherCacheNodeAccess, downloadTime is in the future, delta = " + deltaSec + "s");
			date = new Date();
		}

		return date;
	}

	@TypeConverter
	public static String downloadTimeToString(Date date) {
		String isoDate = TimeUtils.formatIsoDateTimeWithOffset(date, Float.NaN);

		return isoDate;
	}
}
