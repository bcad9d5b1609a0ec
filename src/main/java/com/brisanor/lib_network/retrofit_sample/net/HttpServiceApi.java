/*
 * Sample Retrofit API: getJoke(1, 10, t) issues GET getJoke?page=1&count=10&type=t relative to the
 * base URL.
 */
package com.brisanor.lib_network.retrofit_sample.net;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HttpServiceApi {
    @GET("getJoke")
    Call<Object> getJoke(@Query("page") int page,
                         @Query("count") int count,
                         @Query("type") String type);
}
