/*
 * Sends JSON requests through the shared client from HttpUtils and delivers each outcome on the
 * main thread. Each public verb calls request with its method name and an optional body. request
 * builds the Request and enqueues it. A successful reply becomes onSuccess with the body text, and
 * anything else (an unusable URL, a transport error, a non-2xx status or an unreadable body)
 * becomes onFailure.
 */
package com.brisanor.lib_network.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.brisanor.lib_network.http.HttpUtils;
import com.brisanor.lib_network.interfaces.IRequestCallback;
import com.brisanor.lib_network.interfaces.IRequestManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 基于OkHttp的请求实现，使用HttpUtils的共享client，回调在主线程执行
 */
public class OkHttpRequestManager implements IRequestManager {
    private static final MediaType TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpRequestManager INSTANCE = new OkHttpRequestManager();

    /**
     * Every callback is posted through this handler, so callers get them on the main looper's
     * thread. This includes failures found before any call is made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static OkHttpRequestManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void get(String url, IRequestCallback requestCallback) {
        request(url, "GET", null, requestCallback);
    }

    @Override
    public void post(String url, String data, IRequestCallback requestCallback) {
        request(url, "POST", data, requestCallback);
    }

    @Override
    public void put(String url, String data, IRequestCallback requestCallback) {
        request(url, "PUT", data, requestCallback);
    }

    @Override
    public void delete(String url, String data, IRequestCallback requestCallback) {
        request(url, "DELETE", data, requestCallback);
    }

    private void request(String url, String method, String data, final IRequestCallback requestCallback) {
        Request request;
        try {
            // Null data means no body, which OkHttp requires for GET; giving GET a body would make
            // method() throw.
            RequestBody body = data == null ? null : RequestBody.create(TYPE_JSON, data);
            // Request.Builder.url throws IllegalArgumentException for a string it cannot parse,
            // and the catch below turns that into onFailure.
            request = new Request.Builder().url(url).method(method, body).build();
        } catch (Exception e) {
            // 无法使用的url与HttpUtils一样交给失败回调，不抛出
            handler.post(() -> requestCallback.onFailure(e));
            return;
        }
        HttpUtils.getDefaultHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> requestCallback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // The body is read here on OkHttp's worker thread, because string() does
                        // blocking I/O. Only the resulting text crosses to the main thread.
                        String json = response.body().string();
                        handler.post(() -> requestCallback.onSuccess(json));
                    } else {
                        // Example: a 503 reply produces an IOException whose message starts with
                        // "HTTP 503".
                        IOException e = new IOException("HTTP " + response.code() + " " + response.message());
                        handler.post(() -> requestCallback.onFailure(e));
                    }
                } catch (IOException e) {
                    handler.post(() -> requestCallback.onFailure(e));
                } finally {
                    // The response is closed on every path, so its connection can return to the
                    // pool.
                    response.close();
                }
            }
        });
    }
}
