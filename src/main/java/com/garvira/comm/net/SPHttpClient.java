package com.garvira.comm.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS helpers for the log upload, whose servers present self-signed certificates: a trust
 * manager and a host name verifier that accept every peer.
 */
public class SPHttpClient {

    public static class SPX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        /**
         * Returns an empty array, not null, because users of X509TrustManager expect a non-null
         * array.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Returns true for every host name, whatever the session holds.
     */
    public static class SPHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
}
