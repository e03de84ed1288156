/*
 * Polls the server for this account's messages on one daemon thread and passes each JSON element
 * to a PushListener. start always interrupts any earlier thread before it launches a new one. The
 * thread field and isConnected are volatile because the poller writes them while other threads
 * read them. A failed or throwing poll marks the client disconnected, and the loop retries after
 * the same interval. It ends only when the thread is interrupted.
 */
package com.prilelia.push

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.network.calengooserver.ServerClient
import okhttp3.HttpUrl
import okhttp3.Request
import org.codehaus.jackson.map.ObjectMapper
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Fetches the messages the program's server holds for this account (push sync, license updates)
 * every 30 seconds on a background thread and hands each one to the listener. The server answers
 * GET /AppServer/cg/pushmessages?userAccountID=... with a JSON array of message objects.
 */
object PushClient {
    private const val URL = "https://server.example/AppServer/cg/pushmessages"
    /**
     * The pause between polls is 30,000 ms, which is 30 seconds.
     */
    private const val INTERVAL_MILLIS = 30_000L

    @Volatile
    private var thread: Thread? = null

    @Volatile
    var isConnected = false
        private set

    @JvmStatic
    @Synchronized
    fun start(listener: PushListener) {
        // Stopping first means the earlier poller is interrupted before the new thread is stored
        // in its place.
        stop()
        thread = Thread({ run(listener) }, "PushClient").apply {
            // The poller is a daemon thread, so a running poller does not keep the JVM alive at
            // exit.
            isDaemon = true
            start()
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        thread?.interrupt()
        thread = null
        isConnected = false
    }

    /**
     * One request for waiting messages; they go to the listener.
     */
    @JvmStatic
    fun poll(listener: PushListener) {
        val url = HttpUrl.parse(URL)!!.newBuilder().addQueryParameter("userAccountID", ServerClient.getAccountId()).build()
        HttpClientFactory.getClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            isConnected = response.isSuccessful
            if (response.isSuccessful) {
                val messages = ObjectMapper().readTree(response.body()!!.string())
                // Each element of the parsed JSON is passed to the listener in order, on the
                // thread that called poll.
                messages?.forEach { listener.onMessage(it) }
            }
        }
    }

    /**
     * One request to the push server that names no account, so no message is taken; a failing
     * answer throws.
     */
    @JvmStatic
    fun check() {
        HttpClientFactory.getClient().newCall(Request.Builder().url(URL).build()).execute().use { response ->
            if (!response.isSuccessful) {
                // Throwing turns a non-2xx status into the failure that checkServer hands to its
                // callback.
                throw java.io.IOException("HTTP " + response.code())
            }
        }
    }

    private fun run(listener: PushListener) {
        // An interrupt from stop ends the loop here, or during the sleep below. The sleep clears
        // the interrupt flag when it throws, so it has to return there instead of looping.
        while (!Thread.currentThread().isInterrupted) {
            try {
                poll(listener)
            } catch (e: Exception) {
                // Any exception, including a network failure, is logged at INFO. The loop keeps
                // going, so one bad poll does not stop the polling.
                isConnected = false
                Logger.getGlobal().log(Level.INFO, "Push messages not fetched: " + e.localizedMessage)
            }
            try {
                Thread.sleep(INTERVAL_MILLIS)
            } catch (e: InterruptedException) {
                return
            }
        }
    }
}
