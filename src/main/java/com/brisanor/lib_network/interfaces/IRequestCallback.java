/*
 * Receives a request's outcome: the response as a JSON string, or the error.
 */
package com.brisanor.lib_network.interfaces;

/**
 * 定义请求返回回调
 */
public interface IRequestCallback {
    void onSuccess(String json);
    void onFailure(Throwable error);
}
