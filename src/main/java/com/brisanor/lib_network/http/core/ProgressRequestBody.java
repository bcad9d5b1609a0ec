/*
 * Wraps a request body so that each chunk it writes toward the network sink reports the running
 * byte count to the listener. contentType and contentLength come from the wrapped body. writeTo
 * routes the wrapped body's output through a counting sink.
 */
package com.brisanor.lib_network.http.core;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装RequestBody，写出时回调上传进度
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private final ProgressRequestListener progressListener;

    public ProgressRequestBody(RequestBody requestBody, ProgressRequestListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once, before any writing starts. If it is -1 for an unknown length,
        // the done flag never becomes true.
        final long contentLength = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Bytes are counted only after super.write returns, so a chunk that throws is not
                // reported. done becomes true once the running total equals the length.
                bytesWritten += byteCount;
                progressListener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        });
        requestBody.writeTo(countingSink);
        // The buffered wrapper holds its last bytes until it is flushed. Without this flush the
        // tail would not reach sink and the final progress call would not fire.
        countingSink.flush();
    }
}
