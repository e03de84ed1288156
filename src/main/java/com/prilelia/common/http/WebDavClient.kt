/*
 * Sends single synchronous HTTP requests (GET, PUT, DELETE, PROPFIND or any method) to one fixed
 * URL and returns the response body as UTF-8 text. Each call starts from newRequestBuilder, which
 * adds the headers stored through addHeader and which subclasses can override. It then executes on
 * the client property and logs the URL through StageWindow. checkResponse throws
 * HttpStatusException on a non-2xx status, and readBody reads the body and closes it.
 */
package com.prilelia.common.http

import java.net.ProtocolException
import java.nio.charset.Charset
import java.util.HashMap
import java.util.logging.Logger

import app.color.ColorUtils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.apache.commons.lang.StringUtils

import unnamed.StageWindow

open class WebDavClient
    (private val url: String,
     val ignoreSSLErrors: Boolean) {

    constructor(url: String) : this(url, false)

    @Throws(HttpStatusException::class)
    fun get(): String? {
        val builder = newRequestBuilder()
        val request = builder.get().url(url).build()
        val response = client.newCall(request).execute()
                StageWindow.logInfo("AppRequest", url)
        // Unlike checkResponse, this path does not log the error body, and the exception message
        // leaves out the status code.
        if (!response.isSuccessful) {
            response.body()?.close()
            throw HttpStatusException(response.message(), response.code())
        }
        return readBody(response)
    }

    open fun newRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        // Stored headers go first, and overrides append their own after calling super.
        for ((name, value) in headers) {
            builder.addHeader(name, value)
        }
        return builder
    }

    @Throws(HttpStatusException::class)
    fun propfindWithHeaders(requestBody: RequestBody, headers: Map<String, String>?): String? {
        val builder = newRequestBuilder()
        // addHeader appends, so a name already in the stored headers is sent twice rather than
        // replaced.
        headers?.forEach { builder.addHeader(it.key, it.value) }
        val request = builder
                .method("PROPFIND", requestBody)
                .url(url).build()
        val response = client.newCall(request).execute()
                StageWindow.logInfo("AppRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(HttpStatusException::class)
    fun propfindWithHeadersResponse(requestBody: RequestBody, headers: Map<String, String>?): Response? {
        val builder = newRequestBuilder()
        headers?.forEach { builder.addHeader(it.key, it.value) }
        val request = builder
                .method("PROPFIND", requestBody)
                .url(url).build()
        val response = client.newCall(request).execute()
                StageWindow.logInfo("AppRequest", url)
        checkResponse(response)
        return response
    }

    @Throws(HttpStatusException::class)
    fun request(method: String, requestBody: RequestBody): String? {
        val builder = newRequestBuilder()
        val request = builder
                .method(method, requestBody)
                .url(url).build()
        val response = client.newCall(request).execute()
                StageWindow.logInfo("AppRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(HttpStatusException::class)
    fun put2(requestBody: RequestBody): String? {
        val builder = newRequestBuilder()
        val request = builder
                .put(requestBody)
                .url(url).build()
        // A 204 that surfaces as an HttpStatusException, or as a ProtocolException whose message
        // starts with "HTTP 204 ", counts as success with an empty string. Any other failure is
        // rethrown.
        val response = try {
            client.newCall(request).execute()
        } catch (e: HttpStatusException) {
            if (e.statusCode == 204) {
                e.printStackTrace()
                return ""
            } else {
                throw e
            }
        } catch (e: ProtocolException) {
            if (StringUtils.startsWith(e.localizedMessage, "HTTP 204 ")) {
                e.printStackTrace()
                return ""
            } else {
                ColorUtils.logInfo("ProtocolException: " + e.localizedMessage)
                throw e
            }
        }
                StageWindow.logInfo("AppRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(HttpStatusException::class)
    fun propfind(contentType: String, body: String): String? {
        return sendRequest(contentType, body, "PROPFIND")
    }

    @Throws(HttpStatusException::class)
    fun sendRequest(contentType: String, body: String, method: String): String? {
        val builder = newRequestBuilder()
        // If the content type cannot be parsed, MediaType.parse gives null and the body is sent
        // without a Content-Type.
        val request: Request = builder
                .method(method, RequestBody.create(MediaType.parse(contentType), body))
                .url(url).build()
        val response = client.newCall(request).execute()
                StageWindow.logInfo("AppRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(HttpStatusException::class)
    private fun checkResponse(response: Response) {
        if (!response.isSuccessful) {
            // Reads the whole error body into the log before throwing. The message joins text and
            // code, for example "Not Found: 404".
            Logger.getGlobal().warning("Error: " + response.body()?.string())
            response.body()?.close()
            throw HttpStatusException(response.message() + ": " + response.code(), response.code())
        }
    }

    @Throws(HttpStatusException::class)
    fun delete(): String? {
        val builder = newRequestBuilder()
        val request: Request = builder
                .delete()
                .url(url).build()
        val response = client.newCall(request).execute()
                StageWindow.logInfo("AppRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(HttpStatusException::class)
    private fun readBody(response: Response): String? {
        try {
            // Returns null when there is no body. The finally block closes the body even when
            // reading throws.
            return response.body()?.source()?.readString(Charset.forName("utf-8"))
        } finally {
            response.body()?.close()
        }
    }

    // Shared by all requests on this instance, so a header set once is sent on every later
    // request.
    private val headers = HashMap<String, String>()

    // Read again for every request. The base version returns the factory's shared client.
    open val client: OkHttpClient get() {
        return if (ignoreSSLErrors)
            HttpClientFactory.getInsecureClient()
        else
            HttpClientFactory.getClient()
    }

    fun addHeader(key: String, value: String): WebDavClient {
        // Setting the same key again replaces the earlier value.
        headers[key] = value
        return this
    }
}
