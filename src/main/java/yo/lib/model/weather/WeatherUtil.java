/*
 * Turns Weather model values into localized display strings and maps precipitation rates to
 * intensity words, which the forecast parser also uses. Most formatters first check weather.have,
 * the value's error field and, for some, weather.isExpired(), then fall back to a "?" text or an
 * empty string. Numbers and unit names come from the current unit system of the UnitManager
 * singleton, and labels come from RsLocale. formatUpdateTime relies on getWeatherAgeSec, and the
 * wind direction formatters for a Weather delegate to the degree-based one.
 */
package yo.lib.model.weather;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.download2.InternetAccessLock;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitNames;
import rs.lib.util.RsUtil;

import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.SkyDescription;
import yo.lib.model.weather.model.Visibility;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.model.yodata.YoNumber;

public class WeatherUtil {
    /**
     * Bare placeholder returned by the temperature formatters and by formatWindSpeed; the labelled
     * formatters append their own "?" after a label instead.
     */
    public static final String TEMPERATURE_UNKNOWN = "?";

    /**
     * Returns null for NaN, zero or negative rates, "light" up to 1, "regular" up to 4 and "heavy"
     * above that. The boxed rate is unboxed at once, so it must not be null.
     */
    public static String mapRainRateToIntensity(Float rate) {
        String intensity = null;

        if (Float.isNaN(rate)) {
            return null;
        }

        // A negative rate is logged and treated as zero, so it yields null, the same as no
        // precipitation.
        if (rate < 0) {
            Logger.severe("rate < 0");
            rate = 0f;
        }

        if (rate == 0) {
            return null;
        }

        // Bounds are inclusive: 1 gives "light", 2.5 and 4 give "regular", and 4.1 gives "heavy".
        if (rate <= 1) {
            intensity = "light";
        } else if (rate <= 4) {
            intensity = "regular";
        } else {
            intensity = "heavy";
        }
        return intensity;
    }

    /**
     * Snow shares the rain thresholds.
     */
    public static String mapSnowRateToIntensity(Float rate) {
        return mapRainRateToIntensity(rate);
    }

    public static String formatTemperature(Weather weather, boolean longName) {
        return formatTemperature(weather, longName, false);
    }

    /**
     * Formats the main temperature of the given weather.
     */
    public static String formatTemperature(Weather weather, boolean longName, boolean fahrenheitAsDegree) {
        return formatTemperature(weather, weather.temperature, longName, fahrenheitAsDegree);
    }

    /**
     * By operator precedence, expiry only counts while InternetAccessLock is not locked, so stale
     * weather is still shown when downloads are locked; missing weather or a temperature error
     * gives "?" in every case.
     */
    public static String formatTemperature(Weather weather, YoNumber temperature, boolean longName, boolean fahrenheitAsDegree) {
        float value = temperature.getValue();
        if (!weather.have || weather.isExpired() && !InternetAccessLock.isLocked() || temperature.error != null) {
            return TEMPERATURE_UNKNOWN;
        }
        return formatTemperature(temperature.getValue(), longName, fahrenheitAsDegree);
    }

    /**
     * The degree sign is added when fahrenheitAsDegree is set, when the unit system isn't
     * Fahrenheit, or when the value is exactly 0; otherwise a nonzero Fahrenheit value gets no
     * suffix. longName replaces whichever suffix was chosen with the temperature unit's name.
     */
    public static String formatTemperature(float temperature, boolean longName, boolean fahrenheitAsDegree) {
        String tail;
        if (fahrenheitAsDegree || !UnitManager.getInstance().getUnitSystem().isFahrenheit() || temperature == 0) {
            tail = "\u00B0";
        } else {
            tail = "";
        }
        if (longName) {
            tail = UnitNames.getName(UnitManager.getInstance().getUnitSystem().getUnit("temperature"));
        }

        return UnitManager.getInstance().formatValue("temperature", temperature, false) + tail;
    }

