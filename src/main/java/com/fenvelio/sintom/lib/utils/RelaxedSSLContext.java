/*
 * getInstance builds a new TLS context on one trust manager whose client and server checks return
 * without looking at the chain. allHostsValid answers true for any host name, and callers set it
 * next to the context.
 */
package com.fenvelio.sintom.lib.utils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS that trusts every certificate and host name, for the "local" build only.
 */
public class RelaxedSSLContext {

    public static final HostnameVerifier allHostsValid = (hostname, session) -> true;

    private static final TrustManager[] trustAllCertificates = new TrustManager[] {
            new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array means no accepted certificate authorities are advertised.
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
            }
    };

    public static SSLContext getInstance() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // A null key manager array means no client certificate is offered.
        context.init(null, trustAllCertificates, new SecureRandom());
        return context;
    }
}
