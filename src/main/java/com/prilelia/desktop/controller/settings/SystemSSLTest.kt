/*
 * A TextArea that tests a TLS connection to port 443 of an address and writes the result into
 * itself. checkSSLConnection runs the connection on a new thread. When the handshake completes,
 * the peer's certificates and the trust anchors of the JRE's cacerts store are listed, and any
 * connection error replaces the text with its message. Every text change goes through
 * Platform.runLater because it happens off the FX thread.
 */
package com.prilelia.desktop.controller.settings

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate
import javafx.application.Platform
import javafx.scene.control.TextArea
import javax.net.ssl.HandshakeCompletedEvent
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * System SSL test.
 */
class SystemSSLTest : TextArea() {

    fun checkSSLConnection(item: InetAddress) {
        Thread { testConnection(item, this@SystemSSLTest) }.start()
    }

    private fun showCertificates(
            socket: SSLSocket,
            test: SystemSSLTest,
            event: HandshakeCompletedEvent?
    ) {
        val result = StringBuilder()
        result.append("SSL connection:\n")
        val certs = socket.session.peerCertificates
        for (cert1 in certs) {
            // Certificates that are not X509 are skipped.
            val cert = cert1 as? X509Certificate
            cert?.let { result.append("Cert: $cert\n") }
        }

        // Any failure while reading the trust store is ignored, so the output then holds only the
        // peer certificates.
        try {
            val filename = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar)
            val trustAnchorsInputStream = FileInputStream(filename)
            val trustedStore = KeyStore.getInstance(KeyStore.getDefaultType())
            val password = "changeit"
            trustedStore.load(trustAnchorsInputStream, password.toCharArray())
            val validatorParams = PKIXParameters(trustedStore)
            result.append("Trusted certificates:\n")
            for (ta in validatorParams.trustAnchors) {
                val cert = ta.trustedCert
                result.append("Cert: $cert\n")
            }
        } catch (caught: CertificateException) {
        } catch (caught: KeyStoreException) {
        } catch (caught: NoSuchAlgorithmException) {
        } catch (caught: InvalidAlgorithmParameterException) {
        } catch (caught: IOException) {
        }
        Platform.runLater { test.text = result.toString() }
    }


    private fun testConnection(address: InetAddress, test: SystemSSLTest) {
        try {
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            val socket: SSLSocket = factory.createSocket(address, 443) as SSLSocket
            // The listener is added before startHandshake so the completion event is not missed.
            socket.addHandshakeCompletedListener {
                event -> showCertificates(socket, test, event)
            }
            socket.startHandshake()
        } catch (caught: Exception) {
            caught.printStackTrace()
            Platform.runLater { test.text = caught.localizedMessage }
        }
    }
}
