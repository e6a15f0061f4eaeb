package yo.lib.model.server;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's server: its url and the params every request carries (e.g. "cid"). There is no
 * server until the host sets one with init(url), from its build setting or the debug server url
 * option; geti() is null before.
 */
public class YoServer {
	private static YoServer ourInstance;
	public String locationServerUrl;
	private String myServerUrl;
	private final Map<String, String> myParams = new LinkedHashMap<>();

	/**
	 * Null before init().
	 */
	public static YoServer geti() {
		return ourInstance;
	}

	public static synchronized YoServer init(String serverUrl) {
		// Each init makes a new instance, so params set on the old one are lost.
		ourInstance = new YoServer();
		ourInstance.setServerUrl(serverUrl);
		return ourInstance;
	}

	/**
	 * The location search answers under the server's "location/search".
	 */
	public void setServerUrl(String url) {
		myServerUrl = url;
		// Derived only here, so the server url has to change through this setter.
		locationServerUrl = url + "/location/search";
	}

	public String getServerUrl() {
		return myServerUrl;
	}

	/**
	 * The host name of the server url.
	 */
	public String getServerName() {
		return Uri.parse(myServerUrl).getHost();
	}

	public Map<String, String> getParams() {
		return myParams;
	}

	/**
	 * The url of a server path with the given query params and then the server's own params;
	 * null values are left out.
	 */
	public String createUrl(String path, Map<String, String> query) {
		// The path is joined with "/", so it takes no leading slash.
		Uri.Builder builder = Uri.parse(myServerUrl + "/" + path).buildUpon();
		// Query params come first, then the server's params. A key found in both is appended
		// twice.
		for (Map<String, String> map : new Map[]{query, myParams}) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getValue() != null) builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		return builder.build().toString();
	}
}
