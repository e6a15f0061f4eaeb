/*
 * Stand-in of the Foreca-style tile API that the radar's ForecaWebService names, on 127.0.0.1:
 * POST authorize/token gives a bearer token for a login and a password (without both it refuses,
 * 401); api/v1/capabilities lists the image layers of foreca.properties with times around now;
 * api/v1/image/tile/{z}/{x}/{y}/{time}/{id} answers a PNG drawn for that tile and time, or 400
 * where the layer has no image. The radar reaches it through its base URL extra (url()).
 * Run: java -cp target/test-classes servers.radar.ForecaTileServer PORT
 */
package servers.radar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Records each request's path, then checks its bearer token against a set that authorize fills;
 * tokens stay valid until the server stops, though the answer reports expires_in 3600. Capability
 * times run from time.past steps before now, which is rounded down to time.step minutes, to
 * time.future steps after, and current is the index of now.
 */
public class ForecaTileServer {
	private static final int EXPIRES_IN = 3600;

	private final HttpServer server;
	private final Echoes echoes = new Echoes("foreca.properties");
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** The path of each request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	/** Port 0 takes a free one. */
	public ForecaTileServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/authorize/token", this::authorize);
		server.createContext("/api/v1/capabilities", this::capabilities);
		server.createContext("/api/v1/image/tile/", this::tile);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void authorize(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().getPath());
		Map<String, String> query = Echoes.query(exchange);
		String user = query.get("user");
		String password = query.get("password");
		if (!"POST".equals(exchange.getRequestMethod()) || user == null || user.isEmpty() || password == null || password.isEmpty()) {
			json(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		json(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + EXPIRES_IN + "}");
	}

	private boolean authorized(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().getPath());
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7))) return true;
		json(exchange, 401, "{\"error\":\"invalid_token\"}");
		return false;
	}

	private void capabilities(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) return;
		int step = Integer.parseInt(echoes.data.getProperty("time.step")) * 60000;
		int past = Integer.parseInt(echoes.data.getProperty("time.past"));
		int future = Integer.parseInt(echoes.data.getProperty("time.future"));
		long now = System.currentTimeMillis() / step * step;
		StringBuilder times = new StringBuilder();
		for (int i = -past; i <= future; i++) {
			times.append(i == -past ? "" : ",").append('"').append(format().format(now + (long) i * step)).append('"');
		}
		StringBuilder images = new StringBuilder();
		for (String key : echoes.data.stringPropertyNames()) {
			if (!key.startsWith("layer.")) continue;
			String[] layer = echoes.data.getProperty(key).split(";");
			double[] e = Echoes.numbers(layer[1]);
			images.append(images.length() == 0 ? "" : ",")
					.append("{\"id\":").append(key.substring(6)).append(",\"title\":\"").append(layer[0])
					.append("\",\"extent\":{\"minLon\":").append(e[0]).append(",\"minLat\":").append(e[1])
					.append(",\"maxLon\":").append(e[2]).append(",\"maxLat\":").append(e[3])
					.append(",\"minZoom\":").append(layer[2]).append(",\"maxZoom\":").append(layer[3])
					.append("},\"times\":{\"available\":[").append(times).append("],\"current\":").append(past)
					.append(",\"updated\":\"").append(format().format(now)).append("\"}}");
		}
		json(exchange, 200, "{\"images\":[" + images + "]}");
	}

	/** Path: /api/v1/image/tile/{z}/{x}/{y}/{time}/{id} */
	private void tile(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) return;
		String[] parts = exchange.getRequestURI().getPath().split("/");
		try {
			int z = Integer.parseInt(parts[5]);
			int x = Integer.parseInt(parts[6]);
			int y = Integer.parseInt(parts[7]);
			long time = format().parse(parts[8]).getTime();
			String[] layer = echoes.data.getProperty("layer." + parts[9]).split(";");
			double[] e = Echoes.numbers(layer[1]);
			double delta = 2 * Echoes.HALF_WORLD / (1 << z);
			double minX = -Echoes.HALF_WORLD + x * delta;
			double maxY = Echoes.HALF_WORLD - y * delta;
			boolean inside = Echoes.longitude(minX + delta) > e[0] && Echoes.longitude(minX) < e[2]
					&& Echoes.latitude(maxY) > e[1] && Echoes.latitude(maxY - delta) < e[3];
			if (inside && z >= Integer.parseInt(layer[2]) && z <= Integer.parseInt(layer[3])) {
				Echoes.send(exchange, 200, "image/png", echoes.draw(256, minX, maxY - delta, minX + delta, maxY, time));
				return;
			}
		} catch (RuntimeException | ParseException e) {
			// a bad path or an unknown layer: no image either
		}
		json(exchange, 400, "{\"error\":\"no image\"}");
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static void json(HttpExchange exchange, int code, String body) throws IOException {
		Echoes.send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Foreca-style tile API stand-in at " + new ForecaTileServer(Integer.parseInt(args[0])).url());
	}
}
