/*
 * Places a phone call in one of two ways chosen by the stored settings. One way fills a configured
 * URL template with the number, and the other hands the number to ServerClient.
 */
package com.prilelia.desktop.network

import com.prilelia.common.http.WebDavClient
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.network.calengooserver.ServerClient
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URLEncoder
import org.apache.commons.lang.StringUtils

object PhoneCallAction {

    fun dialNumber(number: String, programSettings: ViewContext) {
        val calluristatus = PropertyUtils.getIntegerProperty("contactscallaction", 0)
        // Only setting value 1 dials through the configured URL; any other value, including the
        // default 0, hands the call to ServerClient.
        if (calluristatus != null && calluristatus == 1) {
            // Spaces are removed and the number is URL-encoded before it replaces every
            // PHONENUMBER in the template, so "+49 30 1" becomes "%2B49301".
            val url = StringUtils.replace(PropertyUtils.getPropertyOrDefault("contactscallactionurl", ""), "PHONENUMBER", URLEncoder.encode(StringUtils.remove(number, " "), "utf-8"))
            // Opens the URL in the browser by default; otherwise a plain GET is sent and its
            // result ignored.
            if (PropertyUtils.getBooleanProperty("contactscallactionurlshow", true)) {
                Browser.openURL(number, url)
            } else {
                val client = WebDavClient(url)
                client.get()
            }
        } else {
            val client = ServerClient
            client.makeCall(number, programSettings)
        }
    }

}
