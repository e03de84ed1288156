/*
 * Hostname verifier that accepts every name; createInsecureClient installs it.
 */
package com.prilelia.common.http;

final class TrustAllHostnames implements javax.net.ssl.HostnameVerifier {
    @Override
    public final boolean verify(String hostname, javax.net.ssl.SSLSession session) { return true; }
}
