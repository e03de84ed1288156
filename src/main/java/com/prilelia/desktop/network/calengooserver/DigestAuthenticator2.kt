/*
 * Checks HTTP Digest credentials for the local server and challenges every request that does not
 * pass. authenticate parses the Authorization header and accepts it only for this realm and a
 * nonce this authenticator issued. It then compares the client's response with one computed from
 * getPassword2. Otherwise it issues a fresh nonce and answers 401. The nonce set is shared by all
 * requests and holds the latest 100.
 */
package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.Authenticator
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpPrincipal
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashSet

/**
 * HTTP digest authentication (RFC 2617, MD5, qop "auth") for the local sync server. Any user name
 * is accepted; the password for the realm comes from getPassword2.
 */
abstract class DigestAuthenticator2(private val realm: String) : Authenticator() {

    /**
     * Insertion order makes first() the oldest nonce, which is the one evicted past 100.
     */
    private val nonces: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    abstract fun getPassword2(realm: String): String?

    override fun authenticate(exchange: HttpExchange): Result {
        val header = exchange.requestHeaders.getFirst("Authorization")
        if (header != null && header.startsWith("Digest ", ignoreCase = true)) {
            // parse turns `username="u1", nc=00000001` into {username=u1, nc=00000001}: keys are
            // lowercased and quotes dropped.
            val p = parse(header.substring(7))
            val user = p["username"]
            val nonce = p["nonce"]
            if (user != null && nonce != null && p["realm"] == realm && nonces.contains(nonce)) {
                val ha1 = md5("$user:$realm:${getPassword2(realm) ?: ""}")
                val ha2 = md5("${exchange.requestMethod}:${p["uri"]}")
                // With qop, the nonce count, client nonce and qop sit between the nonce and HA2;
                // without qop only the nonce does.
                val expected = if (p["qop"] != null) md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2") else md5("$ha1:$nonce:$ha2")
                if (expected == p["response"]) {
                    return Success(HttpPrincipal(user, realm))
                }
            }
        }
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // This is the same lock that synchronizedSet uses internally, so the add, the size check
        // and the eviction happen as one step.
        synchronized(nonces) {
            nonces.add(nonce)
            if (nonces.size > 100) {
                nonces.remove(nonces.first())
            }
        }
        exchange.responseHeaders.set("WWW-Authenticate", "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$nonce\", algorithm=MD5")
        return Retry(401)
    }

    private fun parse(value: String): Map<String, String> =
            Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").findAll(value).associate { m ->
                m.groupValues[1].lowercase() to (m.groups[2]?.value ?: m.groupValues[3])
            }

    private fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
