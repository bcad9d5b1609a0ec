package com.brisanor.lib_network.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * @description: 允许所有的域名通过验证
 */

public class TrustAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String s, SSLSession sslSession) {
        return true; // 总是验证成功
    }


}
