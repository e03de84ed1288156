/*
 * Trust manager whose checks never throw, so every certificate chain is accepted.
 * createInsecureClient puts it into its SSL context.
 */
package com.prilelia.common.http;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}

    @Override
    public final void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}

    @Override
    public final java.security.cert.X509Certificate[] getAcceptedIssuers() {
        // An empty array: no issuers are advertised to the other side.
        return new java.security.cert.X509Certificate[0];
    }
}
