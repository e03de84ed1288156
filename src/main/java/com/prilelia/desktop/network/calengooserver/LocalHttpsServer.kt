/*
 * Holds an HttpsServer assigned from outside and records every path registered on it.
 */
package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpContext
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsServer
import java.util.HashSet

class LocalHttpsServer {
	var server: HttpsServer? = null
	val registeredPaths = HashSet<String>()

	fun stop() {
		server?.stop(3)
		server = null
	}

	fun registerContext(path: String, handler: HttpHandler): HttpContext {
		registeredPaths.add(path)

		// The server must be assigned first, otherwise !! throws.
		return server!!.createContext(path, handler)
	}
}
