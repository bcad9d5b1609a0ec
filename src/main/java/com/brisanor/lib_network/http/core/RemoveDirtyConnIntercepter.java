/*
 * Lets a request pass through the chain unchanged, but when it fails with an IOException it closes
 * the socket of the connection it used and rethrows the same exception.
 */
package com.brisanor.lib_network.http.core;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * 请求出错时关闭该连接，避免连接池把脏连接交给后面的请求
 */
public class RemoveDirtyConnIntercepter implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (IOException e) {
            Connection connection = chain.connection();
            if (connection != null) {
                Util.closeQuietly(connection.socket());
            }
            throw e;
        }
    }
}
