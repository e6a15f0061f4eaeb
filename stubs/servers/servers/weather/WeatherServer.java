package servers.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in of the maker's weather and location-info server, for runs and tests: Java's built-in
 * HTTP server on 127.0.0.1. Its answers are computed from the request and from the small files
 * beside it (locations.properties, ip.properties, server.properties):
 * <ul>
 * <li>GET /location?id=ID: {"serverTime", "location": {...}}; id "auto" is the home that
 * ip.properties gives for the client's address; /location?lat=LAT&amp;lon=LON is the location
 * nearest to the coordinates;</li>
 * <li>GET /weather?location=ID&request=current|forecast[&provider=P]: {"serverTime", "location":
 * {"id", "digest", "cityDigest"}, "weather": {...}} with a Cache-Control max-age; the
 * observation and the forecast intervals are laid around the time of the request;</li>
 * <li>GET /location/search?q=TEXT[&limit=N][&lang=L]: the locations whose name contains the text,
 * [{"geoname_id", "value", "name", "country_name"}, ...] (one language only);</li>
 * <li>GET /landscape/SHORT_ID/manifest.json|photo.jpg|mask.png|thumb.jpg: a photo landscape of a
 * location (id.landscapes): {"name"}, else one placeholder image for every landscape (landscape/
 * beside this class; the thumbnail is the photo);</li>
 * <li>an unknown id gets 404 and {"error": {"id": "locationNotFound", "message"}}.</li>
 * </ul>
 * Run: java -cp target/test-classes servers.weather.WeatherServer PORT
 */
