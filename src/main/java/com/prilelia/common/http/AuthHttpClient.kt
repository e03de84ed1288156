/*
 * Adds credential authentication to WebDavClient. Each read of client builds a new OkHttpClient
 * from the factory's client, with Digest and Basic authenticators that answer server challenges
 * and an optional read timeout. Because the client is rebuilt on every read, its authentication
 * cache starts empty for each request. When forceBasicAuth is set, newRequestBuilder also sends
 * the credentials up front. setReadTimeout only affects requests made after it is called.
 */
package com.prilelia.common.http

import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

internal class AuthHttpClient(
    url: String,
    ignoreSSLErrors: Boolean,
    private val email: String,
    private val password: String,
    private val forceBasicAuth: Boolean = false
) : WebDavClient(url, ignoreSSLErrors) {

    /**
     * Null keeps the factory client's own read timeout.
     */
    private var readTimeoutMillis: Long? = null

    fun setReadTimeout(timeout: Long, unit: TimeUnit): AuthHttpClient {
        // Rejects zero and negative values. The second check catches positive values that convert
        // to 0 ms, such as 500 microseconds. Returns this so calls can be chained.
        require(!(timeout <= 0)) { "Read timeout must be greater than zero" }
        val millis = unit.toMillis(timeout)
        require(!(millis <= 0)) { "Read timeout must be at least one millisecond" }
        this.readTimeoutMillis = millis
        return this
    }

    // When forced, the credentials are sent preemptively as Basic authentication.
    override fun newRequestBuilder(): Request.Builder = super.newRequestBuilder().apply {
        if (forceBasicAuth) {
            // The header carries the UTF-8 bytes of "email:password" in Base64 and is added after
            // the headers the base class sets.
            val base64 = Base64.getEncoder().encodeToString("$email:$password".toByteArray())
            addHeader("Authorization", "Basic $base64")
        }
    }

    override val client: OkHttpClient get() {
        val builder = (if (ignoreSSLErrors) HttpClientFactory.getInsecureClient() else
            HttpClientFactory.getClient()).newBuilder()
        (readTimeoutMillis)?.also {
            builder.readTimeout(it, TimeUnit.MILLISECONDS)
        }
        val authCache: MutableMap<String, CachingAuthenticator> = ConcurrentHashMap()
        val credentials = Credentials(email, password)
        val basicAuthenticator = BasicAuthenticator(credentials)
        val digestAuthenticator = DigestAuthenticator(credentials)
        // The scheme named in the server's challenge picks the authenticator, either digest or
        // basic.
        val authenticator = DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build()
        // The decorator and the interceptor share authCache, so an authenticator that succeeded
        // can be reapplied to later requests through this same OkHttpClient instance.
        return builder
                .authenticator(CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(AuthenticationCacheInterceptor(authCache))
                .build()
    }
}
