/*
 * Exercises HttpUtils.uploadFile in its callback, synchronous and Retrofit forms against a
 * MockWebServer. Events logs the callbacks as strings in arrival order, so both which callbacks
 * came and their sequence can be asserted. The cases cover multipart bodies built from File and
 * Uri params with headers and progress, and a url-encoded form for string-only params run in
 * place. They also cover failures from an error status, a bad URL and an unopenable Uri, and the
 * Retrofit path converting its JSON reply.
 */
package com.brisanor.lib_network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.brisanor.lib_network.MainLoop;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Progress is logged only when done, so each upload adds at most one progress entry. A failure
     * records its code and whether an exception came with it.
     */
    static class Events extends UploadFileListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(String result) {
            events.add("success " + result);
        }

        @Override
        public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
            if (done) events.add("progress done " + bytesWritten + "/" + contentLength);
        }

        @Override
        public void onFailure(int errorCode, Throwable e) {
            events.add("failure " + errorCode + " " + (e == null ? "null" : "exception"));
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }
    }

    /**
     * Adds two files, one as a File and one as a file Uri, plus one string field.
     * TemporaryFolder.newFile fails on a name that already exists, so this can run only once per
     * test.
     */
    private RequestParams fileParams() throws Exception {
        File file = folder.newFile("a.txt");
        Files.write(file.toPath(), "file body".getBytes());
        File viaUri = folder.newFile("b.bin");
        Files.write(viaUri.toPath(), "uri body".getBytes());
        RequestParams params = new RequestParams();
        params.put("doc", file);
        params.put("pic", Uri.fromFile(viaUri));
        params.put("title", "hello");
        return params;
    }

    /**
     * Points at a file that was never created, so the Uri cannot be opened.
     */
    private RequestParams missingUri() {
        RequestParams params = new RequestParams();
        params.put("pic", Uri.fromFile(new File(folder.getRoot(), "gone.bin")));
        return params;
    }

    @Test
    public void filesGoAsMultipartWithHeadersProgressAndReply() throws Exception {
        server.enqueue(new MockResponse().setBody("saved"));
        Events listener = new Events();
        Map<String, String> headers = Collections.singletonMap("X-Token", "t1");
        // This is the overload that takes headers. The returned handle already reports itself
        // executed before any waiting starts.
        RequestHandle handle = HttpUtils.uploadFile(context, server.url("/up").toString(), headers, fileParams(), listener);
        assertTrue(handle.isExecuted());
        MainLoop.until(() -> listener.events.contains("complete"));

        RecordedRequest request = server.takeRequest();
        assertEquals("t1", request.getHeader("X-Token"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"doc\"; filename=\"a.txt\""));
        assertTrue(body.contains("file body"));
        assertTrue(body.contains("name=\"pic\"; filename=\"b.bin\""));
        assertTrue(body.contains("uri body"));
        assertTrue(body.contains("name=\"title\""));
        List<String> events = listener.events;
        // Example: for a request body of N bytes the final progress entry reads N/N, so the
        // counted bytes match what the server received.
        long size = request.getBodySize();
        // The tail of the list must be progress done, then the reply, then complete, in that
        // order.
        assertEquals(Arrays.asList("progress done " + size + "/" + size, "success saved", "complete"),
                events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void stringParamsGoAsFormBodyAndSyncFormRunsInPlace() throws Exception {
        server.enqueue(new MockResponse().setBody("form ok"));
        RequestParams params = new RequestParams();
        params.put("title", "hello");
        Events listener = new Events();
        // With the trailing false, the upload has finished and all its events are logged by the
        // time the call returns, so no wait is needed.
        HttpUtils.uploadFile(context, server.url("/form").toString(), params, listener, false);
        assertEquals(Arrays.asList("success form ok", "complete"), listener.events);

        RecordedRequest request = server.takeRequest();
        // With no file in the params, the body is url-encoded and is exactly title=hello.
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("title=hello", request.getBody().readUtf8());
    }

    @Test
    public void errorStatusAndBadUrlReachOnFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        Events listener = new Events();
        HttpUtils.uploadFile(context, server.url("/up").toString(), fileParams(), listener);
        MainLoop.until(() -> listener.events.contains("complete"));
        // A status failure carries the code and no exception, hence the null.
        assertTrue(listener.events.contains("failure 500 null"));

        server.enqueue(new MockResponse().setResponseCode(500));
        Events sync = new Events();
        HttpUtils.uploadFile(context, server.url("/up").toString(), new RequestParams() {{ put("k", "v"); }}, sync, false);
        assertEquals(Arrays.asList("failure 500 null", "complete"), sync.events);

        Events bad = new Events();
        // A URL that cannot be parsed gets no handle and reports code 0 with an exception.
        // onComplete does not follow, so that failure is the only entry.
        assertNull(HttpUtils.uploadFile(context, "no url", new RequestParams() {{ put("k", "v"); }}, bad));
        assertEquals(Collections.singletonList("failure 0 exception"), bad.events);

        Events unopened = new Events();
        // An unopenable Uri behaves the same way: it gets no handle and logs only a failure with
        // code 0 and an exception.
        assertNull(HttpUtils.uploadFile(context, server.url("/up").toString(), missingUri(), unopened));
        assertEquals(Collections.singletonList("failure 0 exception"), unopened.events);
    }

    @Test
    public void retrofitFormConvertsTheReplyAndSkipsParamsWithoutFiles() throws Exception {
        // Gson turns the JSON reply into the Map named by the callback's type argument.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(GsonConverterFactory.create()).build();
        server.enqueue(new MockResponse().setBody("{\"name\":\"a.txt\"}"));
        List<Object> results = new ArrayList<>();
        UploadFileCallback<Map<String, String>> callback = new UploadFileCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Map<String, String> data) {
                results.add(data.get("name"));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                results.add(throwable);
            }

            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                if (done) results.add("done");
            }
        };
        assertTrue(HttpUtils.uploadFile(context, retrofit, "upload", fileParams(), callback) != null);
        // Two entries are expected: the converted name and the done progress marker.
        MainLoop.until(() -> results.size() == 2);
        assertTrue(results.contains("a.txt"));
        assertTrue(results.contains("done"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/upload", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("filename=\"a.txt\""));

        RequestParams noFiles = new RequestParams();
        noFiles.put("title", "hello");
        // Both calls return null. The last result is then a Throwable and the request count stays
        // at 1, so neither call reached the server.
        assertNull(HttpUtils.uploadFile(context, retrofit, "upload", noFiles, callback));
        assertNull(HttpUtils.uploadFile(context, retrofit, "upload", missingUri(), callback));
        assertTrue(results.get(results.size() - 1) instanceof Throwable);
        assertEquals(1, server.getRequestCount());
    }
}
