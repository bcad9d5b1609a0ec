package com.brisanor.lib_network.interfaces;

/**
 * 定义request请求所做的动作
 */

public interface IRequestManager {
    void get(String domain, IRequestCallback requestCallback);
    void post(String domain, String data, IRequestCallback requestCallback);
    void put(String domain, String data, IRequestCallback requestCallback);
    void delete(String domain, String data, IRequestCallback requestCallback);
}
