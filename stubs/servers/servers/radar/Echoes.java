/*
 * Part of the radar tile service stand-ins (NwsTileServer, ForecaTileServer): draws radar echoes
 * of the storm cells of a data file into PNG tiles, for any Web Mercator box and moment, and holds
 * the small HTTP helpers both servers share.
 */
package servers.radar;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

final class Echoes {
	/** Web Mercator earth radius, metres. */
	static final double R = 6378137;
	static final double HALF_WORLD = Math.PI * R;

	final Properties data = new Properties();
	/** west, south, east, north in degrees: where the service has radar. */
	final double[] extent;
	/** latitude, longitude, radius km, eastward drift km/h of each storm cell. */
	final List<double[]> storms = new ArrayList<>();

	Echoes(String file) {
		System.setProperty("java.awt.headless", "true");
		try (InputStream in = Echoes.class.getResourceAsStream(file)) {
			data.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		extent = numbers(data.getProperty("extent"));
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("storm.")) storms.add(numbers(data.getProperty(key)));
		}
	}

	static double[] numbers(String list) {
		String[] parts = list.split(",");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) values[i] = Double.parseDouble(parts[i].trim());
		return values;
	}

	static double latitude(double mercatorY) {
		return Math.toDegrees(Math.atan(Math.sinh(mercatorY / R)));
	}

	static double longitude(double mercatorX) {
		return Math.toDegrees(mercatorX / R);
	}

	/**
	 * A size x size PNG of the echoes in the box (metres), at the moment time (ms): each storm
	 * drifts east through the day; strong echoes are red, weak ones green, no echo is transparent.
	 */
	byte[] draw(int size, double minX, double minY, double maxX, double maxY, long time) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		double hours = (time % 86400000L) / 3600000.0;
		for (int py = 0; py < size; py++) {
			double lat = latitude(maxY - (py + 0.5) * (maxY - minY) / size);
			for (int px = 0; px < size; px++) {
				double lon = longitude(minX + (px + 0.5) * (maxX - minX) / size);
				if (lon < extent[0] || lat < extent[1] || lon > extent[2] || lat > extent[3]) continue;
				double echo = 0;
				for (double[] s : storms) {
					double kmPerDegree = 111.32 * Math.cos(Math.toRadians(lat));
					double dx = (lon - s[1] - s[3] * hours / kmPerDegree) * kmPerDegree;
					double dy = (lat - s[0]) * 110.57;
					echo = Math.max(echo, 1 - Math.sqrt(dx * dx + dy * dy) / s[2]);
				}
				if (echo > 0) image.setRGB(px, py, echo > 0.66 ? 0xC0E02020 : echo > 0.33 ? 0xC0E0E020 : 0xC020C020);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null) return values;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void sendText(HttpExchange exchange, int code, String text) throws IOException {
		send(exchange, code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}
}
