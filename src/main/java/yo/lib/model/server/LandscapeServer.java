package yo.lib.model.server;

/**
 * Where the server keeps the photo landscapes.
 */
public class LandscapeServer {

	/**
	 * The url of a photo landscape by its short id; the url is the landscape's id.
	 */
	public static String resolvePhotoLandscapeUrl(String shortId) {
		return YoServer.geti().getServerUrl() + "/landscape/" + shortId;
	}
}
