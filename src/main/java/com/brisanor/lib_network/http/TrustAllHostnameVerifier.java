/*
 * Hostname verifier that delegates to OkHttp's default verifier, which accepts a session only when
 * the hostname matches the server certificate.
 */
package com.brisanor.lib_network.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * @description: 域名须与服务器证书相符才通过验证
 */

public class TrustAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return OkHostnameVerifier.INSTANCE.verify(hostname, sslSession); // 按证书中的域名验证
    }


}