public class WeatherServer {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};
	private static final String[] DESCRIPTIONS = {"Clear", "Fair", "Partly cloudy", "Mostly cloudy", "Overcast"};
	private final HttpServer myServer;
	private final Map<String, String> myLocations;
	private final Map<String, String> myIps;
	private final Map<String, String> mySettings;
	private final Map<String, AtomicInteger> myRequestCounts = new ConcurrentHashMap<>();
	private volatile Duration myClockOffset = Duration.ZERO;
	/** The forecast answers of every such server wait this long, in ms, as a slow server's do. */
	public static volatile long forecastDelay;
	/** The answers to paths that start with slowPath (none when null) wait slowDelay ms as well. */
	public static volatile String slowPath;
	public static volatile long slowDelay;

	public WeatherServer(int port) throws IOException {
		myLocations = read("locations.properties");
		myIps = read("ip.properties");
		mySettings = read("server.properties");
		myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		myServer.createContext("/", this::handle);
		myServer.start();
	}

	public static void main(String[] args) throws IOException {
		WeatherServer server = new WeatherServer(Integer.parseInt(args[0]));
		System.out.println("Stand-in weather server at " + server.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + myServer.getAddress().getPort();
	}

	public void stop() {
		myServer.stop(0);
	}

	/**
	 * The server's clock runs this much ahead of this machine's (behind when negative).
	 */
	public void setClockOffset(Duration offset) {
		myClockOffset = offset;
	}

	/**
	 * How many requests the path ("/weather", "/location") got.
	 */
	public int getRequestCount(String path) {
		AtomicInteger count = myRequestCounts.get(path);
		return count == null ? 0 : count.get();
	}

	/**
	 * "key = value" lines of a file beside this class; # starts a comment.
	 */
	private static Map<String, String> read(String name) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		String text;
		try (InputStream in = WeatherServer.class.getResourceAsStream(name)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String line : text.split("\n")) {
			int i = line.indexOf('=');
			if (line.trim().startsWith("#") || i == -1) continue;
			map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		return map;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		myRequestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if ("forecast".equals(query.get("request"))) LockSupport.parkNanos(forecastDelay * 1_000_000);
		String slow = slowPath;
		if (slow != null && path.startsWith(slow)) LockSupport.parkNanos(slowDelay * 1_000_000);
		if ("/location/search".equals(path)) {
			send(exchange, 200, toJson(search(query.get("q"), query.get("limit"))));
			return;
		}
		if (path.startsWith("/landscape/")) {
			sendLandscapeFile(exchange, path.split("/"));
			return;
		}
		Instant now = Instant.now().plus(myClockOffset);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("serverTime", ISO.format(now));
		int status = 200;
		String id = "/location".equals(path) ? query.get("id") : query.get("location");
		if ("auto".equals(id)) {
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			id = myIps.containsKey(address) ? myIps.get(address) : myIps.get("*");
		}
		if (id == null && "/location".equals(path) && query.containsKey("lat") && query.containsKey("lon")) {
			id = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
		}
		if (id != null && !id.startsWith("gn:")) id = "gn:" + id;
		String[] fields = id == null ? null : fields(id);
		if (!"/location".equals(path) && !"/weather".equals(path)) {
			status = 404;
			answer.put("error", error("notFound", "No such path: " + path));
		} else if (fields == null) {
			status = 404;
			answer.put("error", error("locationNotFound", "Unknown location id=" + id));
		} else if ("/location".equals(path)) {
			answer.put("location", locationNode(id, fields));
		} else {
			String request = query.get("request");
			if (!"current".equals(request) && !"forecast".equals(request)) {
				status = 400;
				answer.put("error", error("badRequest", "Unknown request=" + request));
			} else {
				Map<String, Object> location = new LinkedHashMap<>();
				location.put("id", id);
				location.put("digest", value(digest(id)));
				if (!fields[7].isEmpty()) location.put("cityDigest", value(digest(fields[7])));
				answer.put("location", location);
				String provider = query.containsKey("provider") ? query.get("provider") : mySettings.get("provider." + request);
				answer.put("weather", "current".equals(request) ? current(fields, provider, now) : forecast(fields, provider, now));
				exchange.getResponseHeaders().add("Cache-Control", "max-age=" + mySettings.get("maxAge." + request));
			}
		}
		send(exchange, status, toJson(answer));
	}

	/**
	 * /landscape/SHORT_ID/FILE of a photo landscape of a location: its manifest, else the one
	 * placeholder image of that name beside this class.
	 */
	private void sendLandscapeFile(HttpExchange exchange, String[] parts) throws IOException {
		String name = null;
		for (String key : myLocations.keySet()) {
			if (!key.endsWith(".landscapes") || parts.length != 4) continue;
			for (String item : myLocations.get(key).split(",")) {
				if (item.split(":")[0].equals(parts[2])) name = item.split(":")[1];
			}
		}
		byte[] body = null;
		if (name != null && "manifest.json".equals(parts[3])) {
			body = toJson(Map.of("name", name)).getBytes(StandardCharsets.UTF_8);
		} else if (name != null) {
			try (InputStream in = WeatherServer.class.getResourceAsStream("landscape/" + ("thumb.jpg".equals(parts[3]) ? "photo.jpg" : parts[3]))) {
				if (in != null) body = in.readAllBytes();
			}
		}
		if (body == null) {
			send(exchange, 404, toJson(Map.of("error", error("notFound", "No such landscape file"))));
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The locations whose name contains the query (ignoring case), at most limit of them:
	 * [{"geoname_id", "value", "name", "country_name"}, ...].
	 */
	private List<Object> search(String q, String limit) {
		List<Object> result = new ArrayList<>();
		String text = q == null ? "" : q.trim().toLowerCase(java.util.Locale.ROOT);
		int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
		for (String id : myLocations.keySet()) {
			if (id.contains(".") || result.size() >= max) continue;
			String[] f = fields(id);
			if (text.isEmpty() || !f[0].toLowerCase(java.util.Locale.ROOT).contains(text)) continue;
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("geoname_id", id.substring("gn:".length()));
			item.put("value", f[0]);
			item.put("name", f[0]);
			item.put("country_name", f[6]);
			result.add(item);
		}
		return result;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i == -1) continue;
			map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * name, path, latitude, longitude, time zone, icao, country, city id, mean t, swing, wind.
	 */
	private String[] fields(String id) {
		String line = myLocations.get(id);
		if (line == null) return null;
		String[] fields = line.split("\\|", -1);
		for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
		return fields;
	}

	/**
	 * The id of the location nearest to the coordinates (districts left out).
	 */
	private String nearest(double latitude, double longitude) {
		String best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String id : myLocations.keySet()) {
			String[] f = fields(id);
			if (id.endsWith(".landscapes") || !f[7].isEmpty()) continue;
			double dLat = Double.parseDouble(f[2]) - latitude;
			double dLon = (Double.parseDouble(f[3]) - longitude) * Math.cos(Math.toRadians(latitude));
			double distance = dLat * dLat + dLon * dLon;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = id;
			}
		}
		return best;
	}

	private String digest(String id) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(myLocations.get(id).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) sb.append(String.format("%02x", b));
			return sb + "_" + fields(id)[4];
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private Map<String, Object> locationNode(String id, String[] f) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("id", id);
		node.put("name", f[0]);
		node.put("path", f[1]);
		node.put("latitude", f[2]);
		node.put("longitude", f[3]);
		node.put("e_time_zone", f[4]);
		node.put("icao", f[5]);
		node.put("country_name", f[6]);
		if (!f[7].isEmpty()) node.put("city_id", f[7]);
		node.put("e_digest", digest(id));
		String landscapes = myLocations.get(id + ".landscapes");
		if (landscapes != null) {
			List<Object> items = new ArrayList<>();
			for (String item : landscapes.split(",")) {
				Map<String, Object> landscape = new LinkedHashMap<>();
				landscape.put("id", item.split(":")[0]);
				landscape.put("name", item.split(":")[1]);
				items.add(landscape);
			}
			node.put("landscapes", Map.of("l", items));
		}
		return node;
	}

	private Map<String, Object> current(String[] f, String provider, Instant now) {
		Instant time = now.truncatedTo(ChronoUnit.MINUTES).minus(now.atZone(ZoneOffset.UTC).getMinute() % 10 + 10, ChronoUnit.MINUTES);
		Map<String, Object> weather = weatherAt(f, time);
		weather.put("provider", value(provider, "id"));
		weather.put("updateTime", value(ISO.format(time)));
		weather.put("station", Map.of("id", f[5], "name", f[0]));
		weather.put("link", Map.of("url", getUrl() + "/provider/" + provider));
		return weather;
	}

	/**
	 * Hourly intervals for a day from the hour of the request, then three-hourly to five days.
	 */
	private Map<String, Object> forecast(String[] f, String provider, Instant now) {
		Instant start = now.truncatedTo(ChronoUnit.HOURS);
		List<Object> intervals = new ArrayList<>();
		Instant time = start;
		while (time.isBefore(start.plus(120, ChronoUnit.HOURS))) {
			int hours = time.isBefore(start.plus(24, ChronoUnit.HOURS)) ? 1 : 3;
			Map<String, Object> interval = weatherAt(f, time.plus(hours * 30, ChronoUnit.MINUTES));
			interval.put("start", ISO.format(time));
			intervals.add(interval);
			time = time.plus(hours, ChronoUnit.HOURS);
		}
		String finish = ISO.format(time);
		((Map<String, Object>) intervals.get(intervals.size() - 1)).put("finish", finish);
		Map<String, Object> weather = new LinkedHashMap<>();
		weather.put("format", "intervals");
		weather.put("provider", value(provider, "id"));
		weather.put("updateTime", value(ISO.format(start.minus(1, ChronoUnit.HOURS))));
		weather.put("link", Map.of("url", getUrl() + "/provider/" + provider));
		weather.put("url", getUrl() + "/provider/" + provider + "/forecast");
		Map<String, Object> list = new LinkedHashMap<>();
		list.put("finish", finish);
		list.put("interval", intervals);
		weather.put("intervals", list);
		return weather;
	}

	/**
	 * The weather of the place at a time: the temperature follows the local hour (warmest at
	 * 15:00), the clouds the hour of the year.
	 */
	private static Map<String, Object> weatherAt(String[] f, Instant time) {
		String[] tz = f[4].split(":");
		double offset = Integer.parseInt(tz[0]) + Math.copySign(Integer.parseInt(tz[1]) / 60.0, Integer.parseInt(tz[0]));
		double localHour = (time.getEpochSecond() / 3600.0 + offset) % 24;
		double t = Double.parseDouble(f[8]) + Double.parseDouble(f[9]) * Math.sin((localHour - 9) / 24 * 2 * Math.PI);
		long hourIndex = time.getEpochSecond() / 3600;
		int clouds = (int) ((hourIndex / 5 + f[0].length()) % CLOUDS.length);
		double wind = Double.parseDouble(f[10]);
		Map<String, Object> sky = new LinkedHashMap<>();
		sky.put("description", value(DESCRIPTIONS[clouds]));
		sky.put("clouds", value(CLOUDS[clouds]));
		if (clouds == CLOUDS.length - 1) sky.put("precipitation", Map.of("intensity", "light", "amount", value("0.5")));
		Map<String, Object> weather = new LinkedHashMap<>();
		weather.put("temperature", value(round(t)));
		weather.put("feelsLike", value(round(t - wind / 2)));
		weather.put("dewPoint", value(round(t - 4)));
		weather.put("humidity", value("0.7"));
		weather.put("pressure", Map.of("value", "1008", "sea", "1013"));
		weather.put("visibility", value("10000"));
		weather.put("sky", sky);
		Map<String, Object> windNode = new LinkedHashMap<>();
		windNode.put("speed", value(round(wind)));
		windNode.put("gusts", value(round(wind * 1.6)));
		windNode.put("direction", value(Long.toString((200 + hourIndex * 7) % 360)));
		weather.put("wind", windNode);
		return weather;
	}

	private static String round(double v) {
		return String.format(java.util.Locale.US, "%.1f", v);
	}

	private static Map<String, Object> value(String value) {
		return value(value, "value");
	}

	private static Map<String, Object> value(String value, String key) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(key, value);
		return map;
	}

	private static Map<String, Object> error(String id, String message) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id);
		map.put("message", message);
		return map;
	}

	private static String toJson(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) o) {
				if (sb.length() > 1) sb.append(',');
				sb.append(toJson(item));
			}
			return sb.append(']').toString();
		}
		return '"' + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
