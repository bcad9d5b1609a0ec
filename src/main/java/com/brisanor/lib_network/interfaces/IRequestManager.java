/*
 * Contract for issuing GET, POST, PUT and DELETE requests. All but GET carry a string body, and
 * each reports through an IRequestCallback.
 */
package com.brisanor.lib_network.interfaces;

/**
 * 定义request请求所做的动作
 */

public interface IRequestManager {
    void get(String url, IRequestCallback requestCallback);
    void post(String url, String data, IRequestCallback requestCallback);
    void put(String url, String data, IRequestCallback requestCallback);
    void delete(String url, String data, IRequestCallback requestCallback);
}
