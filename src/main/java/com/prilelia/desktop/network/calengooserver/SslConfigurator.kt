/*
 * Sets each connection's parameters from the SSL context: no client certificates, and the cipher
 * suites and protocols that a fresh engine of that context enables.
 */
package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import javax.net.ssl.SSLContext

/**
 * Applies the SSL context's default parameters to each connection of the local HTTPS server.
 */
class SslConfigurator(private val sslContext: SSLContext) : HttpsConfigurator(sslContext) {
    override fun configure(params: HttpsParameters) {
        // A new engine is made on each call only to read its enabled defaults.
        val engine = sslContext.createSSLEngine()
        params.needClientAuth = false
        params.cipherSuites = engine.enabledCipherSuites
        params.protocols = engine.enabledProtocols
        params.setSSLParameters(sslContext.defaultSSLParameters)
    }
}
