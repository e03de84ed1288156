/*
 * Posts each hit on its own daemon thread, so sending never blocks the caller or keeps the JVM
 * alive. Every hit carries the fixed version, the tracking id and a client id made once per run,
 * ahead of the caller's parameters.
 */
package com.prilelia.desktop.network.analytics

import com.prilelia.common.http.HttpClientFactory
import java.util.UUID
import java.util.logging.Logger
import okhttp3.FormBody
import okhttp3.Request
import org.apache.http.NameValuePair

/**
 * Sends usage hits (page views, events) in the measurement-protocol form to the analytics host,
 * in the background; a failure is only logged.
 */
object Analytics {
    private const val URL = "https://www.google-analytics.com/collect"
    private const val TRACKING_ID = "YOUR_TRACKING_ID"
    private val clientId = UUID.randomUUID().toString()

    @JvmStatic
    fun send(parameters: List<NameValuePair>) {
        val form = FormBody.Builder().add("v", "1").add("tid", TRACKING_ID).add("cid", clientId)
        // A parameter with a null value is sent with an empty value.
        parameters.forEach { form.add(it.name, it.value ?: "") }
        val request = Request.Builder().url(URL).post(form.build()).build()
        Thread({
            try {
                // The response is closed unread.
                HttpClientFactory.getClient().newCall(request).execute().close()
            } catch (e: Exception) {
                Logger.getGlobal().info("Analytics not sent: $e")
            }
        }, "Analytics").apply { isDaemon = true }.start()
    }
}
