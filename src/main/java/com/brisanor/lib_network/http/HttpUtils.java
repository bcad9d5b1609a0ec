/*
 * Uploads turn RequestParams into a multipart body when files are present, or into a form body
 * when there are only text fields. File uploads are then wrapped in ProgressRequestBody so byte
 * counts reach the listener. The body is sent through the static client, either synchronously or
 * enqueued, or through a caller-supplied Retrofit instance. Downloads send an optional byte-range
 * header, write the response into the target file at the resume offset and report progress about
 * once per second. The static client is read each time a call is created, so setHttpClient affects
 * only calls made after it. Each OkHttp path returns a RequestHandle whose cancel stops the
 * underlying call.
 */
package com.brisanor.lib_network.http;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.brisanor.lib_network.http.core.ProgressRequestBody;
import com.brisanor.lib_network.http.core.ProgressRequestListener;
import com.brisanor.lib_network.http.core.RemoveDirtyConnIntercepter;
import com.brisanor.lib_network.http.core.RetrofitService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http2.StreamResetException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Retrofit;

/**
 * Static upload and download helpers over one shared OkHttpClient. Asynchronous listener callbacks
 * are posted to the main thread through mainHandler.
 */
public class HttpUtils {

    /**
     * Not final: setHttpClient swaps it, and every uploadFile and downloadFile reads it at the
     * moment it creates its call.
     */
    private static OkHttpClient client;
    /**
     * Bound to the main looper, so callbacks posted from OkHttp worker threads run on the UI
     * thread.
     */
    private static final Handler mainHandler;

