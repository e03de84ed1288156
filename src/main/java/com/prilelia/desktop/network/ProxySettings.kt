/*
 * Copies the proxy options from the settings into the JVM-wide http and https proxy properties and
 * sets the default Authenticator. Each call of apply reads the settings again and replaces
 * everything an earlier call set, so it has to run again after the settings change.
 */
package com.prilelia.desktop.network

import com.prilelia.desktop.persistency.PropertyUtils
import java.net.Authenticator
import java.net.PasswordAuthentication
import org.apache.commons.lang.StringUtils

/**
 * Puts the proxy of the settings ("useproxy", "proxyhost", "proxyport", "proxyuser",
 * "proxypassword") into the JVM's proxy properties, for the connections that do not go through the
 * program's HTTP client (web views, downloads by URL).
 */
object ProxySettings {
    private val KEYS = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")

    @JvmStatic
    fun apply() {
        // A disabled proxy or a blank host clears all four properties and removes the
        // authenticator, undoing an earlier call.
        if (!PropertyUtils.getBooleanProperty("useproxy", false) || StringUtils.isBlank(PropertyUtils.getProperty("proxyhost"))) {
            KEYS.forEach { System.clearProperty(it) }
            Authenticator.setDefault(null)
            return
        }
        val host = PropertyUtils.getProperty("proxyhost").trim()
        // 8080 is the default passed for a missing port; http and https share one host and port.
        val port = PropertyUtils.getIntegerProperty("proxyport", 8080).toString()
        System.setProperty("http.proxyHost", host)
        System.setProperty("http.proxyPort", port)
        System.setProperty("https.proxyHost", host)
        System.setProperty("https.proxyPort", port)
        val user = PropertyUtils.getProperty("proxyuser")
        if (StringUtils.isNotBlank(user)) {
            val password = StringUtils.defaultString(PropertyUtils.getProperty("proxypassword")).toCharArray()
            Authenticator.setDefault(object : Authenticator() {
                // Only proxy challenges get the credentials; a server's challenge gets null.
                override fun getPasswordAuthentication(): PasswordAuthentication? =
                    if (requestorType == RequestorType.PROXY) PasswordAuthentication(user, password) else null
            })
        } else {
            Authenticator.setDefault(null)
        }
    }
}
