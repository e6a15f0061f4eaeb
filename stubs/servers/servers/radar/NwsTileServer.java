/*
 * Stand-in of the NWS radar image service (nowCOAST's ArcGIS MapServer export), on 127.0.0.1:
 * each export answers a PNG drawn for its bbox (Web Mercator metres), size and time from the storm
 * cells of nws.properties. The radar reaches it through RadarConfig.setNwsBaseUrl(url()).
 * Run: java -cp target/test-classes servers.radar.NwsTileServer PORT
 */
package servers.radar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class NwsTileServer {
	static final String EXPORT = "/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export";

	private final HttpServer server;
	private final Echoes echoes = new Echoes("nws.properties");
	/** The query of each export asked, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** While set, each export fails with 503, as when the service is down. */
	public volatile boolean down;
	/** Each answer waits this long, in ms. */
	public volatile long delay;

	/** Port 0 takes a free one. */
	public NwsTileServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(EXPORT, this::export);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void export(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().getRawQuery());
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			return;
		}
		if (down) {
			Echoes.sendText(exchange, 503, "service unavailable");
			return;
		}
		Map<String, String> query = Echoes.query(exchange);
		double[] bbox;
		int size;
		long time;
		try {
			bbox = Echoes.numbers(query.get("bbox"));
			// Only the first number of size is read, so the height is ignored, unlike ArcGIS
			// export, which takes size as width,height.
			size = (int) Echoes.numbers(query.get("size"))[0];
			time = (long) Echoes.numbers(query.get("time"))[0];
		} catch (RuntimeException e) {
			Echoes.sendText(exchange, 400, "bbox, size and time are needed");
			return;
		}
		Echoes.send(exchange, 200, "image/png", echoes.draw(size, bbox[0], bbox[1], bbox[2], bbox[3], time));
	}

	public static void main(String[] args) throws IOException {
		System.out.println("NWS radar stand-in at " + new NwsTileServer(Integer.parseInt(args[0])).url());
	}
}
