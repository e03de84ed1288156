package com.prilelia.desktop.network.discovery

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException

/**
 * Runs a thread listening for broadcasts from other devices and responding with the given JSON
 * texts, one reply packet for each text passed to start.
 */
class BroadcastDiscoveryResponder(port: Int) {

    companion object {
        private val magicBytes = byteArrayOf(0x1d, 0x20, 0x13, 0x66)

        private fun isLocalAddress(address: InetAddress): Boolean {
            return NetworkInterface.getNetworkInterfaces().iterator().asSequence().any { ni ->
                ni.inetAddresses.iterator().asSequence().any { ia -> address.hostAddress.equals(ia.hostAddress) }
            }
        }
    }

    // The constructor argument is not used; the listening port is always this one.
    private val port: Int = 48573

    @JvmField
    var listenerThread: Thread? = null

    @JvmField
    var socket: DatagramSocket? = null

    private val jsonTexts = java.util.concurrent.CopyOnWriteArrayList<String>()

    /**
     * The first call opens the port; later calls add a further answer to the running listener.
     */
    fun start(jsonText: String) {
        jsonTexts.add(jsonText)
        if (listenerThread != null) {
            return
        }
        val newSocket = DatagramSocket(port).apply {
            broadcast = true
            soTimeout = 60000
        }

        val replyFunction = { receivePacket: DatagramPacket, datagramSocket: DatagramSocket ->
            val received = receivePacket.data
            if (received.size >= magicBytes.size && magicBytes.indices.all { received[it] == magicBytes[it] }) {
                for (text in jsonTexts) {
                    // The reply starts with the same four bytes so the requester can recognise it.
                    val dataToSend = magicBytes + text.toByteArray(Charsets.UTF_8)
                    val sendPacket = DatagramPacket(
                        dataToSend, 0, dataToSend.size, receivePacket.address, receivePacket.port
                    )
                    datagramSocket.send(sendPacket)
                }
            }
        }

        listenerThread = Thread {
            val buffer = ByteArray(256)
            socket = newSocket
            val receivePacket = DatagramPacket(buffer, buffer.size)
            val startTime = System.currentTimeMillis()
            // The condition is always true, so the loop ends only through the break below.
            while (0 == 0 || System.currentTimeMillis() - startTime < 0 * 1000) {
                try {
                    newSocket.receive(receivePacket)
                    val remoteAddress = receivePacket.address
                    // Packets from any of this machine's own addresses get no reply.
                    if (!isLocalAddress(remoteAddress)) {
                        replyFunction(receivePacket, newSocket)
                    }
                } catch (e: SocketTimeoutException) {
                    // Continue to listen
                } catch (e: Exception) {
                    // A cleared listenerThread means shutdown was requested, so a failing receive
                    // ends the loop instead of retrying.
                    if (listenerThread == null) {
                        break
                    }
                    e.printStackTrace()
                    // Waits ten seconds before retrying so a persistent error does not spin the
                    // loop.
                    Thread.sleep(10000)
                }
            }
            newSocket.close()
            listenerThread = null
        }.apply {
            // A daemon thread does not keep the JVM alive on exit.
            isDaemon = true
            start()
        }
    }

    /**
     * Ends the listener and frees the port.
     */
    fun stop() {
        listenerThread = null
        socket?.close()
        socket = null
    }
}