    /**
     * Unlike formatTemperature, expiry isn't checked here, and the degree sign is appended
     * whatever the unit system.
     */
    public static String formatFeelsLike(Weather weather) {
        String text = RsLocale.get("Feels like") + " ";
        YoNumber local = weather.feelsLikeTemperature;

        if (local.error != null || !weather.have) {
            return text + TEMPERATURE_UNKNOWN;
        }

        String degreeTail = "\u00B0";
        return text + UnitManager.getInstance().formatValue("temperature", local.getValue(), false) + degreeTail;
    }

    /**
     * Descriptions flagged as no-translate are shown as their raw id; all others go through
     * SkyDescriptionLocale.
     */
    public static String formatDescription(Weather weather) {
        SkyDescription description = weather.sky.description;

        if (description.error == null && weather.have) {
            String deId = description.getValue();
            String text;
            if (description.isNoTranslate()) {
                text = deId;
            } else {
                text = SkyDescriptionLocale.get(deId);
            }
            return text;
        } else {
            return RsLocale.get("Description") + " ?";
        }
    }

    /**
     * Gives "?" for missing, expired or erroneous wind and the localized "Calm" for calm wind.
     * Otherwise it gives the absolute speed, an optional gust range, then the unit name.
     */
    public static String formatWindSpeed(Weather weather) {
        Wind wind = weather.wind;
        float speed = wind.speed.getValue();
        if (!weather.have || weather.isExpired() || wind.error != null) {
            return TEMPERATURE_UNKNOWN;
        }

        if (wind.speed.calm) {
            return RsLocale.get("Calm");
        }

        String text = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
        float gust = wind.gustsSpeed.getValue();
        if (!Float.isNaN(gust)) {
            // A gust is appended as "speed-gust" only if it is known, differs from the speed by
            // more than 0.01, and formats differently. For example, texts "5" and "9" give "5-9",
            // while a gust that rounds to the same text as the speed is dropped.
            float delta = Math.abs(Math.abs(speed) - Math.abs(gust));
            if (delta > 0.01) {
                String gustText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(gust), false);
                if (!gustText.equals(text)) {
                    text += "-" + gustText;
                }
            }
        }

