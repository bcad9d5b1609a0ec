/*
 * Retrofit endpoint interface whose methods take the request address at call time through @Url,
 * resolved against the base URL. The GET variants add query and header maps, uploadFile posts a
 * prebuilt RequestBody, and all of them return the raw ResponseBody.
 */
package com.brisanor.lib_network.http.core;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * retrofit  接口
 */

public interface RetrofitService {

    @GET
    Call<ResponseBody> getJson(@Url String url);

    @GET
    Call<ResponseBody> getJson(@Url String url, @QueryMap Map<String, String> params);

    @GET
    Call<ResponseBody> getJson(@Url String url, @QueryMap Map<String, String> params, @HeaderMap Map<String, String> headers);

    @POST
    Call<ResponseBody> uploadFile(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody requestBody);
}
