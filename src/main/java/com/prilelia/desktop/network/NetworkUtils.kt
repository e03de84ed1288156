/*
 * Offers two network helpers: posting an object as JSON, and finding the machine's local IPv4
 * addresses. The JSON path serializes with Jackson and hands the bytes to the shared
 * HttpClientFactory. The address helpers either ask the OS which local address it uses for an
 * outbound connection or list the interface addresses.
 */
package com.prilelia.desktop.network

import com.prilelia.common.http.HttpClientFactory
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.util.Collections
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize
import kotlin.jvm.JvmStatic

object NetworkUtils {

    @Throws(IOException::class)
    fun postJsonObject(url: String?, obj: Any?): String {
        // Null fields are left out of the JSON, and the text is sent as UTF-8 bytes with the JSON
        // media type.
        val objectMapper = ObjectMapper()
        objectMapper.serializationConfig.serializationInclusion = JsonSerialize.Inclusion.NON_NULL
        val writeValueAsString: String = objectMapper.writeValueAsString(obj)

        return HttpClientFactory.postBytes(url, null, writeValueAsString.toByteArray(StandardCharsets.UTF_8), HttpClientFactory.JSON_MEDIA_TYPE)
    }

    @JvmStatic
    val localIpAddress: String
        get() {
            try {
                // A real TCP connection to a public host on port 80 lets the OS choose the
                // outbound interface; its local address is returned, or "unknown" if connecting
                // fails.
                val socket = Socket()
                socket.connect(InetSocketAddress("google.com", 80))
                return socket.localAddress.hostAddress
            } catch (e: IOException) {
                e.printStackTrace()
                return "unknown";
            }
        }

    // Get the IPv4 addresses of all active non-loopback interfaces; the ipv6 flag is not used
    @JvmStatic
    fun getLocalIpAddresses(ipv6: Boolean): List<String> {
        val result = arrayListOf<String>()
        try {
            val enumeration = NetworkInterface.getNetworkInterfaces()
            while (enumeration.hasMoreElements()) {
                val network = enumeration.nextElement()
                // Interfaces that are down or loopback are skipped. A SocketException returns
                // whatever addresses were collected up to that point.
                if (!network.isUp || network.isLoopback) {
                    continue
                }
                for (enumeration2 in Collections.list(network.inetAddresses)) {
                    when (enumeration2) {
                        is Inet4Address -> result.add(enumeration2.hostAddress)
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return result
    }
}
