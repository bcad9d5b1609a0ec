/*
 * Receives upload progress: bytes written, total content length and a done flag.
 */
package com.brisanor.lib_network.http.core;

/**
 * 文件上传进度回调
 */
public interface ProgressRequestListener {
    void onProgress(long bytesWritten, long contentLength, boolean done);
}
