/*
 * Builds a Retrofit client for HttpServiceApi on a MockWebServer base URL and runs getJoke
 * synchronously. It checks that the three arguments become the page, count and type query
 * parameters, in that order, on a GET under /api/. It also checks that Gson turns the JSON reply
 * into a Map holding the joke.
 */
package com.brisanor.lib_network.retrofit_sample.net;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceApiTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void getJokeSendsQueryAndReturnsTheJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"joke\":\"knock knock\"}"));
        // Retrofit requires the base URL to end with a slash, and with it the relative endpoint
        // path resolves under /api/.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(server.url("/api/"))
                .addConverterFactory(GsonConverterFactory.create()).build();

        Object reply = retrofit.create(HttpServiceApi.class).getJoke(2, 10, "text").execute().body();

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/api/getJoke?page=2&count=10&type=text", request.getPath());
        assertEquals("knock knock", ((Map<?, ?>) reply).get("joke"));
    }
}
