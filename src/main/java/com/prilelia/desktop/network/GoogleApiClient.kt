/*
 * Sends authenticated HTTP requests to one fixed URL through the shared OkHttp client and returns
 * the reply as text, bytes or a Jackson-mapped object. Every request first builds its URL in
 * buildUrl, which may append the API key, then gets its headers from newRequestBuilder, which
 * authenticates the account first. GET calls go through executeGet, which retries while the server
 * throttles. POST, PUT, PATCH and DELETE calls execute once and go through checkResponse, which
 * turns 400 and 404 into dedicated exceptions. Response bodies are closed in finally blocks, and
 * the typed variants hand the text to parseJson.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.NotFoundException
import com.prilelia.desktop.foundation.BadRequestException
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.TasksAccount
import java.io.IOException
import java.nio.charset.Charset
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import unnamed.StageWindow.Companion.logInfo

/**
 * Very, very simple REST client.
 */
class GoogleApiClient(private val account: RequestAccount, private val url: String, private val appendGoogleKey: Boolean) {

    /**
     * The URL keeps its existing query, and key is added as one more query parameter; an
     * unparsable URL makes parse return null, so !! throws.
     */
    private fun buildUrl(): String {
        return if (appendGoogleKey) {
            HttpUrl.parse(url)!!
                    .newBuilder()
                    .addQueryParameter("key", key)
                    .toString();
        } else {
            url
        }
    }

    @JvmOverloads
    constructor(account: Account, url: String, appendGoogleKey: Boolean = true) : this(AccountRequestAdapter(account), url, appendGoogleKey)

    // the API key is always appended for tasks accounts
    constructor(account: TasksAccount, url: String, appendGoogleKey: Boolean) : this(TasksRequestAdapter(account), url, true)

    /**
     * Reads the whole body as UTF-8 text and closes it even when reading fails.
     */
    @Throws(java.io.IOException::class)
    fun readBodyString(): String? {
        val response = executeGet()
        try {
            return response?.body()?.source()?.readString(Charset.forName("utf-8"))
        } finally {
            response?.body()?.close()
        }
    }

    @Throws(IOException::class)
    fun readBodyBytes(): ByteArray? {
        val response = executeGet()
        try {
            return response?.body()?.source()?.readByteArray()
        } finally {
            response?.body()?.close()
        }
    }

    /**
     * Unlike the other verbs, a failure other than 429 is reported here as a plain
     * HttpStatusException, without the 400 and 404 mapping of checkResponse.
     */
    private fun executeGet(): Response? {
        val url = buildUrl()

        val requestBuilder = newRequestBuilder()
        var retries = 0
        var response: Response

        // Each pass builds a new Request from the same builder, so the headers are set only once.
        loop@ do {
            val request = requestBuilder
                    .get()
                    .url(url)
                    .build()
            response = HttpClientFactory.getClient().newCall(request).execute()
            logInfo("PrileLiaRequest", url)
            if (response.isSuccessful) {
                return response
            }
            // retry up to 10 times while the server answers "too many requests"
            if (response.code() != 429 || retries >= 10) {
                break@loop
            }
            // The failed body is closed before sleeping so its connection is released before the
            // next attempt.
            response.body()?.close()
            Thread.sleep(2000)
            retries++
        } while (true)

        response.body()?.close()
        val message = response.message()
        throw HttpStatusException(message, response.code())
    }

    private fun newRequestBuilder(): Request.Builder {
        // Authentication runs before auth() is read, so the Authorization header carries the value
        // the account holds after that call.
        account.authenticate(ColorUtils(), false)
        val requestBuilder = Request.Builder()
                .addHeader("Authorization", account.auth())
                .addHeader("GData-Version", "3.0")
        return requestBuilder;
    }

    @Throws(java.io.IOException::class)
    fun <T> getAs(clazz: Class<T>): T? {
        val json = readBodyString()
        return parseJson(json, clazz);
    }

    @Throws(IOException::class)
    fun postBody(body: RequestBody): String? {
        val url = buildUrl()
        val requestBuilder = newRequestBuilder()

        val response = HttpClientFactory.getClient().newCall(requestBuilder
                .post(body)
                .url(url)
                .build()).execute()
        logInfo("PrileLiaRequest", url)
        checkResponse(response)
        try {
            return response.body()?.source()?.readString(Charset.forName("utf-8"));
        } finally {
            response.body()?.close()
        }
    }

