package com.brisanor.lib_network.retrofit.parser;

import okhttp3.HttpUrl;

/**
 * http url 解析器
 */

public interface HttpUrlParser {

    /**
     * 解析url
     */
    HttpUrl parseUrl(HttpUrl domainUrl, HttpUrl url);
}
