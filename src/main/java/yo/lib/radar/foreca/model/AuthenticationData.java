/*
 * Holds the login reply, whose access_token, token_type and expires_in (in seconds) come from
 * JSON. The client sets timestamp and authHeaderValue after a successful login.
 */
package yo.lib.radar.foreca.model;

public class AuthenticationData {
    public long timestamp;
    private String access_token;
    public String token_type;
    public int expires_in;
    private String authHeaderValue;

    public AuthenticationData() {
    }

    public String getAccessToken() {
        return access_token;
    }

    public void setAuthHeaderValue(String authHeaderValue) {
        this.authHeaderValue = authHeaderValue;
    }

    public String getAuthHeaderValue() {
        return authHeaderValue;
    }
}