    /**
     * A BadRequestException is logged together with the JSON that caused it and then rethrown;
     * other exceptions pass through unlogged.
     */
    fun postJson(jsonInput: String): String? {
        try {
            val body = RequestBody.create(MediaType.parse("application/json"), jsonInput);
            return postBody(body)
        } catch (e: BadRequestException) {
            Logger.getGlobal().severe("Bad Request: $jsonInput");
            throw e;
        }
    }

    @Throws(IOException::class)
    fun <T> postJsonAs(jsonInput: String, clazz: Class<T>): T? {
        val json = postJson(jsonInput);
        return parseJson(json, clazz);
    }

    @Throws(IOException::class)
    fun putJson(jsonInput: String): String? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonInput)
        return putBody(body, null);
    }

    private fun putBody(body: RequestBody, url: String?): String? {
        // the url parameter is not used; the request always goes to the client's own url
        val requestUrl = buildUrl()
        val requestBuilder = newRequestBuilder()
        val response = HttpClientFactory.getClient().newCall(requestBuilder
                .put(body)
                .url(requestUrl)
                .build()).execute()
        logInfo("PrileLiaRequest", requestUrl)
        try {
            checkResponse(response)
        } catch (e: BadRequestException) {
            Logger.getGlobal().severe("Bad Request: $body");
            throw e;
        }
        try {
            return response.body()?.source()?.readString(Charset.forName("utf-8"));
        } finally {
            response.body()?.close()
        }
    }

    @Throws(IOException::class)
    fun patchJson(jsonInput: String): String? {
        val url = buildUrl()
        val requestBuilder = newRequestBuilder()

        val response = HttpClientFactory.getClient().newCall(requestBuilder
                .patch(RequestBody.create(MediaType.parse("application/json"), jsonInput))
                .url(url)
                .build()).execute()
        logInfo("PrileLiaRequest", url)
        checkResponse(response)
        try {
            return response.body()?.source()?.readString(Charset.forName("utf-8"));
        } finally {
            response.body()?.close()
        }
    }

    @Throws(IOException::class)
    fun <T> putJsonAs(jsonInput: String, clazz: Class<T>): T? {
        val json = putJson(jsonInput)
        return parseJson(json, clazz);
    }

    /**
     * A non-null etag is sent as If-Match, which makes the delete conditional on the resource
     * still having that version under standard HTTP rules.
     */
    @Throws(IOException::class)
    fun deleteRequest(etag: String?): String? {
        val url = buildUrl()
        val requestBuilder = newRequestBuilder()
        if (etag != null) {
            requestBuilder.addHeader("If-Match", etag)
        }
        val response = HttpClientFactory.getClient().newCall(requestBuilder
                .delete()
                .url(url)
                .build()).execute()
        logInfo("PrileLiaRequest", url)
        checkResponse(response)
        try {
            return response.body()?.source()?.readString(Charset.forName("utf-8"));
        } finally {
            response.body()?.close()
        }
    }

    companion object {

        private val key = "YOUR_GOOGLE_API_KEY"

        /**
         * 400 and 404 close the body and throw their own types. Any other failure logs the body
         * text, which reading also consumes, and throws HttpStatusException with the status code.
         */
        private fun checkResponse(it: Response) {
            if (!it.isSuccessful) {
                if (it.code() == 400) {
                    it.body()?.close()
                    throw BadRequestException(it.message() + ": " + it.code())
                }
                if (it.code() == 404) {
                    it.body()?.close()
                    throw NotFoundException()
                }
                if (it.body() != null) {
                    Logger.getGlobal().severe(it.body()?.string())
                }
                val message = it.message()
                throw HttpStatusException(message, it.code())
            }
        }

        /**
         * A null body gives null instead of an exception. A new mapper is made per call and
         * ignores JSON fields that clazz lacks.
         */
        private fun <T> parseJson(json: String?, clazz: Class<T>): T? {
            if (json != null) {
                val objectMapper = ObjectMapper()
                objectMapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
                return objectMapper.readValue(json, clazz)
            } else {
                return null;
            }
        }

    }
}
