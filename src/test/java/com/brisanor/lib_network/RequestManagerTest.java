/*
 * Checks the request manager from RequestFactory against a MockWebServer. Each HTTP verb must send
 * its body and get the reply text back. An error status, a dead server and a bad URL must each
 * reach onFailure. Each callback is captured in a Result and awaited with await, which also
 * asserts that it ran on the main looper's thread.
 */
package com.brisanor.lib_network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.brisanor.lib_network.interfaces.IRequestCallback;
import com.brisanor.lib_network.interfaces.IRequestManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, giving each
     * test fresh URLs and an empty queue.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final IRequestManager manager = RequestFactory.getRequestManager();

    /**
     * Records whichever callback fires and the thread it fired on. thread stays null until then,
     * and that is what await polls.
     */
    static class Result implements IRequestCallback {
        String json;
        Throwable error;
        Thread thread;

        @Override
        public void onSuccess(String json) {
            this.json = json;
            thread = Thread.currentThread();
        }

        @Override
        public void onFailure(Throwable error) {
            this.error = error;
            thread = Thread.currentThread();
        }
    }

    private Result await(Result result) throws InterruptedException {
        MainLoop.until(() -> result.thread != null);
        // Fails if a callback arrived on any thread other than the main one.
        assertSame(Looper.getMainLooper().getThread(), result.thread);
        return result;
    }

    @Test
    public void eachMethodSendsItsJsonAndGetsTheReplyText() throws Exception {
        String url = server.url("/items").toString();
        // One response is queued per verb, and takeRequest returns requests in order, so each verb
        // is checked against its own reply.
        for (String method : new String[]{"GET", "POST", "PUT", "DELETE"}) {
            server.enqueue(new MockResponse().setBody("reply " + method));
            String json = "{\"m\":\"" + method + "\"}";
            Result result = new Result();
            if (method.equals("GET")) manager.get(url, result);
            if (method.equals("POST")) manager.post(url, json, result);
            if (method.equals("PUT")) manager.put(url, json, result);
            if (method.equals("DELETE")) manager.delete(url, json, result);
            assertEquals("reply " + method, await(result).json);

            RecordedRequest request = server.takeRequest();
            assertEquals(method, request.getMethod());
            // GET sends no body, so only the other three verbs are checked for their JSON and
            // content type.
            if (!method.equals("GET")) {
                assertEquals(json, request.getBody().readUtf8());
                assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
            }
        }
    }

    @Test
    public void errorStatusTransportErrorAndBadUrlReachOnFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        Result status = new Result();
        manager.get(server.url("/").toString(), status);
        assertTrue(await(status).error.getMessage().contains("503"));
        assertNull(status.json);

        String closed = server.url("/").toString();
        // Shutting the server down makes the saved URL refuse connections, which gives a transport
        // failure rather than an error status.
        server.shutdown();
        Result transport = new Result();
        manager.post(closed, "{}", transport);
        assertNotNull(await(transport).error);

        Result badUrl = new Result();
        manager.get("no url at all", badUrl);
        // An unparseable URL fails while the request is being built. It still arrives through
        // onFailure on the main thread instead of being thrown to the caller.
        assertTrue(await(badUrl).error instanceof IllegalArgumentException);
    }
}