    static {
        // Runs once at class load. If no X509 trust manager exists, the IllegalStateException
        // makes class initialization fail and the class cannot be used at all.
        X509TrustManager trustManager = getSystemTrustManager();
        // The same system trust manager instance is handed both to SSLSocketFactoryCompat and to
        // the builder, so both start from one trust manager.
        client = new OkHttpClient.Builder()
                //连接超时
                .connectTimeout(10, TimeUnit.SECONDS)
                    //读取超时
                .readTimeout(10, TimeUnit.SECONDS)
                //写超时
                .writeTimeout(10, TimeUnit.SECONDS)
                .addNetworkInterceptor(new RemoveDirtyConnIntercepter())
                //https
                .sslSocketFactory(new SSLSocketFactoryCompat(trustManager), trustManager)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 系统默认的证书信任管理器
     */
    private static X509TrustManager getSystemTrustManager() {
        // Passing a null KeyStore to init makes the factory load the platform's default trusted
        // certificates. The first X509TrustManager among the returned managers is used.
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            // A failed algorithm lookup or init is rethrown unchecked. If no X509 manager is found
            // at all, the loop falls through to the throw below.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager");
    }

    /**
     * Each call builds a fresh TrustManagerFactory rather than returning the instance the static
     * client holds.
     */
    public static X509TrustManager getX509TrustManager() {
        return getSystemTrustManager();
    }

    /**
     * The context trusts exactly the system default certificates. Any failure, including an
     * unavailable "SSL" protocol, comes back as an unchecked RuntimeException.
     */
    public static SSLSocketFactory getUnsafeSslSocketFactory() {
        try {
            final TrustManager[] trustManagers = new TrustManager[]{
                    getSystemTrustManager()
            };

            //创建一个使用系统默认证书信任管理器的SSLContext。
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered. The only trust manager is
            // the system default, and a new SecureRandom seeds the context.
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static OkHttpClient getDefaultHttpClient() {
        return client;
    }

    /**
     * Calls already created keep the client they were made from; only later uploads and downloads
     * use the new one. Passing null makes those later newCall invocations throw a
     * NullPointerException.
     */
    public static void setHttpClient(OkHttpClient httpClient) {
        client = httpClient;
    }

    /**
     * 上传文件
     */
    public static RequestHandle uploadFile(final Context context, final String url, final RequestParams params,
                                           final UploadFileListener uploadFileListener, final boolean isAsyn) {
        return uploadFile(context, url, null, params, uploadFileListener, isAsyn);

    }

    /**
     * Returns null without sending when the body cannot be built or the request is rejected, after
     * reporting onFailure(0, e). In synchronous mode every listener call runs on the caller's
     * thread before the method returns. In asynchronous mode they are posted to the main thread.
     */
    public static RequestHandle uploadFile(final Context context, final String url, final Map<String, String> headers, final RequestParams params,
                                           final UploadFileListener uploadFileListener, final boolean isAsyn) {
        RequestBody requestBody;
        try {
            // A Uri whose stream cannot be opened leaves its part without a body, which throws here.
            requestBody = convertRequestParams(context, params);
        } catch (Exception e) {
            // With a null listener this becomes a silent null return.
            if (uploadFileListener != null)
                uploadFileListener.onFailure(0, e);
            return null;
        }
        // Only multipart uploads get progress. A plain form body is sent unwrapped, so
        // onRequestProgress never fires for it.
        if (params.fileParams.size() > 0) {
            //进度回调接口
            ProgressRequestListener progressListener = (bytesWritten, contentLength, done) -> {
                // isAsyn is captured here. With enqueue the body is written on an OkHttp worker
                // thread, so progress is posted. With execute it is written on the calling thread
                // and reported directly.
                if (isAsyn) {
                    mainHandler.post(() -> {
                        if (uploadFileListener != null)
                            uploadFileListener.onRequestProgress(bytesWritten, contentLength, done);
                    });
                } else {
                    if (uploadFileListener != null)
                        uploadFileListener.onRequestProgress(bytesWritten, contentLength, done);
                }
            };
            //包装完成的RequestBody
            requestBody = new ProgressRequestBody(requestBody, progressListener);
        }
        //组装请求信息
        Request.Builder builder = new Request.Builder();
        try {
            // Request.Builder rejects a malformed URL, and OkHttp refuses a POST with a null body,
            // which is what convertRequestParams returns for empty params. Both cases end as
            // onFailure(0, e) with no call created.
            builder.url(url).post(requestBody);
        } catch (Exception e) {
            if (uploadFileListener != null)
                uploadFileListener.onFailure(0, e);
            return null;
        }
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            Iterator<Map.Entry<String, String>> it = entrySet.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request requestPost = builder.build();

        //创建Call
        Call call = client.newCall(requestPost);
        // The client in place at this point is the one that runs the request, because the call was
        // just created from it.
        if (isAsyn) {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Network failures report code 0 because no response exists. onComplete
                    // follows onFailure in the same posted runnable, so the two always run in that
                    // order.
                    mainHandler.post(() -> {
                        if (uploadFileListener != null) {
                            uploadFileListener.onFailure(0, e);
                            uploadFileListener.onComplete();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // isSuccessful covers statuses 200 to 299; any other status goes to the else
                    // branch with its code.
                    if (response.isSuccessful()) {
                        // The body is read here on the OkHttp worker thread; only the resulting
                        // string crosses to the main thread. A read error counts as a failure.
                        final String result;
                        try {
                            result = response.body().string();
                        } catch (IOException e) {
                            // Reuses the enclosing failure path, so a body read error is reported
                            // as onFailure(0, e) followed by onComplete, exactly like a network
                            // error.
                            onFailure(call, e);
                            return;
                        }
                        mainHandler.post(() -> {
                            if (uploadFileListener != null) {
                                uploadFileListener.onSuccess(result);
                                uploadFileListener.onComplete();
                            }
                        });
                    } else {
                        // The body is closed before posting because only the status code is needed
                        // afterwards.
                        response.close();
                        mainHandler.post(() -> {
                            if (uploadFileListener != null) {
                                uploadFileListener.onFailure(response.code(), null);
                                uploadFileListener.onComplete();
                            }
                        });
                    }
                }
            });
        } else {
            // 同步
            try {
                // Blocks the calling thread. Unlike the async path, a body read failure here is
                // reported with the HTTP status rather than 0.
                Response response = call.execute();
                // With no listener, the response is still closed below.
                if (uploadFileListener != null) {
                    if (response.isSuccessful()) {
                        try {
                            uploadFileListener.onSuccess(response.body().string());
                        } catch (IOException e) {
                            Log.e("上传文件失败", e.getMessage());
                            uploadFileListener.onFailure(response.code(), e);
                        }
                    } else {
                        uploadFileListener.onFailure(response.code(), null);
                    }
                    uploadFileListener.onComplete();
                }
                // On a successful response string() has already consumed and closed the body. This
                // close matters for the non-success and failed-read cases.
                response.close();
            } catch (IOException e) {
                Log.e("上传文件失败", e.getMessage());
                if (uploadFileListener != null)
                    uploadFileListener.onFailure(0, e);
            }
        }
        // In synchronous mode the call has already finished, so the handle can only report its
        // state.
        return new RequestHandle(call);
    }

    public static RequestHandle uploadFile(final Context context, final String url, final Map<String, String> headers, final RequestParams params,
                                           final UploadFileListener uploadFileListener) {
        return uploadFile(context, url, headers, params, uploadFileListener, true);
    }

    public static RequestHandle uploadFile(final Context context, final String url, final RequestParams params,
                                           final UploadFileListener uploadFileListener) {
        return uploadFile(context, url, null, params, uploadFileListener, true);

    }

    public static retrofit2.Call uploadFile(final Context context, Retrofit retrofit, final String url, final RequestParams params,
                                            final UploadFileCallback uploadFileCallback) {
        // Passes an empty mutable map, so this overload never hands null headers to the service.
        return uploadFile(context, retrofit, url, new HashMap<>(), params, uploadFileCallback);
    }

    /**
     * A request is sent only when params contain files; otherwise nothing is enqueued and null is
     * returned. uploadFileCallback is the Retrofit callback itself, so only the progress updates
     * go through mainHandler.
     */
    public static retrofit2.Call uploadFile(final Context context, Retrofit retrofit, final String url, final Map<String, String> headers, final RequestParams params,
                                            final UploadFileCallback uploadFileCallback) {
        RequestBody requestBody;
        try {
            // As in the OkHttp form, a Uri that cannot be opened is reported instead of thrown.
            requestBody = convertRequestParams(context, params);
        } catch (Exception e) {
            // The Retrofit Call argument is null because no call exists yet.
            uploadFileCallback.onFailure(null, e);
            return null;
        }
        if (params.fileParams.size() > 0) {
            // The callback receives the Retrofit instance before enqueueing. retrofit.create
            // builds a new service proxy for each upload.
            uploadFileCallback.setRetofit(retrofit);
            RetrofitService service = retrofit.create(RetrofitService.class);
            //进度回调接口
            ProgressRequestListener progressListener = (bytesWritten, contentLength, done) -> {
                //此方法不在主线程,所以要手动设置在主线程
                mainHandler.post(() -> {
                    if (uploadFileCallback != null) {
                        uploadFileCallback.onRequestProgress(bytesWritten, contentLength, done);
                    }
                });
            };
            //包装完成的RequestBody
            requestBody = new ProgressRequestBody(requestBody, progressListener);
            // The url, header map and wrapped body go to RetrofitService.uploadFile; that
            // interface decides how they map onto the request.
            retrofit2.Call<ResponseBody> call = service.uploadFile(url, headers, requestBody);
            // enqueue delivers the result to uploadFileCallback. The returned call lets the caller
            // cancel the upload.
            call.enqueue(uploadFileCallback);
            return call;
        }
        return null;
    }


    /**
     * 下载文件
     */
    public static RequestHandle downloadFile(final String url, final File file, final DownloadListener downloadCallback) {
        // Resumes from the existing file's size. For example, a 5000-byte partial file gives
        // startPos 5000 and a request for bytes=5000-, while a missing file starts at 0 with no
        // range header.
        long startPos = 0;
        if (file.exists()) {
            startPos = file.length();
        }
        return downloadFile(url, startPos, file, downloadCallback);
    }

    /**
     * Same resume rule as above, plus caller headers.
     */
    public static RequestHandle downloadFile(final String url, HashMap<String, String> header, final File file, final DownloadListener downloadCallback) {
        long startPos = 0;
        if (file.exists()) {
            startPos = file.length();
        }
        return downloadFile(url, header, startPos, file, downloadCallback);
    }

    public static RequestHandle downloadFile(final String url, final String fileDirectory, final String fileName, final DownloadListener downloadCallback) {
        // The path is directory + separator + name, and the resume offset comes from that file's
        // current length.
        return downloadFile(url, new File(fileDirectory + File.separator + fileName), downloadCallback);
    }

    public static RequestHandle downloadFile(final String url, HashMap<String, String> header, final String fileDirectory, final String fileName, final DownloadListener downloadCallback) {
        return downloadFile(url, header, new File(fileDirectory + File.separator + fileName), downloadCallback);
    }

    public static RequestHandle downloadFile(final String url, final long startPos, final File file, final DownloadListener downloadCallback) {
        return downloadFile(url, null, startPos, file, downloadCallback);
    }

    /**
     * Returns null after onDownloadFail(0, e) if the URL is rejected. Otherwise it enqueues and
     * returns a handle at once, and every listener call is posted to the main thread.
     */
    public static RequestHandle downloadFile(final String url, HashMap<String, String> header, final long startPos, final File file, final DownloadListener downloadCallback) {
        Request.Builder builder = new Request.Builder();
        try {
            builder.get().url(url);
        } catch (Exception e) {
            if (downloadCallback != null) {
                downloadCallback.onDownloadFail(0, e);
            }
            return null;
        }

        //添加头信息告诉服务器，我下载的数据的范围
        if (startPos > 0) {
            // Only a positive offset sends the header. For example, startPos 5000 gives
            // "bytes=5000-", asking for everything from byte 5000 on.
            builder.addHeader("RANGE", "bytes=" + startPos + "-");
        }
        // Caller headers are added after the range header with addHeader, which appends values
        // rather than replacing existing ones of the same name.
        if (header != null && header.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = header.entrySet();
            Iterator<Map.Entry<String, String>> it = entrySet.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = builder.build();
        // As with uploads, the client in place at this moment is used.
        Call call = client.newCall(request);
        Log.d("download", "downloadFile start startPos" + startPos);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                Log.e("下载文件失败", e.getMessage());
                // Transport failures, including a call cancelled before its response arrives, are
                // reported as onDownloadFail with code 0.
                if (downloadCallback != null) {
                    mainHandler.post(() -> downloadCallback.onDownloadFail(0, e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Log.d("download", "downloadFile onResponse");
                    InputStream is = null;
                    ResponseBody responseBody = response.body();
                    // The value is -1 when the server sends no length. It is the length of this
                    // response only, not of the whole file.
                    long contentLength = responseBody.contentLength();
                    if (downloadCallback != null) {
                        mainHandler.post(() -> downloadCallback.noEnoughMemoryAvailable(contentLength));
                    }

                    // Accept-Ranges only drives the supportBreakPoint flag passed to
                    // onStartDownload. Whether the file is resumed depends solely on the status
                    // code below.
                    String acceptRanges = response.headers().get("Accept-Ranges");
                    boolean supportBreakPoint = getSupportBreakPoint(acceptRanges);
                    long temp = startPos;
                    // Only a 206 reply continues the file. Any other reply carries the whole file,
                    // so the partial file is deleted and writing restarts at offset 0.
                    if (response.code() != 206) {
                        //不支持断点需删除旧文件
                        if (file.exists()) {
                            file.delete();
                        }
                        temp = 0;
                    }
                    final long startPosFinal = temp;
                    // Example: 5000 bytes on disk and a 206 with Content-Length 3000 give
                    // startPosFinal 5000 and a total of 8000. A 200 with 8000 bytes deletes the
                    // file and gives 0 and 8000. With an unknown length (-1) the total is
                    // startPosFinal - 1, which hasReadLength never equals.
                    final long totalFileLength = responseBody.contentLength() + startPosFinal;

                    if (downloadCallback != null) {
                        mainHandler.post(() -> {
                            downloadCallback.onStartDownload(responseBody.contentLength(), supportBreakPoint);
                            // The first progress report shows the resume point with zero speed. It
                            // is marked done only when the response body has length 0.
                            downloadCallback.onProgress(startPosFinal, totalFileLength, 0, totalFileLength == startPosFinal);
                        });
                    }
                    is = responseBody.byteStream();
                    // After a non-206 reply the old file was deleted above, so it is recreated
                    // here, with parent folders made first. If creation fails, the stream is
                    // closed and only onMakeFileFail is reported.
                    if (!file.exists()) {
                        try {
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            file.createNewFile();
                        } catch (IOException e) {
                            if (downloadCallback != null) {
                                mainHandler.post(() -> downloadCallback.onMakeFileFail(e));
                            }
                            Log.e("创建文件异常", e.getMessage());
                            Util.closeQuietly(is);
                            return;
                        }
                    }

                    RandomAccessFile randomAccessFile = null;
                    try {
                        // "rwd" makes each write reach storage synchronously. The seek places
                        // writes at the resume offset, so a 206 body lands right after the bytes
                        // already on disk.
                        randomAccessFile = new RandomAccessFile(file, "rwd");
                        randomAccessFile.seek(startPosFinal);
                        long hasReadLength = startPosFinal;// 记录已经读取多少
                        long hasReadLengthJustNow = startPosFinal;//开始下载时已经读取多少
                        int bytesRead;//记录本次读取多少
                        // The buffer is 4 KB. A read may fill less than that, so only bytesRead
                        // bytes are written each time.
                        byte[] buffer = new byte[1024 * 4];// 缓冲区
                        long startTime = System.currentTimeMillis();
                        // Two clocks are kept: startTime stays fixed for the average speed, while
                        // startTimeJustNow marks the last progress report.
                        long startTimeJustNow = System.currentTimeMillis();
                        boolean isDone = false;
                        // read returns -1 at end of stream. A cancelled call instead surfaces as
                        // an IOException, handled below by checking isCanceled.
                        while ((bytesRead = is.read(buffer)) != -1) {
                            // 写入文件
                            randomAccessFile.write(buffer, 0, bytesRead);
                            hasReadLength += bytesRead;
                            // Bytes are written on every pass, but progress is reported only once
                            // a full second has passed since the last report.
                            if (System.currentTimeMillis() - startTimeJustNow < 1000)
                                continue;
                            startTimeJustNow = System.currentTimeMillis();
                            // hasReadLengthJustNow keeps its starting value, so readLength counts
                            // all bytes read in this session and the speed is an average since
                            // startTime. For example, 2,000,000 bytes after 1,600 ms gives
                            // 1,250,000 byte/s.
                            long readLength = hasReadLength - hasReadLengthJustNow;
                            long timeDiff = System.currentTimeMillis() - startTime;
                            float speed = getDownloadSpeed(readLength, timeDiff);
                            // isDone remembers whether the latest periodic report already reached
                            // the total, in which case the final report after the loop is skipped.
                            isDone = hasReadLength == totalFileLength;
                            if (downloadCallback != null) {
                                // Copied into an effectively final local, so the posted lambda
                                // keeps this moment's count.
                                long hasRead = hasReadLength;
                                mainHandler.post(() -> downloadCallback.onProgress(hasRead, totalFileLength, speed, hasRead == totalFileLength));
                            }
                        }
                        //结束的时候可能不刚好为1000(!isDone)，需要更新进度
                        // With an unknown length (-1) the end of the stream is the end of the file.
                        if (!isDone) {
                            // Sends the last count when the stream ended between two once-a-second
                            // reports.
                            long readLength = hasReadLength - hasReadLengthJustNow;
                            long timeDiff = System.currentTimeMillis() - startTime;
                            float speed = getDownloadSpeed(readLength, timeDiff);
                            if (downloadCallback != null) {
                                long hasRead = hasReadLength;
                                mainHandler.post(() -> downloadCallback.onProgress(hasRead, totalFileLength, speed, hasRead == totalFileLength || contentLength < 0));
                            }
                        }
                        // bytesRead is -1 once the loop has ended, so this fires when the stream
                        // stopped short of the expected total, such as 6000 of 8000 bytes.
                        if (bytesRead == -1 && hasReadLength < totalFileLength) {
                            if (downloadCallback != null) {
                                mainHandler.post(() -> {
                                    // isCanceled is read on the main thread when the runnable
                                    // runs, not at the moment the stream ended.
                                    if (call.isCanceled()) {
                                        downloadCallback.onDownloadCancel();
                                    } else {
                                        downloadCallback.onDownloadFail(0, new Exception("bytesRead = -1"));
                                    }
                                });
                            }
                        }
                    } catch (IOException e) {
                        // A cancelled call reports only onDownloadCancel. Every other error is
                        // logged and reported.
                        if (call.isCanceled()) {
                            if (downloadCallback != null) {
                                mainHandler.post(() -> downloadCallback.onDownloadCancel());
                            }

                        } else {
                            Log.e("下载文件异常", e.getMessage());
                            // A FileNotFoundException from opening the file gets onFileWriteFail.
                            // Because it is not a StreamResetException, it then also gets
                            // onDownloadFail.
                            if (e instanceof FileNotFoundException) {
                                if (downloadCallback != null) {
                                    mainHandler.post(() -> downloadCallback.onFileWriteFail(e));
                                }
                            }
                            // StreamResetException comes from an HTTP/2 stream reset. Cancellation
                            // is checked again when the runnable runs on the main thread.
                            if (e instanceof StreamResetException) {
                                if (downloadCallback != null) {
                                    mainHandler.post(() -> {
                                        if (call.isCanceled()) {
                                            downloadCallback.onDownloadCancel();
                                        } else {
                                            downloadCallback.onDownloadFail(0, e);
                                        }
                                    });
                                }
                            } else {
                                if (downloadCallback != null) {
                                    mainHandler.post(() -> downloadCallback.onDownloadFail(0, e));
                                }
                            }
                        }
                    } finally {
                        // Close errors are swallowed, so they never reach the listener.
                        try {
                            if (is != null)
                                is.close();
                            if (randomAccessFile != null)
                                randomAccessFile.close();
                        } catch (IOException e) {
                        }
                    }
                } else {
                    // A non-2xx status is reported with its HTTP code and an empty-message
                    // exception. The body is closed first because it is never read.
                    response.close();
                    if (downloadCallback != null) {
                        mainHandler.post(() -> downloadCallback.onDownloadFail(response.code(), new Exception("")));
                    }
                }
            }
        });

        // Returned before any response arrives. cancel() during the body read leads to
        // onDownloadCancel, while a cancel before the response arrives goes through onFailure.
        return new RequestHandle(call);
    }

    public static RequestHandle downloadFile(final String url, final long startPos, final String fileDirectory, final String fileName, final DownloadListener downloadCallback) {
        return downloadFile(url, startPos, new File(fileDirectory + File.separator + fileName), downloadCallback);
    }


    /**
     * A null or empty Accept-Ranges gives false; any other value gives true.
     */
    public static boolean getSupportBreakPoint(String acceptRanges) {
        return !TextUtils.isEmpty(acceptRanges);
    }

    /**
     * Computes bytes per millisecond times 1000. For example, 1,000,000 bytes in 800 ms gives
     * 1,250,000 byte/s. A timeDiff of 0 makes the float division yield Infinity, or NaN when
     * readLength is also 0.
     */
    public static float getDownloadSpeed(long readLength, long timeDiff) {
        return readLength / (float) timeDiff * 1000;
    }

    /**
     * Files take precedence: any file makes a multipart body that also carries the text fields.
     * Text fields alone give a URL-encoded form, and null or empty params give a null body.
     */
    private static RequestBody convertRequestParams(Context context, RequestParams params) {
        if (params != null && params.fileParams.size() > 0) {
            return HttpUtils.buildMultiPartBodyRequest(context, params);
        } else if (params != null && params.urlParams.size() > 0) {
            return HttpUtils.buildFormBodyRequest(params);
        }
        return null;
    }

    /**
     * Text fields come first as plain parts, followed by the files. Each list element becomes its
     * own part under the entry's key, so one key can carry several files.
     */
    private static RequestBody buildMultiPartBodyRequest(Context context, RequestParams params) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        //表单类型
        builder.setType(MultipartBody.FORM);
        if (params != null && params.urlParams.size() > 0) {
            Set<Map.Entry<String, String>> urlParamSet = params.urlParams.entrySet();
            for (Map.Entry<String, String> entry : urlParamSet) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        Set<Map.Entry<String, List>> fileParamSet = params.fileParams.entrySet();
        // Every file part is sent as application/octet-stream, whatever its real type.
        MediaType mediaType = MediaType.parse("application/octet-stream");
        for (Map.Entry<String, List> entry : fileParamSet) {
            List fileList = entry.getValue();
            // The list is raw, so elements are checked by type at run time. Elements that are
            // neither File nor Uri are skipped.
            for (Object fileObject : fileList) {
                if (fileObject instanceof File) {
                    RequestBody fileBody = RequestBody.create(mediaType, (File) fileObject);
                    builder.addFormDataPart(entry.getKey(), ((File) fileObject).getName(), fileBody);
                } else if (fileObject instanceof Uri) {
                    Uri uri = (Uri) fileObject;
                    String fileName = "";
                    // file: URIs take the name from the path's last segment. Other schemes ask the
                    // content resolver for DISPLAY_NAME, and the filename stays empty when the
                    // query returns null or no row.
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        File file = new File(uri.getPath());
                        fileName = file.getName();
                    } else {
                        // Only the display-name column is requested, and the cursor is closed
                        // whether or not it had a row.
                        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (null != cursor && cursor.moveToFirst()) {
                            fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                    // A null body from createRequestBody makes addFormDataPart throw, which aborts
                    // the whole multipart build.
                    RequestBody fileBody = createRequestBody(context, mediaType, uri);
                    builder.addFormDataPart(entry.getKey(), fileName, fileBody);
                }
            }
        }
        return builder.build();
    }

    private static RequestBody buildFormBodyRequest(RequestParams params) {
        // Holds text fields only; no progress wrapper is ever applied to this body.
        FormBody.Builder builder = new FormBody.Builder();
        Set<Map.Entry<String, String>> urlParamSet = params.urlParams.entrySet();
        for (Map.Entry<String, String> entry : urlParamSet) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Wraps a content URI as a body. The length is the descriptor's declared or file size, or -1
     * (unknown, sent chunked) for a pipe. Returns null if the stream cannot be opened. The single
     * stream is consumed and closed on the first writeTo, so the body can be written only once.
     */
    public static RequestBody createRequestBody(final Context context, @Nullable final MediaType contentType, final Uri uri) {
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }

        InputStream inputStream = null;
        long inLength = 0;
        try {
            // The descriptor and its stream are opened when the body is created, not when it is
            // sent. Any exception while opening makes the method return null.
            AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            inputStream = fileDescriptor.createInputStream();
            inLength = fileDescriptor.getLength();
        } catch (Exception e) {
            return null;
        }
        final long finalLength = inLength;
        final InputStream finalInputStream = inputStream;
        // The anonymous body captures the stream and length opened above, and returns contentType
        // exactly as given, including null.
        return new RequestBody() {
            @Override
            @Nullable
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return finalLength;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(finalInputStream);
                    // writeAll copies until the stream ends, so the bytes sent are whatever the
                    // stream yields, whether or not that matches contentLength.
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }
}
