/*
 * Declares the three endpoints as Retrofit calls. The login POST passes the credentials as query
 * parameters, one GET returns the capabilities JSON, and another GET returns one tile image
 * addressed by zoom, x, y, time string and layer id. Both GETs send the bearer value as the
 * Authorization header.
 */
package yo.lib.radar.foreca.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.ResponseBody;

import yo.lib.radar.foreca.model.AuthenticationData;
import yo.lib.radar.foreca.model.CapabilitiesData;

public interface ForecaWebService {
    @POST("authorize/token")
    Call<AuthenticationData> authorize(@Query("user") String login, @Query("password") String password);

    @GET("api/v1/capabilities")
    Call<CapabilitiesData> getCapabilities(@Header("Authorization") String auth);

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> getTile(@Path("z") int zoom, @Path("x") int x, @Path("y") int y, @Path("time") String time,
                     @Path("id") int id, @Header("Authorization") String auth);
}