        return text + " " + UnitNames.getName(UnitManager.getInstance().getUnitSystem().getUnit("wind_speed"));
    }

    /**
     * Returns an empty string when the wind can't be shown and the localized "Variable" for a
     * variable direction; otherwise it returns a short eight-point name.
     */
    public static String formatWindDirection(Weather weather) {
        Wind wind = weather.wind;

        if (!weather.have || weather.isExpired() || wind.error != null) {
            return "";
        }
        if (wind.direction.variable) {
            return RsLocale.get("Variable");
        }

        String text = formatWindDirection(wind.direction.getValue(), true, false);
        return text;
    }

    /**
     * Same as formatWindDirection, except that a variable wind also gives an empty string.
     */
    public static String formatShorterWindDirection(Weather weather) {
        Wind wind = weather.wind;

        if (!weather.have || weather.isExpired() || wind.error != null) {
            return "";
        }
        if (wind.direction.variable) {
            return "";
        }

        String text = formatWindDirection(wind.direction.getValue(), true, false);
        return text;
    }

    /**
     * Maps a direction in degrees to compass text; makeBigBox adds the
     * three-letter intermediate directions (e.g. N-N-E).
     */
    public static String formatWindDirection(float direction, boolean useShortNames, boolean makeBigBox) {
        if (Float.isNaN(direction)) {
            return "";
        }
        String text = "";
        // Short names keep the first character of each localized point name, with per-language
        // overrides: Latin letters for Polish, fixed two-character forms for Ukrainian north and
        // south, and "NY" for Hungarian west. An empty localized name would make substring throw.
        String lang = RsLocale.getLanguage(RsLocale.getLocale());
        String north = RsLocale.get("North");
        if (useShortNames) {
            north = north.substring(0, 1);
            if ("pl".equals(lang)) {
                north = "N";
            } else if ("uk".equals(lang)) {
                north = "\u041f\u043d";
            }
        }

        String south = RsLocale.get("South");
        if (useShortNames) {
            south = south.substring(0, 1);
            if ("pl".equals(lang)) {
                south = "S";
            } else if ("uk".equals(lang)) {
                south = "\u041f\u0434";
            }
        }

        String west = RsLocale.get("West");
        if (useShortNames) {
            west = west.substring(0, 1);
            if ("pl".equals(lang)) {
                west = "W";
            } else if ("hu".equals(lang)) {
                west = "NY";
            }
        }

        String east = RsLocale.get("East");
        if (useShortNames) {
            // The Polish override runs before the cut here, and the cut still leaves "E".
            if ("pl".equals(lang)) {
                east = "E";
            }
            east = east.substring(0, 1);
        }

        // Each sector is 22.5 degrees wide, centred on its compass point; for example, north
        // covers below 11.25 and above 348.75. Without makeBigBox, only the eight main sectors are
        // produced: the direction is turned back half a sector, so each is 45 degrees wide.
        if (!makeBigBox) direction = (direction + 348.75f) % 360;
        // Without makeBigBox, 5 becomes 353.75 and gives north, 40 becomes 28.75 and gives
        // north-east, and 100 becomes 88.75 and gives east. With makeBigBox, 30 is below 33.75, so
        // it gives the north-north-east form.
        if (direction < 11.25 || direction > 348.75) {
            text = north;
        } else {
            // Short names are joined without a separator, so north plus east becomes two adjacent
            // letters; full names are joined with hyphens.
            String sep = "-";
            if (useShortNames) {
                sep = "";
            }
            // Each level tests the next main point first. With makeBigBox, a direction below that
            // level's lower bound falls to the else branch, which holds the three-part name
            // between the two main points.
            if (!makeBigBox || direction >= 33.75) {
                if (direction < 56.25) {
                    text = north + sep + east;
                } else if (!makeBigBox || direction >= 78.75) {
                    if (direction < 101.25) {
                        text = east;
                    } else if (!makeBigBox || direction >= 123.75) {
                        if (direction < 146.25) {
                            text = south + sep + east;
                        } else if (!makeBigBox || direction >= 168.75) {
                            if (direction < 191.25) {
                                text = south;
                            } else if (!makeBigBox || direction >= 213.75) {
                                if (direction < 236.25) {
                                    text = south + sep + west;
                                } else if (!makeBigBox || direction >= 258.75) {
                                    if (direction < 281.25) {
                                        text = west;
                                    } else if (!makeBigBox || direction >= 303.75) {
                                        if (direction < 326.25) {
                                            text = north + sep + west;
                                        } else if (!makeBigBox || direction >= 348.75) {
                                            if (direction < 371.25) {
                                                text = north;
                                            } else {
                                                Logger.severe("WindArrow, text not found for direction");
                                            }
                                        } else {
                                            text = north + sep + north + sep + west;
                                        }
                                    } else {
                                        text = west + sep + north + sep + west;
                                    }
                                } else {
                                    text = west + sep + south + sep + west;
                                }
                            } else {
                                text = south + sep + south + sep + west;
                            }
                        } else {
                            text = south + sep + south + sep + east;
                        }
                    } else {
                        text = east + sep + south + sep + east;
                    }
                } else {
                    text = east + sep + north + sep + east;
                }
            } else {
                text = north + sep + north + sep + east;
            }
        }
        return text;
    }

    /**
     * The "current" and "forecast" sources show the age; any other source, or an unknown update
     * time (age -1), ends in "?". For example, source "current" with an age of 300 gives
     * "Observed" followed by the formatted 300-second duration.
     */
    public static String formatUpdateTime(Weather weather) {
        boolean observation = false;
        String source = weather.getSource();
        String text;

        if (RsUtil.equal(source, "current")) {
            observation = true;
            text = RsLocale.get("Observed");
        } else if (RsUtil.equal(source, "forecast")) {
            text = RsLocale.get("Forecast issued");
            observation = true;
        } else {
            text = RsLocale.get("Forecast issued");
        }

        long age = WeatherUtil.getWeatherAgeSec(weather);
        if (age == -1) {
            observation = false;
        }

        text = text + " " + (observation ? TimeUtils.formatDuration(age) : "?");

        return text;
    }

    public static String formatDewPoint(Weather weather) {
        YoNumber temperature = weather.dewPoint;
        String text = RsLocale.get("Dew point");

        // Like formatTemperature, but expiry blocks the value in every case, and the degree sign
        // is always added.
        if (temperature.error != null || !weather.have || weather.isExpired()) {
            return text + " ?";
        }

        float temp = temperature.getValue();
        String degreeTail = "\u00B0";
        String tempText = UnitManager.getInstance().formatValue("temperature", temp, false) + degreeTail;

        return text + " " + tempText;
    }

    /**
     * Returns weather age in seconds.
     * Returns -1 if the update time is unknown, 0 if it lies in the future.
     */

    public static long getWeatherAgeSec(Weather weather) {
        Date updateTime = weather.updateTime.value;
        if (updateTime == null) {
        	return -1;
        }
        
        Date now = TimeUtils.getNow();
        long passedMs = now.getTime() - updateTime.getTime();
        // Milliseconds are floored to whole seconds, so 90400 ms gives 90.
        long passedSec = (long) Math.floor(passedMs / 1000.0);
        if (passedSec < 0) {
            passedSec = 0;
        }
        return passedSec;
    }

    public static String formatHumidity(Weather weather) {
        String text = RsLocale.get("Humidity") + " ";
        YoNumber humidity = weather.humidity;

        if (humidity.error != null || !weather.have) {
            return text + "?";
        } else {
            // Humidity is held as a fraction: 0.634 gives 63.4, which rounds to "63%". Expiry
            // isn't checked here.
            long value = Math.round(100 * humidity.getValue());
            String sVal = value + "%";
            return text + sVal;
        }
    }

    public static String formatVisibility(Weather weather) {
        Visibility visibility = weather.visibility.raw;
        String text;
        text = RsLocale.get("Visibility");

        if (visibility.error != null || !weather.have) {
            return text + " ?";
        }

        String valueText;
        // Unlimited visibility shows the localized word instead of a distance.
        if (visibility.isUnlimited()) {
            valueText = RsLocale.get("Unlimited");
        } else {
            float value = visibility.getDistance();
            valueText = UnitManager.getInstance().formatValue("distance", value, true);
        }
        return text + " " + valueText;
    }
    
    /**
     * Shows the sea-level value when the unit system's pressure level is "sea", and the plain
     * value otherwise; no availability or error checks are made.
     */
    public static String formatPressureValue(Weather weather) {
        Pressure pressure = weather.pressure;
        float value = pressure.getValue();
        if (RsUtil.equal(UnitManager.getInstance().getUnitSystem().getPressureLevel(), "sea")) {
        	value = pressure.valueSea;
        }
        String text = UnitManager.getInstance().formatValue("pressure", value, true);
        return text;
    }

    /**
     * Maps the four known provider ids to a localized "Forecast from" line with a display name;
     * any other id, including null, gives an empty string. At most one test can match, so the
     * checks can't override each other.
     */
    public static String formatForecastProvider(String providerId) {
        String tmp = ("yrno".equals(providerId)) ? RsLocale.format("Forecast from {0}", new String[]{"MET Norway"}) : "";
        tmp = ("nws".equals(providerId)) ? RsLocale.format("Forecast from {0}", new String[]{"NWS"}) : tmp;
        tmp = ("owm".equals(providerId)) ? RsLocale.format("Forecast from {0}", new String[]{"OWM"}) : tmp;
        tmp = ("foreca".equals(providerId)) ? RsLocale.format("Forecast from {0}", new String[]{"Foreca"}) : tmp;
        return tmp;
    }

}
