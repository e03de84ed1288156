/*
 * Single-method hook that is handed an HttpsServer to configure.
 */
package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpsServer

interface HttpsServerConfigurer {
	fun configure(server: HttpsServer)
}
