/*
 * Holds process-wide radar service settings in one lazily created instance reached through geti().
 * The API base URL and credentials are set together by setApiParams, and the NWS base URL starts
 * with a built-in default.
 */
package yo.lib.radar.tile;

public class RadarConfig {

    private String myBaseUrl;
    private String myLogin;
    private String myPassword;
    private String myNwsBaseUrl = "http://nowcoast.noaa.gov/";

    private static RadarConfig ourInstance = null;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static RadarConfig geti() {
        if (ourInstance == null) {
            ourInstance = new RadarConfig();
        }
        return ourInstance;
    }

    private RadarConfig() {
    }

    /**
     * Until this is called, the three matching getters return null.
     */
    public void setApiParams(String baseUrl, String login, String password) {
        myBaseUrl = baseUrl;
        myLogin = login;
        myPassword = password;
    }

    public String getBaseUrl() {
        return myBaseUrl;
    }

    public String getLogin() {
        return myLogin;
    }

    public String getPassword() {
        return myPassword;
    }

    /**
     * Base URL of the NWS radar image service, ending with "/": the service's own address unless
     * a setting changes it.
     */
    public void setNwsBaseUrl(String baseUrl) {
        myNwsBaseUrl = baseUrl;
    }

    public String getNwsBaseUrl() {
        return myNwsBaseUrl;
    }
}
