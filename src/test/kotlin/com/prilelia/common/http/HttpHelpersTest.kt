/*
 * Checks HttpClientFactory and HttpHelper against an in-process HttpServer on a free loopback
 * port. The server records every request line and answers by fixed rules. The same server acts as
 * both proxy and target: a request whose URI carries a host counts as proxied, and it gets 407
 * until it carries Proxy-Authorization. Each test gets a new in-memory Derby database, so the
 * proxy properties start from a known state.
 */
package com.prilelia.common.http

import com.prilelia.desktop.controller.DbMigrator
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.derby.jdbc.EmbeddedDataSource
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections

/**
 * The shared HTTP helpers against a server on this machine, with and without the proxy settings.
 */
class HttpHelpersTest {
    private lateinit var server: HttpServer
    /**
     * The list is synchronized because the server's handler thread appends to it while the test
     * thread reads it.
     */
    private val seen = Collections.synchronizedList(ArrayList<String>())
    /**
     * Holds the stub URL property that start removes, so stop can put it back for other test
     * classes.
     */
    private var stubsUrl: String? = null

    @BeforeEach
    fun start() {
        // Requests here go to this test's server, not to the stand-ins another test may name.
        stubsUrl = System.clearProperty("prilelia.stubsurl")
        val source = EmbeddedDataSource()
        // The nanoTime suffix gives each test its own in-memory database name, so no properties
        // carry over from one test to the next.
        source.databaseName = "memory:http" + System.nanoTime()
        source.createDatabase = "create"
        // DbMigrator builds the schema on the empty database before DatabaseAccess is pointed at
        // it.
        DbMigrator.migrate(source, 0)
        DatabaseAccess.getInstance().setDataSource(source)
        // Drops property values cached from an earlier database, so later reads and writes go to
        // this one.
        PropertyUtils.clearCache()
        PropertyUtils.setBooleanValue("useproxy", false)

        // Port 0 lets the OS choose a free port, which the tests read back through
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    @AfterEach
    fun stop() {
        // useproxy is turned off again, so a failing test cannot leave proxying on.
        PropertyUtils.setBooleanValue("useproxy", false)
        server.stop(0)
        // Restores the stub URL only if one was set before start cleared it.
        stubsUrl?.let { System.setProperty("prilelia.stubsurl", it) }
    }

    private fun answer(exchange: HttpExchange) {
        val proxyAuth = exchange.requestHeaders.getFirst("Proxy-Authorization")
        seen.add(exchange.requestMethod + " " + exchange.requestURI + " auth=" + exchange.requestHeaders.getFirst("Authorization") + " proxy=" + proxyAuth)
        val (status, body) = when {
            // Path /missing always gets 404, with or without a proxy.
            exchange.requestURI.path == "/missing" -> 404 to "no"
            // Only a client that talks to a proxy sends a full URL with a host in its request
            // line. Such a request without proxy credentials gets 407.
            exchange.requestURI.host != null && proxyAuth == null -> 407 to ""
            else -> 200 to "ok " + exchange.requestURI.query
        }
        // The Basic challenge asks the client for proxy credentials. The proxy test expects
        // exactly one retry that carries them.
        if (status == 407) exchange.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"proxy\"")
        val bytes = body.toByteArray()
        // A length of -1 tells HttpServer there is no body, as for the empty 407 answer. Otherwise
        // the exact byte count is sent.
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Test
    fun requestsGoThroughTheConfiguredProxyWithItsCredentials() {
        PropertyUtils.setProperty("proxyhost", "127.0.0.1")
        PropertyUtils.setIntProperty("proxyport", server.address.port)
        PropertyUtils.setProperty("proxyuser", "bob")
        PropertyUtils.setProperty("proxypassword", "secret")
        PropertyUtils.setBooleanValue("useproxy", true)

        // calendar.example is never resolved. With the proxy on, the request goes to the local
        // server with the full URL in its request line.
        val body = HttpClientFactory.fetchWithAuth("http://calendar.example/feed?x=1", "Bearer t0k")

        assertEquals("ok x=1", body)
        val credentials = "Basic " + Base64.getEncoder().encodeToString("bob:secret".toByteArray())
        // Two requests are expected. The first has no proxy credentials and gets 407; the retry
        // carries the configured user and password as Basic. Authorization stays the same on both.
        assertEquals(listOf(
            "GET http://calendar.example/feed?x=1 auth=Bearer t0k proxy=null",
            "GET http://calendar.example/feed?x=1 auth=Bearer t0k proxy=$credentials"), seen)
    }

    @Test
    fun getWithParametersSendsAGetAndFailuresThrow() {
        val base = "http://127.0.0.1:" + server.address.port

        // linkedMapOf keeps the parameters in order. The space is form-encoded as + in the query.
        assertEquals("ok id=7&name=a+b", HttpHelper.fetchWithParams("$base/device", linkedMapOf("id" to "7", "name" to "a b")))
        assertEquals("GET /device?id=7&name=a+b auth=null proxy=null", seen[0])

        // A 404 comes back from fetchWithParams as an HttpStatusException carrying the status
        // code, while fetchWithAuth throws an IOException. The null parameter map is accepted.
        val e = assertThrows(HttpStatusException::class.java) { HttpHelper.fetchWithParams("$base/missing", null) }
        assertEquals(404, e.statusCode)
        assertThrows(java.io.IOException::class.java) { HttpClientFactory.fetchWithAuth("$base/missing", null) }
    }
}
