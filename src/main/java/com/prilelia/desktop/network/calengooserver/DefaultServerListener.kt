/*
 * Supplies the hook that is applied to each newly created local sync HTTPS server.
 */
package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpsServer

/**
 * Configurator for HTTPS servers.
 */
class DefaultServerListener : HttpsServerConfigurer {
    override fun configure(httpsServer: HttpsServer) {
    }
}
