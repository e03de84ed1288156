package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.InputStream
import java.net.URI

/**
 * A handler of the local sync server: processRequest gives the body of the answer, which is sent
 * with status 200; a request that fails is answered with status 500.
 */
abstract class ServerRequestHandler : HttpHandler {

    abstract fun processRequest(requestMethod: String, requestURI: URI, requestHeaders: Headers, requestBody: InputStream): String

    override fun handle(exchange: HttpExchange) {
        exchange.use {
            val body = try {
                processRequest(it.requestMethod, it.requestURI, it.requestHeaders, it.requestBody).toByteArray(Charsets.UTF_8)
            } catch (e: Exception) {
                it.sendResponseHeaders(500, -1)
                return
            }
            val json = body.isNotEmpty() && (body[0] == '{'.code.toByte() || body[0] == '['.code.toByte())
            it.responseHeaders.set("Content-Type", if (json) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
            it.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) {
                it.responseBody.write(body)
            }
        }
    }
}
